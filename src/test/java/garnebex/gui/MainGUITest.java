/*
 * Drives the viewer headless (Monocle): Main.fxml is loaded with the labels bundle as
 * MainGUI.start loads it, on a copy of data/instancesA with solutions written into it.
 */
package garnebex.gui;

import garnebex.MainTest;
import garnebex.algorithm.solver.PartialGreedyConstructive;
import garnebex.gui.bundle.Bundles;
import garnebex.model.instance.Problem;
import garnebex.model.solution.Solution;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * startViewer runs once. It copies the sample folder and writes a greedy solution into each
 * instance, plus a second one for inst1 in a best subfolder. It then points Parameters at the
 * copy, starts the JavaFX platform and opens MainGUI on a stage. Before each test, loadView loads
 * Main.fxml again and puts it on that stage, so every test starts from a new controller whose
 * fields it reads directly. All scene access goes through fx. In a shown SubScene the root's child
 * 0 is the content pane, whose child 0 holds one pane per bin, and child 1 is the orbit pane,
 * which holds the pan pane.
 */
class MainGUITest {

    /**
     * Static, so one folder serves the whole class; the subfolders the tests create (empty,
     * unsolved, gui) each have a distinct name.
     */
    @TempDir
    static Path tmp;
    /**
     * The shared copy of the instances with the written solutions.
     */
    static Path data;
    /**
     * Created once; each test sets a new scene on it.
     */
    static Stage mainStage;
    /**
     * Controller of the scene loaded for the current test.
     */
    MainGUI gui;

    /**
     * Runs the call on the JavaFX thread and waits for its result.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        // A failure thrown on the JavaFX thread completes the future exceptionally, so result.get
        // rethrows it wrapped in an ExecutionException and the test fails. A call that hangs fails
        // after 30 seconds with a TimeoutException.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    @BeforeAll
    static void startViewer() throws Exception {
        // One copy serves all tests, so any files they add there stay for the later ones.
        data = MainTest.copyInstances(tmp.resolve("data"));
        Problem problem = new Problem(data.toString());
        for (int i = 0; i < problem.size(); i++) {
            // Seed 2 for every instance.
            Solution solution = new PartialGreedyConstructive(problem.get(i), new Random(2)).solve(null);
            solution.write(problem.get(i).path);
            // Only inst1 gets the second solution, so it lists two solutions while inst2 lists
            // one.
            if (i == 0) solution.write(problem.get(i).path + "best");
        }
        // The trailing slash is part of the expected path that the invalid-folder check compares
        // against.
        garnebex.Parameters.getInstance().path = data + "/";
        // Must run before the first fx call, since Platform.runLater needs a started platform;
        // Platform.startup may be called only once per JVM.
        Platform.startup(() -> {});
        mainStage = fx(() -> {
            Stage stage = new Stage();
            // Runs MainGUI's own start on the JavaFX thread; the window title asserted below comes
            // from it.
            new MainGUI().start(stage);
            return stage;
        });
    }

    @BeforeEach
    void loadView() throws Exception {
        gui = fx(() -> {
            // The same FXML and English bundle that MainGUI.start loads, so labels such as All
            // Bins come out in English.
            FXMLLoader loader = new FXMLLoader(MainGUI.class.getResource("Main.fxml"),
                    Bundles.getUtf8Bundle("garnebex.gui.resources.labels", Locale.forLanguageTag("en")));
            Parent root = loader.load();
            // Replacing the scene drops the previous test's controller and its views.
            mainStage.setScene(new Scene(root, 1200, 800));
            return loader.getController();
        });
    }

    SubScene shown() {
        // The view being shown is the first child of the bins pane.
        return (SubScene) gui.binsPane.getChildren().get(0);
    }

    /**
     * The panes that hold one item box each in the shown scene.
     */
    List<Pane3D> itemPanes() {
        List<Pane3D> panes = new ArrayList<>();
        // Walks down from the SubScene root: content pane, then the pane of bins, then each bin's
        // pane.
        Pane3D contentPane = (Pane3D) shown().getRoot().getChildrenUnmodifiable().get(0);
        // A node counts as an item pane only when it has exactly one child, that child is a Box
        // and it has a click handler, which sets item panes apart from the bin's other children.
        for (Node bin : ((Pane3D) contentPane.getChildren().get(0)).getChildren())
            for (Node node : ((Pane3D) bin).getChildren())
                if (node instanceof Pane3D && ((Pane3D) node).getChildren().size() == 1
                        && ((Pane3D) node).getChildren().get(0) instanceof Box && node.getOnMouseClicked() != null)
                    panes.add((Pane3D) node);
        return panes;
    }

