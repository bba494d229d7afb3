/*
 * JavaFX viewer that loads a folder of problem instances and shows their solutions as 3D bin
 * scenes. main parses the command-line parameters and launches the application; start loads
 * Main.fxml with localized labels, and initialize then opens the command-line path or the default
 * folder. Opening a path cascades through four combo boxes: colours, then instances, then the
 * selected instance's solutions, then that solution's bins, each stage installing an action
 * handler that rebuilds the next stage when its value changes. Clearing a combo's value before
 * selecting its first entry ensures the selection counts as a change and triggers the handler.
 */
package garnebex.gui;

import garnebex.gui.bundle.Bundles;
import garnebex.gui.bundle.LocalizedString;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Problem;
import garnebex.model.solution.Bin;
import garnebex.model.solution.Solution;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javafx.application.Application;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class MainGUI extends Application implements Initializable {
    public static final String txtAllBins = "All_Bins";
    public static final String txtByLayerSize = "By_Layer_Size";
    public static final String txtByMandatory = "By_Mandatory";
    public static final String txtByMaterial = "By_Material";
    public static final String txtByProduct = "By_Product";
    public static final String txtByRotatable = "By_Rotatable";
    public static final String txtRandom = "Random";
    public static final String txtByLayerDeviation = "By_Layer_Size_Deviation";
    /**
     * Static and set in start before Main.fxml is loaded, so the label lookups during initialize
     * and later handlers see it.
     */
    private static Locale locale;

    Parent root;
    String colorType;
    Problem problem;

    /**
     * Replaced by openPath only after a problem loads successfully; the reload button reopens this
     * folder.
     */
    String path = "data/instancesA/";

    /**
     * Insertion order keeps the all-bins scene first, ahead of one scene per bin, in the bin combo
     * box.
     */
    Map<String, SubScene> bins = new LinkedHashMap<>();

    @FXML
    AnchorPane overviewPane;

    @FXML
    AnchorPane binsPane;

    @FXML
    TabPane tabPane;

    @FXML
    ComboBox<String> binsCbox;

    @FXML
    ComboBox<LocalizedString> colorsCbox;

    @FXML
    ComboBox<String> instCbox;

    @FXML
    ComboBox<Solution> solCbox;

    @FXML
    TextArea binsSideTxt;

    public static void main(String[] args) {
        // Check argument
        garnebex.Parameters parameters = garnebex.Parameters.getInstance();
        parameters.parseArguments(args, true);
        Application.launch(args);
    }

    // This method is called by the FXMLLoader when initialization is complete
    @Override
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {
        garnebex.Parameters parameters = garnebex.Parameters.getInstance();
        // A command-line path takes priority; the default folder is used only when that path is
        // missing or absent.
        if (parameters.path != null && new File(parameters.path).exists()) {
            openPath(parameters.path);
        } else if (new File(path).exists()) {
            openPath(path);
        }
    }

    // Entry point of the JavaFX application
    @Override
    public void start(Stage primaryStage) throws Exception{

        List<String> supportedLocales = new ArrayList<>();
        supportedLocales.add("en");

        // Only English is listed, so any other default language falls back to English labels.
        locale = supportedLocales.contains(Locale.getDefault().getLanguage()) ? Locale.forLanguageTag(Locale.getDefault().getLanguage()) : Locale.forLanguageTag("en");
        ResourceBundle locBundle = Bundles.getUtf8Bundle("garnebex.gui.resources.labels", locale);

        // Load the main view with the localized labels
        Parent root = FXMLLoader.load(getClass().getResource("Main.fxml"), locBundle);

        // Initial size before the stage is maximized.
        Scene scene = new Scene(root, 1200, 800);

        primaryStage.setMaximized(true);
        primaryStage.setTitle(locBundle.getString("GARNEBEX_Solver"));
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    public void btnOpenClick(){
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Renault GARNEBEX Instance Folder");
        File selectedDirectory = directoryChooser.showDialog(null);

        // A null directory means the chooser was cancelled.
        if(selectedDirectory == null) {
            return;
        }

        openPath(selectedDirectory.getPath());
    }

    /**
     * Reopening rebuilds every combo and selects first entries, so the previous instance, solution
     * and bin are remembered by name and reselected; solutions are matched by name because
     * reloading creates new Solution objects.
     */
    public void btnReloadClick() {
        String instName = instCbox.getValue();
        String solName = solCbox.getValue() != null ? solCbox.getValue().name : null;
        String binName = binsCbox.getValue();

        openPath(path);

        for (String str : instCbox.getItems()) {
            if (str.equals(instName)) {
                instCbox.setValue(str);
            }
        }

        for (Solution sol : solCbox.getItems()) {
            if (sol.name.equals(solName)) {
                solCbox.setValue(sol);
            }
        }

        binsCbox.setValue(binName);
    }

    public void btnExitClick() {
        System.exit(0);
    }

    private void clear() {
        instCbox.getItems().clear();
        solCbox.getItems().clear();
        binsCbox.getItems().clear();
        binsSideTxt.clear();
        binsPane.getChildren().clear();
    }

    private void initializeColors() {
        ResourceBundle locBundle = Bundles.getUtf8Bundle("garnebex.gui.resources.labels", locale);

        // Random is listed first and becomes the default colour mode.
        String[] colorsArray = new String[]{txtRandom,txtByMandatory,  txtByMaterial, txtByProduct,
                txtByRotatable, txtByLayerSize, txtByLayerDeviation};

        colorsCbox.getItems().clear();
        for (String color : colorsArray) {
            colorsCbox.getItems().add(new LocalizedString(locBundle, color));
        }
        colorsCbox.setValue(colorsCbox.getItems().get(0));

        // Update if there is any changes
        colorsCbox.setOnAction(e -> {
            // Scenes are built with a fixed colour key, so a colour change rebuilds every bin
            // scene for the current solution and then restores the bin that was shown.
            if (colorsCbox.getValue() != null &&
                    binsCbox.getValue() != null &&
                    solCbox.getValue() != null) {

                String bin = binsCbox.getValue();
                initializeBins(solCbox.getValue());
                binsCbox.setValue(bin);
            }
        });
    }

    private void initializeInstances() {
        instCbox.getItems().clear();
        // The TreeSet lists instance names in sorted order.
        instCbox.getItems().addAll(new TreeSet<String>(problem.instancesMap.keySet()));

        // Update if there is any changes
        instCbox.setOnAction(e -> {
            if (instCbox.getValue() != null) {
                initializeSolutions(problem.get(instCbox.getValue()));
            }
        });

        // Clearing first makes the following selection a value change, which fires the handler
        // that loads solutions.
        instCbox.setValue(null);

        if (!instCbox.getItems().isEmpty()) {
            instCbox.setValue(instCbox.getItems().get(0));

            // Loads solutions directly when the handler left none selected.
            if (solCbox.getValue() == null) {
                initializeSolutions(problem.get(instCbox.getValue()));
            }
        }
    }

    private void initializeSolutions(final Instance instance) {
        Solution[] solArray = getSolutions(instance);
        solCbox.getItems().clear();
        solCbox.getItems().addAll(solArray);

        // Update if there is any changes
        solCbox.setOnAction(e -> {
            if (solCbox.getValue() != null) {
                initializeBins(solCbox.getValue());
            }
        });

        // Same clear-then-select pattern, so the first solution's bins are built by the handler.
        solCbox.setValue(null);

        if (!solCbox.getItems().isEmpty()) {
            solCbox.setValue(solCbox.getItems().get(0));

            if (binsCbox.getValue() == null) {
                initializeBins(solCbox.getValue());
            }
        }
    }

    private void initializeBins(final Solution solution) {

        ResourceBundle locBundle = Bundles.getUtf8Bundle("garnebex.gui.resources.labels", locale);

        // Built eagerly: one combined scene plus one scene per bin keyed by its toString, so bins
        // with the same text share one entry.
        bins.clear();
        bins.put(locBundle.getString(txtAllBins),
                new BinView3D(this, 1024, 600, colorsCbox.getValue().getKey())
                        .buildBinsScene(solution, solution.bins));
        for (Bin bin : solution.bins) {
            bins.put(bin.toString(),
                    new BinView3D(this, 1024, 600, colorsCbox.getValue().getKey())
                            .buildBinScene(solution, bin));
        }

        binsCbox.getItems().clear();
        binsCbox.getItems().addAll(bins.keySet());

        // Update if there is any changes
        binsCbox.setOnAction(e -> {
            if (binsCbox.getValue() != null) {
                binsSideTxt.clear();
                binsPane.getChildren().clear();
                // Swaps the selected scene into the pane and sizes it to the pane; the listeners
                // look up the current selection at resize time, so they resize whichever bin is
                // shown.
                binsPane.getChildren().add(bins.get(binsCbox.getValue()));
                bins.get(binsCbox.getValue()).setHeight(binsPane.getHeight());
                bins.get(binsCbox.getValue()).setWidth(binsPane.getWidth());
                binsPane.heightProperty().addListener(observable -> bins.get(binsCbox.getValue()).setHeight(binsPane.getHeight()));
                binsPane.widthProperty().addListener(observable -> bins.get(binsCbox.getValue()).setWidth(binsPane.getWidth()));
            }
        });

        binsCbox.setValue(null);

        if (!binsCbox.getItems().isEmpty()) {
            // The combined all-bins scene is shown by default.
            binsCbox.setValue(locBundle.getString(txtAllBins));

            // Shows the scene directly if the action handler left the pane empty.
            if (binsPane.getChildren().isEmpty()) {
                binsSideTxt.clear();
                binsPane.getChildren().clear();
                binsPane.getChildren().add(bins.get(binsCbox.getValue()));
                bins.get(binsCbox.getValue()).setHeight(binsPane.getHeight());
                bins.get(binsCbox.getValue()).setWidth(binsPane.getWidth());
                binsPane.heightProperty().addListener(observable -> bins.get(binsCbox.getValue()).setHeight(binsPane.getHeight()));
                binsPane.widthProperty().addListener(observable -> bins.get(binsCbox.getValue()).setWidth(binsPane.getWidth()));
            }
        }
    }

    private void openPath(String path) {
        // Colours are reset even when the new path fails to load.
        initializeColors();

        try {
            // If construction throws, clear is skipped, so the previous instance, solutions and
            // path stay in place.
            this.problem = new Problem(path);

            clear();
            initializeInstances();

            this.path = path;
        } catch (Exception e) {
            System.err.println("Invalid instance path: " + path);
        }
    }

    /**
     * A solution folder must contain bins, items, layers, rows and stacks CSV files; the instance
     * folder itself qualifies as "Current Solution" and each qualifying subfolder is named after
     * its directory.
     */
    private Solution[] getSolutions(final Instance instance) {
        File dir;
        List<Solution> solutions = new ArrayList<>();

        try {
            dir = new File(instance.path);
            if (dir.isDirectory() &&
                    new File(dir.getPath() + "/bins.csv").exists() &&
                    new File(dir.getPath() + "/items.csv").exists() &&
                    new File(dir.getPath() + "/layers.csv").exists() &&
                    new File(dir.getPath() + "/rows.csv").exists() &&
                    new File(dir.getPath() + "/stacks.csv").exists()) {
                Solution sol = new Solution(instance, dir.getPath(), "Current Solution");
                solutions.add(sol);
            }
        } catch (Exception e) {
            System.err.printf("Solution in \"%s\" is invalid.\n", instance.path);
        }

        dir = new File(instance.path);
        // listFiles returns null when the path is not a readable directory, which leaves only the
        // current solution.
        File[] listDir = dir.listFiles();
        if (listDir != null) {
            for (File file : listDir) {
                // A solution that fails to load is reported and skipped without stopping the scan.
                try {
                    if (file.isDirectory() &&
                            new File(file.getPath() + "/bins.csv").exists() &&
                            new File(file.getPath() + "/items.csv").exists() &&
                            new File(file.getPath() + "/layers.csv").exists() &&
                            new File(file.getPath() + "/rows.csv").exists() &&
                            new File(file.getPath() + "/stacks.csv").exists()) {
                        Solution solution = new Solution(instance, file.getPath(), file.getName());
                        solutions.add(solution);
                    }
                } catch (Exception e) {
                    System.err.printf("Solution in \"%s\" is invalid.\n", path);
                }
            }
        }

        // Ordering follows Solution's compareTo, and the first entry becomes the default
        // selection.
        solutions.sort((sol1, sol2) -> sol1.compareTo(sol2));

        return solutions.toArray(new Solution[solutions.size()]);
    }
}
