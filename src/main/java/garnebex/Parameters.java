/*
 * Holds the run-wide settings in one eagerly created singleton. parseArguments fills its public
 * fields, and the rest of the program then reads them directly. parseArguments walks the argument
 * array once, consuming a value after each option that needs one. It rejects the run unless both a
 * path and a time limit were set, or the GUI was requested. Every rejection that prints the usage
 * ends the process, because printUsage exits.
 */
package garnebex;

public final class Parameters {

	// Singleton instance of parameters
    private static Parameters instance = new Parameters();

    // Runtime context
    enum Context {
        SHORT,
        LONG;

        // Gets the allocated CPU time in seconds according to the context
        final long getTimeInSeconds() {
            // SHORT allows 3600 seconds and LONG allows 21600 seconds.
            return this == SHORT ? 60 * 60 : 6 * 60 * 60;
        }
    }

    /* Global definitions */
    // Context of the Runtime (default SHORT)
    private Context context = Context.SHORT;
    // Time limit in milliseconds (set from -t or from the context)
    public long timeLimitMillis = 0;
    // Initial system time
    public final long startTimeMillis = System.currentTimeMillis();
    // Enables debugging features (default false)
    public Boolean debug = false;
    // Seed for the pseudo-random number generator (default 2)
    public long randomSeed = 2;
    // Number of threads to use (default 8)
    public int threads = 8;
    // Path to the instances' directory
    public String path;
    // Path to the log files' directory
    public String logPath = null;
    // Path to the outputs' directory
    public String outPath = null;
    // GUI flag, set to true when the GUI should be called.
    public boolean gui = false;

    /**
     * GET method for the instance.
     * @return the instance.
     */
    public static Parameters getInstance() {
        return instance;
    }

    private Parameters() {
    }

    /**
     * Parses the supplied arguments and updates the global parameters.
     * @param args the list of arguments passed to the program.
     * @param quiet suppress the error message.
     * @return true if success, false otherwise.
     * @see #printUsage()
     */
    public final boolean parseArguments(String[] args, boolean quiet) {
        // With no arguments at all the call fails, so even the GUI-only mode needs at least -gui.
        if (args.length <= 0) {
            if (!quiet) printUsage();
            return false;
        }

        try {
            // i is advanced before each read, and options that take a value advance it again. A
            // value missing past the end therefore throws and is caught below. For {"-p", "d",
            // "-gui"}, i goes 0, 1, 2, and the loop stops once i reaches args.length - 1.
            for (int i = -1; i < args.length - 1; ) {
                switch (args[++i]) {
                    case "-r":
                        // An unknown context name makes valueOf throw, which ends in the catch.
                        // The context sets the limit only if -t has not set one yet, and a later
                        // -t overwrites it. With SHORT the limit is (3600 - 3) * 1000 = 3597000
                        // ms.
                        context = Context.valueOf(args[++i].trim());
                        if (timeLimitMillis == 0) {
                            timeLimitMillis = (context.getTimeInSeconds() - 3) * 1000;
                        }
                        break;
                    case "-t":
                        // Three seconds are held back from the given limit, so -t 3600 gives
                        // 3597000 ms. A non-numeric value throws and is caught below.
                        timeLimitMillis = (Long.parseLong(args[++i]) - 3) * 1000;
                        break;
                    case "-p":
                        path = args[++i];
                        // A trailing separator is added when missing, so data/instancesA becomes
                        // data/instancesA/. An empty value makes charAt throw, which is caught
                        // below.
                        if (path.charAt(path.length() - 1) != '/' && path.charAt(path.length() - 1) != '\\')
                            path = path + "/";
                        break;
                    case "-debug":
                        debug = true;
                        break;
                    case "-gui":
                        gui = true;
                        break;
                    case "-log":
                        logPath = args[++i];
                        break;
                    case "-out":
                        outPath = args[++i];
                        break;
                    case "-rseed":
                        randomSeed = Long.parseLong(args[++i]);
                        break;
                    case "-threads":
                        // Sets both the pool size and the number of refinement threads and log
                        // files. A value below 1 makes Executors.newFixedThreadPool throw.
                        threads = Integer.parseInt(args[++i]);
                        break;
                    case "-version":
                        // Prints an identifier and exits at once, before any later arguments are
                        // read.
                        System.out.println("vp-06Abr-12h");
                        System.exit(0);
                        break;
                    default:
                        // An unknown option ends parsing. When quiet is set, false is returned
                        // with no output.
                        if (!quiet) printUsage();
                        return false;
                }
            }
        } catch (Exception e) {
            // A malformed or missing value; when quiet is set, false is returned with no output.
            if (!quiet) printUsage();
            return false;
        }

        // Assure the path to the instance and runtime were given
        // (or the GUI parameter is given)
        if (!gui && (path == null || timeLimitMillis == 0)) {
            // The time limit is still 0 when neither -r nor -t was given, and 0 counts as missing.
            if (!quiet) printUsage();
            return false;
        }

        return true;
    }

    /**
     * Prints a short synopsis for running the program.
     * @see #parseArguments(String[], boolean)
     */
    public static void printUsage() {
        System.out.println("Usage: java -jar garnebex.jar -r <context> -t <time_limit> -p <path> [options]");
        System.out.println("    -r <context>    : Runtime context (SHORT or LONG). Default: SHORT.");
        System.out.println("    -t <time_limit> : Runtime limit in seconds (wall time).");
        System.out.println("    -p <path>       : Path with the problem file and instances folder.");
        System.out.println();
        System.out.println("Options:");
        System.out.println("    -debug          : When enabled, additional error-checking is executed by the solver.");
        System.out.println("    -gui            : Activate the visualization tool after the solutions are obtained.");
        System.out.println("                      If this parameter is used alone, the window with the visualization tool will be opened.");
        System.out.println("    -log <path>     : When enabled, saves several files in <path> to report the method(s) execution.");
        System.out.println("    -out <path>     : Additional folder path to save a copy of the solution files.");
        System.out.println("    -rseed <seed>   : Set the random seed.");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("    java -jar garnebex.jar -r SHORT -t 3600 -p data/instancesA");
        System.out.println("    java -jar garnebex.jar -r SHORT -t 3600 -p data/instancesA -gui");
        System.out.println("    java -jar garnebex.jar -gui");
        System.out.println();
        System.out.println();

        // Exits with status -1. A caller that had the usage printed never sees a false return from
        // parseArguments.
        System.exit(-1);
    }
}