    static List<String> names(List<Solution> solutions) {
        List<String> names = new ArrayList<>();
        for (Solution solution : solutions) names.add(solution.name);
        return names;
    }

    @Test
    void opensOnTheFolderWithItsInstancesSolutionsAndBins() throws Exception {
        // Title set by MainGUI.start.
        assertEquals("GARNEBEX Solver", fx(mainStage::getTitle));
        fx(() -> {
            assertEquals(Arrays.asList("inst1", "inst2"), gui.instCbox.getItems());
            assertEquals("inst1", gui.instCbox.getValue());
            assertEquals(new HashSet<>(Arrays.asList("Current Solution", "best")), new HashSet<>(names(gui.solCbox.getItems())));
            Solution solution = gui.solCbox.getValue();
            // One combo entry per bin, with All Bins first.
            assertEquals(1 + solution.bins.size(), gui.binsCbox.getItems().size());
            assertEquals("All Bins", gui.binsCbox.getItems().get(0));
            assertEquals(solution.bins.get(0).toString(), gui.binsCbox.getItems().get(1));
            assertEquals("All Bins", gui.binsCbox.getValue());
            // The scene shown is the one cached in gui.bins under the chosen entry.
            assertSame(gui.bins.get("All Bins"), shown());
            // The All Bins view must hold one item pane for every item of the instance.
            assertEquals(solution.instance.items.length, itemPanes().size());
            return null;
        });
    }

    @Test
    void labelsKeepTheirNonAsciiText() {
        assertEquals("Côté", Bundles.getUtf8Bundle("garnebex.gui.bundle.accents", Locale.ROOT).getString("text"));
    }

    @Test
    void choicesRebuildTheFollowingCombosAndScene() throws Exception {
        fx(() -> {
            // Choosing the instance refills the solution combo, selects its only solution and
            // refills the bin combo.
            gui.instCbox.setValue("inst2");
            assertEquals(Arrays.asList("Current Solution"), names(gui.solCbox.getItems()));
            Solution solution = gui.solCbox.getValue();
            assertEquals("inst2", solution.instance.name);
            assertEquals(1 + solution.bins.size(), gui.binsCbox.getItems().size());
            String bin = gui.binsCbox.getItems().get(1);
            gui.binsCbox.setValue(bin);
            assertSame(gui.bins.get(bin), shown());
            // A single bin's scene shows only that bin's items.
            assertEquals(solution.bins.get(0).getNItems(), itemPanes().size());

            gui.instCbox.setValue("inst1");
            Solution other = gui.solCbox.getItems().get(1);
            gui.solCbox.setValue(other);
            // Choosing another solution resets the bin choice to All Bins and rebuilds the entry
            // list from that solution's bins.
            assertEquals("All Bins", gui.binsCbox.getValue());
            assertEquals(1 + other.bins.size(), gui.binsCbox.getItems().size());
            assertSame(gui.bins.get("All Bins"), shown());
            return null;
        });
    }

    @Test
    void colourModeRebuildsTheScenesAndKeepsTheBin() throws Exception {
        fx(() -> {
            String bin = gui.binsCbox.getItems().get(1);
            gui.binsCbox.setValue(bin);
            SubScene before = shown();
            // Entry 2 of the colour combo is By Material.
            gui.colorsCbox.setValue(gui.colorsCbox.getItems().get(2));
            assertEquals("By Material", gui.colorsCbox.getValue().toString());
            assertEquals(bin, gui.binsCbox.getValue());
            // The bin choice is kept, but its scene is rebuilt and cached under the same key.
            assertNotSame(before, shown());
            assertSame(gui.bins.get(bin), shown());
            gui.binsCbox.setValue("All Bins");
            Set<Color> colours = new HashSet<>();
            for (Pane3D pane : itemPanes())
                colours.add(((PhongMaterial) ((Box) pane.getChildren().get(0)).getMaterial()).getSpecularColor());
            // In this mode all item boxes, across all bins, carry only these two specular colours,
            // each made brighter twice.
            assertEquals(new HashSet<>(Arrays.asList(Color.GRAY.brighter().brighter(), Color.BROWN.brighter().brighter())), colours);
            return null;
        });
    }

