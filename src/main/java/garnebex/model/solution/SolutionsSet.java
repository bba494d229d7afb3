/*
 * Keeps the best solution found so far for each instance of a problem, in an array indexed by
 * instance id. Every access is synchronized on the set, so several solver threads can offer
 * solutions concurrently. When a logPath is configured, each accepted improvement is also written
 * as a row to solutions.txt together with the elapsed run time.
 */
package garnebex.model.solution;

import garnebex.Parameters;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Problem;
import garnebex.useful.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class SolutionsSet {
    public final Problem problem;
    private Solution[] solutions;
    private PrintWriter log = null;

    public SolutionsSet(Problem problem) {
        this.problem = problem;
        // One slot per instance, so instance ids are expected to lie in 0..problem.size()-1; every
        // slot starts null.
        this.solutions = new Solution[problem.size()];

        // If the file cannot be opened, the stack trace is printed and log stays null, so updates
        // still work but are not logged.
        if (Parameters.getInstance().logPath != null)
            try {
                log = new PrintWriter(new File(Parameters.getInstance().logPath + "/solutions.txt"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
    }

    public synchronized Solution get(Instance instance) {
        return get(instance.id);
    }

    /**
     * Return a solution of the given instance (or null)
     */
    public synchronized Solution get(int idInstance) {
        return solutions[idInstance];
    }

    /**
     * Saves the given solution if it is better than the stored one
     */
    public synchronized boolean updateSolution(Solution sol, String where) {
        if (sol == null)
            return false;

        int idInstance = sol.instance.id;
        // A negative compareTo means the new solution is better; ties keep the stored one, and a
        // null slot accepts any solution.
        if ((solutions[idInstance] == null) || (sol.compareTo(solutions[idInstance]) < 0)) {
            // The slot receives new Solution(sol) rather than the caller's object.
            solutions[idInstance] = new Solution(sol);

            if (log != null) {
                // The row records elapsed time since the configured start, together with the
                // configured time limit.
                log.print(Log.formatRow(solutions[idInstance], System.currentTimeMillis() - Parameters.getInstance().startTimeMillis, Parameters.getInstance().timeLimitMillis));
                log.flush();
            }

            return true;
        }

        return false;
    }
}
