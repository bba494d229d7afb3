/*
 * Provides static console logging helpers and formatted result-table text, and as a Solver it
 * chains two solvers under one time limit. printTo picks the stream from the Output value.
 * tableHeader and formatRow share column widths, so rows line up under the header. The timed solve
 * gets a first solution from PartialGreedyConstructive and passes it to RuinRecreate, and each
 * stage receives only the time that is left.
 */
package garnebex.useful;

import garnebex.algorithm.solver.PartialGreedyConstructive;
import garnebex.algorithm.solver.RuinRecreate;
import garnebex.algorithm.solver.Solver;
import garnebex.model.instance.Instance;
import garnebex.model.solution.Solution;

import java.io.PrintWriter;
import java.util.Random;

/**
 * Class that includes a set of static methods to log in different formats and mediums.
 */
public class Log implements Solver {

  public static enum Output {
    STDOUT, STDERR, NONE, DEFAULT
  }

  public static void print(String format, Object... args) {
    printTo(Output.DEFAULT, format, args);
  }

  /**
   * STDOUT and DEFAULT both write to System.out, while NONE falls to the default branch and writes
   * nothing. Each call ends the formatted text with a line break.
   */
  public static void printTo(Output stream, String format, Object... args) {
    switch (stream) {
      case STDOUT:
      case DEFAULT:
        System.out.println(String.format(format, args));
        break;

      case STDERR:
        System.err.println(String.format(format, args));
        break;

      default:
        break;
    }
  }

  public static String tableHeader() {
    final StringBuilder toString = new StringBuilder();

    toString.append("-----------------------------------------------------------------------------------------\n");
    // The column widths here (23, four of 11, 6 and 9) match formatRow, so each row aligns under
    // its heading.
    toString.append(String.format("%-23s %11s %11s %11s %11s %6s %9s\n", "Instance", "Obj-1", "Obj-2", "Obj-3", "Obj-4", "Bins", "Time(%)"));
    toString.append("-----------------------------------------------------------------------------------------\n");

    return toString.toString();
  }

  // To avoid confusion, usedTime is the time used to retrieve the solution
  public static String formatRow(Solution solution, long usedTime, long targetTime) {
    // The last column is usedTime as a percentage of targetTime, computed in double, so 1500 of
    // 3000 prints 50.00 and a zero targetTime gives Infinity or NaN. Obj-3 and Obj-4 print with no
    // decimals. getObj must hold at least four values.
    return String.format("%-23s %11.2f %11.2f %11.0f %11.0f %6d %9.2f\n", solution.instance.name, solution.getObj().get(0), solution.getObj().get(1), solution.getObj().get(2),
        solution.getObj().get(3), solution.bins.size(), 100d * usedTime / targetTime);
  }

  public final Instance instance;
  public final Random random;

  public Log(Instance instance, Random rand) {
    this.instance = instance;
    this.random = rand;
  }

  public Log(Instance instance, Random rand, PrintWriter writer) {
    this(instance, rand);
  }

  @Override
  public Solution solve(Solution solution) {
    return null;
  }

  @Override
  public Solution solve(Solution solution, long hardtimeout) {
    long startTime = System.currentTimeMillis();

    Solver partialGreedy = new PartialGreedyConstructive(instance, random);
    Solver ruinrecreate = new RuinRecreate(instance, random);

    /* First solution */
    solution = partialGreedy.solve(null, hardtimeout - (System.currentTimeMillis() - startTime));
    instance.problem.updateSolution(solution, "");

    /* Other solutions */
    if (solution != null) {
      solution = ruinrecreate.solve(solution, hardtimeout - (System.currentTimeMillis() - startTime));
    }
    return solution;
  }

}
