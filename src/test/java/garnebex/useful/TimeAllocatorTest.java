/*
 * Checks how TimeAllocator shares a budget among the sample instances.
 */
package garnebex.useful;

import garnebex.model.instance.Problem;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TimeAllocatorTest {

    @Test
    void sharesGoEquallyByVolumeAndByItemCount() throws Exception {
        Problem problem = new Problem("data/instancesA");
        // 3450 less 150 per instance leaves 3150, a third is 1050: inst1 holds 8.168 of 25.904 m3
        // and 16 of 46 items, inst2 17.736 m3 and 30 items.
        TimeAllocator allocator = new TimeAllocator(problem, 3450);
        assertEquals(525 + 331 + 365, allocator.getBudget(problem.get("inst1")));
        assertEquals(525 + 718 + 684, allocator.getBudget(problem.get("inst2")));

        TimeAllocator spent = new TimeAllocator(problem, 300);
        assertEquals(0, spent.getBudget(problem.get("inst1")));
        assertEquals(0, spent.getBudget(problem.get("inst2")));
    }
}
