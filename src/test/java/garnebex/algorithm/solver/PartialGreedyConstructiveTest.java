/*
 * Checks that the greedy construction keeps a complete solution it is given when it builds none
 * better, on the sample instance inst1.
 */
package garnebex.algorithm.solver;

import garnebex.model.instance.Instance;
import garnebex.model.instance.Problem;
import garnebex.model.solution.Solution;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class PartialGreedyConstructiveTest {

    @Test
    void keepsAProvidedSolutionItDoesNotBeat() throws Exception {
        Instance instance = new Problem("data/instancesA").get("inst1");
        Solution first = new PartialGreedyConstructive(instance, new Random(2)).solve(null);
        // the same seed builds the same packing, which does not compare lower
        assertSame(first, new PartialGreedyConstructive(instance, new Random(2)).solve(first));
    }
}
