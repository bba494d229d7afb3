/*
 * Runs the command-line pipeline for a batch of instances. It parses the shared Parameters, loads
 * a Problem, computes lower bounds, builds one initial solution per instance, and then refines
 * each instance in turn until its time budget is spent. Lower bounds and construction spread
 * instances over a fixed thread pool, while refinement handles one instance at a time and puts
 * every thread on it. The Problem object holds the current solution per instance: worker results
 * go back through updateSolution, and readers fetch through getSolution. Solutions are written
 * after construction and again after refinement, and each stage prints a console table.
 */
package garnebex;

import garnebex.algorithm.solver.PartialGreedyConstructive;
import garnebex.algorithm.solver.RuinRecreate;
import garnebex.algorithm.solver.Solver;
import garnebex.gui.MainGUI;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Problem;
import garnebex.model.solution.Solution;
import garnebex.useful.Log;
import garnebex.useful.TimeAllocator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Main {

	/**
	 * Shared singleton. Its startTimeMillis is captured when Parameters is first loaded, which
	 * happens while Main is initialized, so every runtime printed below counts from program start.
	 */
	private static Parameters parameters = Parameters.getInstance();

    /**
     * Main method of the program, it starts the solution construction and refinement procedures.
     * @param args Command line arguments.
     * @throws IOException throws an exception when there are problems with the instance files.
     */
    public static void main(String[] args) throws IOException {
        // The default locale is set before anything is formatted, because all the tables below are
        // printed with printf.
        Locale.setDefault(new Locale("en_US"));

        System.out.println();

        // Process the program's arguments (invalid arguments print the usage and exit)
        parameters.parseArguments(args, false);

        // If gui is enabled without specifying an instance use the interface
        if (parameters.path == null && parameters.gui) {
            // Running -gui on its own passes argument validation, because parseArguments skips the
            // path and time checks when gui is set.
            MainGUI.main(args);
            return;
        }

        // Any IOException from loading the problem or opening log files lands in this handler. The
        // handler prints the usage text, and printUsage ends the process.
        try {
            // Load problem
            Problem problem = new Problem(parameters.path);

            // Calculate lower bounds
            calculateLowerBounds(problem);

            // Perform initial solution construction
            constructInitialSolutions(problem);

            // Initialize the time allocator: it distributes the time budget among all the instances
            TimeAllocator timeAllocator = new TimeAllocator(problem,
                    parameters.timeLimitMillis - (System.currentTimeMillis() - parameters.startTimeMillis));
            // We start saving the accumulated cpu time to the initial solutions
            long[] cpuTime = new long[problem.size()];
            // write the constructed solutions to <instance-name>.sol
            for (int i = 0; i < problem.size(); i++) {
                // cpuTime[i] starts with the time spent writing the constructed solution and later
                // gains the refinement time. The per-instance time printed after refinement
                // therefore covers both, but not the construction itself.
                Instance instance = problem.get(i);
                // Error catching is used to assure the program will continue even if an error is found
                // while storing a solution file
                try {
                    long elapsedTime = System.currentTimeMillis();
                    problem.getSolution(instance).write(instance.path);
                    cpuTime[i] += System.currentTimeMillis() - elapsedTime;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Refinement phase: improve the constructed solutions
            System.out.println("Switching to refinement phase...");

            // Print the header of the refinement phase results table
            printSolutionRow(null, null, null, 0, "");

            // Initialize the log per-thread
            PrintWriter[] logFiles = new PrintWriter[parameters.threads];
            // Each writer is indexed like the thread index in runRefinement. The directory must
            // already exist, because opening a file in a missing directory throws an IOException
            // that reaches the outer handler. Without -log every entry stays null, and the solvers
            // receive a null writer.
            if (parameters.logPath != null) {
                for (int i = 0; i < parameters.threads; i++) {
                    logFiles[i] = new PrintWriter(new File(parameters.logPath + "/thread-" + i + ".txt"));
                    logFiles[i].print(Log.tableHeader());
                    logFiles[i].flush();
                }
                // initial.txt records the constructed solution of every instance, in instance
                // order, before refinement changes them.
                PrintWriter initialLog = new PrintWriter(new File(parameters.logPath + "/initial.txt"));
                initialLog.print(Log.tableHeader());
                for (int i = 0; i < problem.size(); i++) {
                    initialLog.print(Log.formatRow(problem.getSolution(i), 0, 100));
                }
                initialLog.close();
            }

            // Execute the refinement procedure for all instances
            for (int i = 0; i < problem.size(); i++) {
                // Using error catching so the program can continue if an error is detected
                try {
                    // Wall time for refinement plus writing, added to the write time already
                    // stored in cpuTime[i].
                    long elapsedTime = System.currentTimeMillis();
                    // improve the solution until the instance's time budget is spent
                    Instance instance = problem.get(i);
                    // This blocks until every refinement thread for this instance has returned.
                    // Instances are therefore refined strictly one after another, each with the
                    // budget the allocator assigns to it.
                    runRefinement(problem, instance, timeAllocator.getBudget(instance), logFiles);
                    // Write the solution to <instance-name>.sol
                    problem.getSolution(i).write(instance.path);
                    // Write an additional copy of the solution (if an out path was provided)
                    if (parameters.outPath != null) {
                        // outPath is appended directly to instance.path as text, with no separator
                        // added between them.
                        problem.getSolution(i).write(instance.path + parameters.outPath);
                    }
                    // Accumulate the spent solution time
                    cpuTime[i] += System.currentTimeMillis() - elapsedTime;
                    // Print the solution row to the console
                    printSolutionRow(problem.getSolution(i), null, null, cpuTime[i], "");
                } catch (Exception e) {
                    // A failure skips this instance's output row, but the loop still refines the
                    // remaining instances.
                    e.printStackTrace();
                }
            }
            // Close all the log writers to save the information
            if (parameters.logPath != null) {
                // Closing flushes whatever the solvers wrote to the per-thread logs during
                // refinement.
                for (int i = 0; i < parameters.threads; i++) {
                    logFiles[i].close();
                }
            }

            // Print the total values (sum of results-columns)
            printTotals(problem, cpuTime);

            // Print the total time spent to the console
            System.out.printf("Total runtime: %.2fs\n", (System.currentTimeMillis() - parameters.startTimeMillis) / 1000d);

            // If the gui was enabled (along with at least another command line argument), use the interface
            if (parameters.gui) {
                MainGUI.main(args);
            }

        } catch (IOException e) {
            System.out.println("There was an error while reading the problem files.");
            System.out.println("Please check the input path specified.");
            System.out.println();
            Parameters.printUsage();
        }

        System.out.println();
    }

    /**
     * Calculates the lower bounds of benchmark instances
     * @param problem the problem instance to evaluate.
     */
    private static void calculateLowerBounds(Problem problem) {
        // Checking the time spent for this stage
        long elapsedTime = System.currentTimeMillis();
        // Start instances lower bound computing using a pool of worker threads
        System.out.println("Calculating lower bounds...");

        // Print the results table header
        printSolutionRow(null, null, null, 0, "");
        // Set up variables to store lower bounds
        double[] totalLowerBound = new double[4];
        // Each instance yields four bounds. All four are summed, but only the first two appear in
        // the rows and in the totals row.
        double[] lb;
        // Set up the multi-threading
        ExecutorService es = Executors.newFixedThreadPool(parameters.threads);
        // Submit all lower bounds tasks
        List<Future<double[]>> futures = new ArrayList<>();
        for (int i = 0; i < problem.size(); i++) {
            // Each task calls getLowerBound on its own Instance, so bounds for different instances
            // are computed in parallel.
            Future<double[]> future = es.submit(problem.get(i)::getLowerBound);
            futures.add(future);
        }
        // Print the results in order (if available)
        for (int i = 0; i < problem.size(); i++) {
            try {
                // Futures are read in submission order, so rows appear in instance order even when
                // tasks finish out of order. An instance that returns null is left out of both the
                // table and the totals.
                if ((lb = futures.get(i).get()) != null) {
                    printRow(problem.get(i).name, lb[0], lb[1], null, null);
                    for (int j = 0; j < 4; j++) {
                        totalLowerBound[j] += lb[j];
                    }
                }
            } catch (Exception e) {
                // A failed bound is only reported in debug mode, and the instance adds nothing to
                // the totals.
                if (parameters.debug) System.out.println(problem.get(i).name + " had an error :( ");
                if (parameters.debug) e.printStackTrace();
            }
        }
        // Multi-thread clean-up
        es.shutdownNow();
        // Print the accumulated lower bounds
        System.out.printf("-----------------------------------------------------------------------------------------\n");
        // The totals row reuses printRow, with this stage's elapsed seconds in the time column.
        printRow("", totalLowerBound[0], totalLowerBound[1], (System.currentTimeMillis() - elapsedTime) / 1000d, null);
        System.out.printf("-----------------------------------------------------------------------------------------\n");
        System.out.printf("Runtime: %.2fs\n\n", (System.currentTimeMillis() - elapsedTime) / 1000d);
    }

    /**
     * Constructs initial solutions using the PartialGreedyConstructive
     * @param problem the problem to optimize.
     */
    private static void constructInitialSolutions(Problem problem) {
        // Start instances solving using a pool of worker threads
        System.out.println("Starting constructive phase...");

        // Print the results table header
        printSolutionRow(null, null, null, 0, "");

        // Set up multi-threading
        ExecutorService es = Executors.newFixedThreadPool(parameters.threads);
        // Submit all instance construction tasks
        List<Future<Solution>> futures = new ArrayList<>();
        for (int i = 0; i < problem.size(); i++) {
            Instance instance = problem.get(i);
            // Every task seeds its own Random with the same randomSeed. Each instance's
            // construction therefore starts from an identical random sequence, whichever thread
            // runs it.
            Future<Solution> future = es.submit(() -> {
                // Create a new partial gredy constructive for thread-safety
                PartialGreedyConstructive constructive =
                        new PartialGreedyConstructive(instance, new Random(parameters.randomSeed));
                // Execute the initial solution construction
                return constructive.solve(null);
            });
            futures.add(future);
        }
        // Recipient for the solutions received from the futures
        Solution solution;
        // Printing the summary table of the solving stage while the futures finish
        for (int i = 0; i < problem.size(); i++) {
            try {
                // Get the i-th solution and update our problem instance
                solution = futures.get(i).get();
                // Registers the result as the instance's starting point, which refinement later
                // reads back through getSolution. The call is made even when the result is null.
                problem.updateSolution(solution, "");
                // If a valid solution is returned, print the solution row to the console
                if (solution != null) {
                    // The time column shows the constructive's own runtime, not a time measured in
                    // this method.
                    printSolutionRow(solution, null, null, solution.runTimeMillis, "");
                } else {
                    // Report the case when the constructive returned a null
                    if (parameters.debug) {
                        System.out.println(problem.get(i).name + " is null...");
                    }
                }
            } catch (Exception e) {
                // Report the case when there was an error finishing the i-th future
                if (parameters.debug) {
                    System.err.println(problem.get(i).name + " had an error :( ");
                    e.printStackTrace();
                }
            }
        }
        // Multi-threading clean-up
        es.shutdownNow();
        // Print the accumulated solution values
        printTotals(problem, null);
        // The printed runtime counts from program start, so it also includes the lower-bound
        // stage.
        System.out.printf("Runtime: %.2fs\n\n", (System.currentTimeMillis() - parameters.startTimeMillis) / 1000d);
    }

    /**
     * Runs parameters.threads solvers on one instance at once until timeBudgetMillis has passed
     * since this method started. All of them read from and write to the instance's solution in
     * problem. The method returns only after every thread has finished and its last result has
     * been passed to updateSolution.
     */
    private static void runRefinement(Problem problem, Instance instance, long timeBudgetMillis, PrintWriter[] logFiles) {
        // Start time of the refinement for this instance
        long elapsedTime = System.currentTimeMillis();
        // Set up mutithreading
        ExecutorService es = Executors.newFixedThreadPool(parameters.threads);
        List<Future<Solution>> solutions = new ArrayList<>();
        // Submit one refinement procedure per thread for this instance
        for (int j = 0; j < parameters.threads; j++) {
            // A final copy of the loop variable, so the lambda can capture it.
            final int index = j;
            Callable<Solution> task = () -> {
                Solver solver;
                // Threads 0 and 1 run Log, and all higher indices run RuinRecreate, which also
                // receives the start time and budget. Each thread's seed is randomSeed + index +
                // 1. With the default seed 2 and 8 threads the seeds are 3 to 10, all different
                // from the seed used in construction.
                if (index == 0) {
                    solver = new Log(instance, new Random(parameters.randomSeed + index + 1), logFiles[index]);
                } else if (index == 1) {
                    solver = new Log(instance, new Random(parameters.randomSeed + index + 1), logFiles[index]);
                } else if (index == 2) {
                    solver = new RuinRecreate(instance, new Random(parameters.randomSeed + index + 1),
                            logFiles[index], elapsedTime, timeBudgetMillis);
                } else {
                    solver = new RuinRecreate(instance, new Random(parameters.randomSeed + index + 1),
                            logFiles[index], elapsedTime, timeBudgetMillis);
                }
                // Run the parallel refinement procedure
                Solution solution = problem.getSolution(instance);
                // Each pass restarts from the solution currently stored in problem, which other
                // threads may have replaced in the meantime. The solver receives only what is left
                // of the budget: with a 60000 ms budget and 45000 ms elapsed, the call gets 15000
                // ms.
                while (System.currentTimeMillis() - elapsedTime < timeBudgetMillis) {
                    // Catching inside the loop keeps the thread running until the deadline after a
                    // failed pass, and the last successful result is kept.
                    try {
                        // Run the solver
                        solution = solver.solve(
                                problem.getSolution(instance),
                                timeBudgetMillis - (System.currentTimeMillis() - elapsedTime));
                        // Store the solution on the instance if it is improved
                        problem.updateSolution(solution, "");
                    } catch (Exception e) {
                        if (parameters.debug) {
                            System.err.println(instance.name + " error detected " + index + " :( ");
                            e.printStackTrace();
                        }
                    }
                }
                // Return the improved solution
                return solution;
            };
            solutions.add(es.submit(task));
        }
        // Collect the final solutions from each thread after they finished
        for (int j = 0; j < parameters.threads; j++) {
            // get() waits for each thread in index order before its final result is passed to
            // updateSolution.
            try {
                // Update the solution in the instance if a better one was obtained
                problem.updateSolution(solutions.get(j).get(), "");
            } catch (Exception e) {
                // Report the case when there was an error finishing the instance future
                if (parameters.debug) {
                    System.out.println(instance.name + " error detected  :( ");
                    e.printStackTrace();
                }
            }
        }
        // Multi-threading clean-up
        es.shutdownNow();
    }

    /**
     * Prints a row in the console with the supplied values
     * @param instanceName name of the instance for this row.
     * @param val0 value for objective 0.
     * @param val1 value for objective 1.
     * @param time time spent on this instance.
     * @param suffix not printed; the row always ends with an empty string.
     */
    private static void printRow(String instanceName, Double val0, Double val1, Double time, String suffix) {
        // A null time prints "-", right-aligned in the nine-character time column, as in the
        // per-instance lower-bound rows.
        System.out.printf("%-23s %11.2f %11.2f %9s %s\n",
                instanceName,
                val0, val1,
                (time != null) ? String.format("%9.1f", time) : "-",
                "");
    }

    /**
     * Prints a solution row to the console.
     * @param solution the solution to print.
     * @param best the best solution for this instance.
     * @param totals the totals for all the problem's instances.
     * @param cpuTimeMillis the accumulated solution time.
     * @param suffix adds a message at the end of the row.
     */
    private static void printSolutionRow(Solution solution, Solution best, double[] totals,
                                         long cpuTimeMillis, String suffix) {
        // The mode is chosen by which arguments are null. No solution and no totals prints the
        // header, totals without a solution prints the totals row, and a solution prints its own
        // row.
        if (solution == null && totals == null) {
            //Print a small header for the table
            System.out.println("-----------------------------------------------------------------------------------------");
            System.out.printf("%-23s %11s %11s %11s %11s %6s %9s %s\n",
                    "Instance", "Obj-1", "Obj-2", "Obj-3", "Obj-4",
                    "Bins", "Time(s)", suffix);
            System.out.println("-----------------------------------------------------------------------------------------");
        } else if (solution == null) {
            // Print the totals row between separator lines
            System.out.println("-----------------------------------------------------------------------------------------");
            // In the totals row, objectives 3 and 4 and the bin count are printed without
            // decimals. When cpuTimeMillis is 0, as after construction where no cpu times are
            // passed, the wall time since program start is shown instead.
            System.out.printf("%-23s %11.2f %11.2f %11.0f %11.0f %6.0f %9.1f %s\n",
                    "", totals[0], totals[1], totals[2], totals[3],
                    totals[4], ((cpuTimeMillis != 0) ?
                            cpuTimeMillis / 1000d :
                            (System.currentTimeMillis() - parameters.startTimeMillis) / 1000d),
                    suffix);
            System.out.println("-----------------------------------------------------------------------------------------");
        } else {
            // Print the row for a single solution
            System.out.printf("%-23s %11.2f %11.2f %11.0f %11.0f %6d %9.1f %s %s\n",
                    solution.instance.name,
                    solution.getObj().get(0), solution.getObj().get(1),
                    solution.getObj().get(2), solution.getObj().get(3),
                    solution.bins.size(),
                    cpuTimeMillis / 1000d,
                    "",
                    suffix);
        }
    }

    /**
     * Prints the total sum of the objectives and number of bins for the solved problem.
     * @param problem the problem being solved involved in this summary.
     * @param cpuTime a list of spent cpu time per instance.
     */
    private static void printTotals(Problem problem, long[] cpuTime) {
        //Print the values of the total objectives, bins and time
        long totalCpuTime = 0;
        // Slots 0 to 3 sum the four objectives and slot 4 sums the bin counts, matching the column
        // order of the totals row. Every instance is read without a null check, so each one must
        // already hold a solution.
        double[] totals = new double[5];
        for (int i = 0; i < problem.size(); i++) {
            for (int j = 0; j < 4; j++) {
                totals[j] += problem.getSolution(i).getObj().get(j);
            }
            totals[4] += problem.getSolution(i).bins.size();
            // A null cpuTime, as in the constructive phase, contributes 0. That makes the totals
            // row fall back to wall time since start.
            totalCpuTime += (cpuTime != null) ? cpuTime[i] : 0;
            //If this is in debug mode, check the validity of the solution
            if (parameters.debug && !problem.getSolution(i).validate()) {
                System.out.println("----------> ooops... error with " + problem.getSolution(i).instance.name + "\n");
            }
        }
        // Print the accumulated objectives to the console
        printSolutionRow(null, null, totals, totalCpuTime, "");
    }


}
