/*
 * Runs the solver's command line in a child JVM on a copy of data/instancesA, since Parameters is
 * a process-wide singleton and usage errors end the process.
 */
package garnebex;

import garnebex.model.instance.Problem;
import garnebex.model.solution.Solution;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test gets its own copy of the sample folder from copyData. Then run launches Main in a
 * child JVM through start, blocks until the child exits, loads the merged console text into output
 * and returns the exit status. The assertions check that text, the status and the files the run
 * left in the copy. The static copyInstances and start are also used by the viewer tests.
 */
public class MainTest {

    /**
     * The five files that make up one written solution, checked per instance folder and compared
     * with their copies.
     */
    static final String[] SOLUTION_FILES = {"bins.csv", "stacks.csv", "layers.csv", "rows.csv", "items.csv"};

    /**
     * A new folder for each test method holds both the copied data and the console log, so no run
     * writes into data/instancesA.
     */
    @TempDir
    Path tmp;
    /**
     * Folder holding the copied instances, replaced before every test.
     */
    Path data;
    /**
     * Standard output and error of the last child run, merged.
     */
    String output;

    /**
     * Copies the sample instances into the temporary folder.
     */
    public static Path copyInstances(Path target) throws IOException {
        // Relative path, so the tests must run with the project root as working directory.
        Path source = Paths.get("data/instancesA");
        // Files.walk holds the directory open until the stream is closed. It yields a directory
        // before its contents, so each folder exists before its files are copied.
        try (Stream<Path> paths = Files.walk(source)) {
            // Iterating through the method reference instead of forEach lets the IOException of
            // Files.copy leave the method unwrapped.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The source root itself relativizes to an empty path, which maps onto target.
                Path copy = target.resolve(source.relativize(path).toString());
                // Files already present are kept, so calling this again on a folder that holds
                // written solutions neither fails nor overwrites them.
                if (Files.isDirectory(path)) Files.createDirectories(copy);
                else if (Files.notExists(copy)) Files.copy(path, copy);
            }
        }
        return target;
    }

    /**
     * Starts garnebex.Main in a child JVM with the given JVM options and arguments; what it prints
     * goes to log.
     */
    public static Process start(List<String> jvmOptions, Path log, String... args) throws IOException {
        // The child uses the test JVM's own java binary and class path, so it runs the classes
        // under test. JVM options must precede the main class, since anything after it becomes a
        // program argument.
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "garnebex.Main"));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output and both go to the log file, which this
        // redirect truncates first.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    int run(String... args) throws Exception {
        Path log = tmp.resolve("output.txt");
        // waitFor has no timeout; the -t budget given by each test bounds the run.
        int status = start(new ArrayList<>(), log, args).waitFor();
        // Read only after the child exits, so the log is complete.
        output = new String(Files.readAllBytes(log));
        return status;
    }

    @BeforeEach
    void copyData() throws IOException {
        data = copyInstances(tmp.resolve("data"));
    }

    @Test
    void solvesAFolderOfInstancesAndWritesValidSolutions() throws Exception {
        // Five seconds and two threads over the whole folder must exit with status 0 and print
        // each of the four stages.
        assertEquals(0, run("-t", "5", "-threads", "2", "-p", data.toString()));
        for (String stage : new String[]{"Calculating lower bounds...", "Starting constructive phase...",
                "Switching to refinement phase...", "Total runtime:"})
            assertTrue(output.contains(stage), stage);
        // The instances are read back from the copy, which holds two.
        Problem problem = new Problem(data.toString());
        assertEquals(2, problem.size());
        for (int i = 0; i < problem.size(); i++) {
            // Each instance name followed by a space must appear in the console text.
            assertTrue(output.contains(problem.get(i).name + " "));
            for (String file : SOLUTION_FILES)
                assertTrue(new File(problem.get(i).path + file).exists(), file);
            // Each written solution is read back and must be complete and valid.
            Solution solution = new Solution(problem.get(i), problem.get(i).path, "read");
            assertTrue(solution.isComplete());
            assertTrue(solution.isValid());
        }
    }

    @Test
    void solvesASingleInstanceFolder() throws Exception {
        // With -p on one instance folder only inst1 is solved; inst2 gets no bins.csv.
        assertEquals(0, run("-t", "4", "-threads", "2", "-p", data.resolve("inst1").toString()));
        assertTrue(output.contains("inst1 "));
        assertFalse(output.contains("inst2"));
        assertTrue(Files.exists(data.resolve("inst1/bins.csv")));
        assertFalse(Files.exists(data.resolve("inst2/bins.csv")));
    }

    @Test
    void outWritesACopyOfEachRefinedSolution() throws Exception {
        // -out copy writes a second set of files into a copy subfolder of each instance, identical
        // in content to the main set.
        assertEquals(0, run("-t", "4", "-threads", "2", "-p", data.toString(), "-out", "copy"));
        for (String instance : new String[]{"inst1", "inst2"})
            for (String file : SOLUTION_FILES)
                assertEquals(new String(Files.readAllBytes(data.resolve(instance + "/" + file))),
                        new String(Files.readAllBytes(data.resolve(instance + "/copy/" + file))));
    }

    @Test
    void logWritesInitialThreadAndSolutionFiles() throws Exception {
        // The log folder is created before the run.
        Path log = Files.createDirectory(tmp.resolve("log"));
        // Three threads must give one log file each, numbered 0 to 2.
        assertEquals(0, run("-t", "4", "-threads", "3", "-p", data.toString(), "-log", log.toString()));
        for (String file : new String[]{"initial.txt", "thread-0.txt", "thread-1.txt", "thread-2.txt", "solutions.txt"})
            assertTrue(Files.exists(log.resolve(file)), file);
        // In initial.txt, line index 1 starts with the header, and indexes 3 and 4 hold inst1 then
        // inst2.
        List<String> initial = Files.readAllLines(log.resolve("initial.txt"));
        assertTrue(initial.get(1).startsWith("Instance"));
        assertTrue(initial.get(3).startsWith("inst1"));
        assertTrue(initial.get(4).startsWith("inst2"));
        assertTrue(Files.readAllLines(log.resolve("solutions.txt")).stream().anyMatch(l -> l.startsWith("inst2")));
    }

    @Test
    void budgetSeedThreadsAndDebugOptionsAreTaken() throws Exception {
        Path log = Files.createDirectory(tmp.resolve("log"));
        // Each of these options must be accepted, since any usage error would end with a status
        // other than 0.
        assertEquals(0, run("-r", "LONG", "-t", "4", "-rseed", "5", "-threads", "1", "-debug",
                "-p", data.toString(), "-log", log.toString()));
        assertTrue(output.contains("Total runtime:"));
        assertFalse(output.contains("ooops"));
        // With one thread only thread-0.txt is written.
        assertTrue(Files.exists(log.resolve("thread-0.txt")));
        assertFalse(Files.exists(log.resolve("thread-1.txt")));
        // -t 4 keeps 3 seconds back, so the whole run takes about one second plus start-up.
        String runtime = output.substring(output.indexOf("Total runtime: ") + 15);
        assertTrue(Double.parseDouble(runtime.substring(0, runtime.indexOf('s'))) < 10);
    }

    @Test
    void versionPrintsTheIdentifier() throws Exception {
        // -version wins even with -p lacking its value: status 0 and no usage text.
        assertEquals(0, run("-version", "-p"));
        assertTrue(output.contains("vp-06Abr-12h"));
        assertFalse(output.contains("Usage:"));
    }

    @Test
    void wrongInputPrintsTheUsage() throws Exception {
        // Five argument sets that must be rejected: none at all, an unknown option, no -t, the
        // temporary root instead of the instances folder, and -r MEDIUM without -t.
        String[][] wrong = {{}, {"-p", data.toString(), "-t", "5", "-unknown"}, {"-p", data.toString()},
                {"-t", "5", "-p", tmp.toString()}, {"-r", "MEDIUM", "-p", data.toString()}};
        for (String[] args : wrong) {
            // Each rejection ends the child with status 255 and prints the usage.
            assertEquals(255, run(args), Arrays.toString(args));
            assertTrue(output.contains("Usage: java -jar garnebex.jar"), Arrays.toString(args));
        }
        // None of the rejected runs wrote a solution.
        assertFalse(Files.exists(data.resolve("inst1/bins.csv")));
        // asked quietly, a malformed value only makes parsing fail
        assertFalse(Parameters.getInstance().parseArguments(new String[]{"-t", "five"}, true));
    }
}