    @Test
    void aViewBuiltAgainShowsOnlyItsNewBins() throws Exception {
        fx(() -> {
            Solution solution = gui.solCbox.getValue();
            // A second view apart from the controller's own, used to watch its pane of bins across
            // builds.
            BinView3D view = new BinView3D(gui, 1024, 600, "Random");
            view.buildBinsScene(solution, solution.bins);
            SubScene scene = view.buildBinScene(solution, solution.bins.get(1));
            Pane3D bins = (Pane3D) ((Pane3D) scene.getRoot().getChildrenUnmodifiable().get(0)).getChildren().get(0);
            // Built from one bin, that pane holds a single child.
            assertEquals(1, bins.getChildren().size());
            view.buildBinsScene(solution, solution.bins);
            // Building the view over all bins refills the very pane taken from the single-bin
            // scene, so one pane of bins is shared by every scene the view builds.
            assertEquals(solution.bins.size(), bins.getChildren().size());
            return null;
        });
    }

    static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, MouseButton button, int clicks) {
        // Screen coordinates equal scene coordinates at height 100. The primary or secondary down
        // flag matches the button, the event is neither synthesized nor a popup trigger,
        // stillSincePress is true and there is no pick result.
        return new MouseEvent(type, x, 100, x, 100, button, clicks, false, false, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, null);
    }

    @Test
    void clickingAnItemShowsItsDetailsAndMenu() throws Exception {
        ContextMenu menu = fx(() -> {
            Pane3D item = itemPanes().get(0);
            // A left click fills the side text with the item's bin, stack, layer, row and item,
            // and opens no menu.
            item.fireEvent(mouse(MouseEvent.MOUSE_CLICKED, 100, MouseButton.PRIMARY, 1));
            for (String part : new String[]{"Bin ", "Stack ", "Layer ", "Row ", "Item "})
                assertTrue(gui.binsSideTxt.getText().contains(part), part);
            assertTrue(Window.getWindows().stream().noneMatch(w -> w instanceof ContextMenu && w.isShowing()));
            // A right click opens a ContextMenu, found among the showing windows.
            item.fireEvent(mouse(MouseEvent.MOUSE_CLICKED, 100, MouseButton.SECONDARY, 1));
            return (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
        });
        List<MenuItem> entries = menu.getItems();
        // The four menu entries, in this order.
        assertEquals(Arrays.asList("Show all Items", "Show only this Stack", "Show only this Layer/Row", "Focus on this Bin"),
                Arrays.asList(entries.stream().map(MenuItem::getText).toArray()));
        fx(() -> {
            menu.hide();
            // Entry 1 shows only the clicked item's stack.
            entries.get(1).fire();
            return null;
        });
        Thread.sleep(1000);
        fx(() -> {
            long visible = itemPanes().stream().filter(p -> p.getChildren().get(0).isVisible()).count();
            // Some, but not all, item boxes stay visible.
            assertTrue(visible > 0 && visible < itemPanes().size());
            entries.get(0).fire();
            // Entry 0 makes every box visible again.
            assertTrue(itemPanes().stream().allMatch(p -> p.getChildren().get(0).isVisible()));
            String text = gui.binsSideTxt.getText();
            entries.get(3).fire();
            // The side text starts with the four characters "Bin " and the bin number up to the
            // first line break. Entry 3 must select the bin combo entry that starts with "Bin #"
            // and that number; "Bin 3\n..." expects "Bin #3 ".
            assertTrue(gui.binsCbox.getValue().startsWith("Bin #" + text.substring(4, text.indexOf('\n')) + " "));
            return null;
        });
    }

    @Test
    void mouseAndKeysMoveTheView() throws Exception {
        fx(() -> {
            SubScene scene = shown();
            // Root child 1 is the orbit pane; the pan pane is its first child.
            Pane3D orbit = (Pane3D) scene.getRoot().getChildrenUnmodifiable().get(1);
            Pane3D pan = (Pane3D) orbit.getChildren().get(0);
            PerspectiveCamera camera = (PerspectiveCamera) scene.getCamera();
            double cameraZ = camera.getTranslateZ();
            scene.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 100, MouseButton.PRIMARY, 1));
            scene.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 110, MouseButton.PRIMARY, 1));
            // A ten-pixel drag with the left button turns the orbit about Y to 48 degrees.
            assertEquals(48, orbit.rotateY.getAngle(), 1e-9);
            scene.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 100, MouseButton.SECONDARY, 1));
            scene.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 110, MouseButton.SECONDARY, 1));
            // The same drag with the right button moves the pan pane by 2 in X.
            assertEquals(2, pan.translate.getX(), 1e-9);
            // A vertical scroll of 40 moves the camera 20 forward in Z.
            scene.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 100, 100, 100, 100, false, false, false, false, false,
                    false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                    ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
            assertEquals(cameraZ + 20, camera.getTranslateZ(), 1e-9);
            // a key press goes to the window's focus owner, which the press in the view must make the view
            Scene window = mainStage.getScene();
            window.getFocusOwner().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Z, false, false, false, false));
            // The Z key resets the view: rotation back to 50, pan back to 0 and the camera to
            // where it started.
            assertEquals(50, orbit.rotateY.getAngle(), 1e-9);
            assertEquals(0, pan.translate.getX(), 1e-9);
            assertEquals(cameraZ, camera.getTranslateZ(), 1e-9);
            Node bins = ((Pane3D) scene.getRoot().getChildrenUnmodifiable().get(0)).getChildren().get(0);
            // The V key hides the pane of bins.
            window.getFocusOwner().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.V, false, false, false, false));
            assertFalse(bins.isVisible());
            return null;
        });
    }

    @Test
    void reloadKeepsTheChoicesAndAnInvalidFolderKeepsTheView() throws Exception {
        fx(() -> {
            // Choose the best solution and the bin at entry 2, then reload.
            gui.solCbox.setValue(gui.solCbox.getItems().stream().filter(s -> s.name.equals("best")).findFirst().get());
            String bin = gui.binsCbox.getItems().get(2);
            gui.binsCbox.setValue(bin);
            Solution before = gui.solCbox.getValue();
            gui.btnReloadClick();
            assertEquals("inst1", gui.instCbox.getValue());
            assertEquals("best", gui.solCbox.getValue().name);
            // Reloading reads the files again, so the solution object is new, while the instance,
            // solution name and bin choice stay and the scene shown is the one cached for that
            // bin.
            assertNotSame(before, gui.solCbox.getValue());
            assertEquals(bin, gui.binsCbox.getValue());
            assertSame(gui.bins.get(bin), shown());

            // An empty folder, which openPath must reject.
            Path empty = Files.createDirectory(tmp.resolve("empty"));
            PrintStream err = System.err;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // openPath reports the rejection on standard error, so the test captures it and
            // restores the stream in finally even when invoke throws.
            System.setErr(new PrintStream(printed));
            // openPath is private and is reached through reflection.
            Method open = MainGUI.class.getDeclaredMethod("openPath", String.class);
            open.setAccessible(true);
            try {
                open.invoke(gui, empty.toString());
            } finally {
                System.setErr(err);
            }
            assertTrue(printed.toString().contains("Invalid instance path: " + empty));
            // A rejected folder leaves the instance list, the bin choice and the path as they
            // were.
            assertEquals(Arrays.asList("inst1", "inst2"), gui.instCbox.getItems());
            assertEquals(bin, gui.binsCbox.getValue());
            assertEquals(data + "/", gui.path);

            // a folder without solutions reloads with none selected
            open.invoke(gui, MainTest.copyInstances(tmp.resolve("unsolved")).toString());
            // A copied folder without solution files opens with no solution selected, and
            // reloading it still selects inst1.
            assertNull(gui.solCbox.getValue());
            gui.btnReloadClick();
            assertEquals("inst1", gui.instCbox.getValue());
            return null;
        });
    }

    @Test
    void solvesThenOpensTheViewer() throws Exception {
        // A separate copy, so the child's solution files do not touch the folder shared by the
        // other tests.
        Path folder = MainTest.copyInstances(tmp.resolve("gui"));
        Path log = tmp.resolve("gui.txt");
        // Headless Monocle with software rendering lets the child open its window without a
        // display.
        Process process = MainTest.start(Arrays.asList("-Dglass.platform=Monocle", "-Dmonocle.platform=Headless",
                "-Dprism.order=sw"), log, "-p", folder.toString(), "-t", "4", "-threads", "2", "-gui");
        try {
            // Polls the log every 200 ms for up to 60 seconds until the solver reports its
            // runtime.
            long deadline = System.currentTimeMillis() + 60000;
            while (!new String(Files.readAllBytes(log)).contains("Total runtime") && System.currentTimeMillis() < deadline)
                Thread.sleep(200);
            // The solve wrote inst2's files before the viewer opened.
            assertTrue(Files.exists(folder.resolve("inst2/items.csv")));
            Thread.sleep(3000);
            // Three seconds after solving, the viewer still keeps the process alive, and no
            // exception has been printed.
            assertTrue(process.isAlive());
            assertFalse(new String(Files.readAllBytes(log)).contains("Exception"));
        } finally {
            // The viewer does not end on its own, so the child is killed whatever the outcome.
            process.destroyForcibly();
        }
    }
}
