/*
 * Checks the lower bounds of the sample instance inst1 against a constructed solution.
 */
package garnebex.algorithm.bound;

import garnebex.algorithm.solver.PartialGreedyConstructive;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Problem;
import garnebex.model.solution.Solution;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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

    /**
     * An instance in dir with inst1's parameters but the given weight above an item, one truck
     * type and three items.
     */
    static Instance instance(Path dir, int maxWeightAbove, String truck, String... items) throws IOException {
        Files.createDirectories(dir);
        Files.write(dir.resolve("parameters.txt"), Files.readString(Path.of("data/instancesA/inst1/parameters.txt"))
                .replace("maximum_weigth_above_item_kg=1500", "maximum_weigth_above_item_kg=" + maxWeightAbove).getBytes());
        Files.write(dir.resolve("input_bin.csv"), ("id truck;length;width;height;max weight\n" + truck + "\n").getBytes());
        Files.write(dir.resolve("input_items.csv"), ("header\n" + String.join("\n", items) + "\n").getBytes());
        return new Problem(dir.toString()).get(0);
    }

    @Test
    void boundsWhenAFillTakesEveryItemOrNoCombinationPasses(@TempDir Path tmp) throws Exception {
        // the leftover weight needs every item: at least one truck of 14.4 m3 besides bin 0
        double[] bounds = instance(tmp.resolve("a"), 500, "T0;6000;2400;1000;10000", "I0;800;400;600;1459;WOOD;;P1",
                "I1;600;400;500;2727;WOOD;;P0", "I2;1400;1200;700;1051;PLASTIC;;P2").getLowerBound();
        assertEquals(14.4, bounds[0], 1e-9);
        assertEquals(0, bounds[1], 1e-9);
        // no combination of trucks passes: bin 0 alone takes the 3.888 m3 of items
        bounds = instance(tmp.resolve("b"), 3000, "T0;2400;2400;1500;3500", "I0;2400;1800;300;1513;WOOD;;P3",
                "I1;2400;2000;100;968;WOOD;;P2", "I2;2400;2200;400;587;METAL;;P1").getLowerBound();
        assertEquals(0, bounds[0], 1e-9);
        assertEquals(3.888, bounds[1], 1e-9);
    }
}
