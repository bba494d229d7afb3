/*
 * Checks the lower bounds of the sample instance inst1 against a constructed solution.
 */
package garnebex.algorithm.bound;

import garnebex.algorithm.solver.PartialGreedyConstructive;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Problem;
import garnebex.model.solution.Solution;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class LowerBoundTest {

    @Test
    void boundsOfASmallInstance() throws Exception {
        Instance instance = new Problem("data/instancesA").get("inst1");
        double[] bounds = instance.getLowerBound();
        // 8.168 m3 of items: at least two bins, and at least the smaller type (17.28 m3) besides
        // bin 0.
        assertEquals(17.28, bounds[0], 1e-9);
        assertTrue(bounds[1] > 0);
        assertEquals(0, bounds[2]);
        assertEquals(0, bounds[3]);
        assertSame(bounds, instance.getLowerBound());

        Solution solution = new PartialGreedyConstructive(instance, new Random(2)).solve(null);
        assertTrue(bounds[0] <= solution.getObj().get(0) + 1e-9);
    }
}
