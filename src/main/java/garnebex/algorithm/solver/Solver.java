/*
 * Common entry point for solvers: solve from a solution, optionally time-limited.
 */
package garnebex.algorithm.solver;

import garnebex.model.solution.Solution;

public interface Solver {

    Solution solve(Solution initialSolution);

    Solution solve(Solution initialSolution, long timeoutMillis);

}
