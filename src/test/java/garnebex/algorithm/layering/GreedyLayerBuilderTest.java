/*
 * Checks the row search of the greedy layer builder on a 2400 x 1200 layer that may weigh 400 kg,
 * or up to 1600 kg when it fills the footprint: no single item of 600 kg or more fills it, so only
 * layers of several items can be built.
 */
package garnebex.algorithm.layering;

import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.model.instance.Material;
import garnebex.model.instance.Orientation;
import garnebex.model.instance.Problem;
import garnebex.model.solution.Layer;
import garnebex.model.solution.Stack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class GreedyLayerBuilderTest {

    static Instance instance;

    @BeforeAll
    static void load() throws Exception {
        instance = new Problem("data/instancesA").get("inst1");
    }

    /**
     * The layer built from items given as length, width and weight, one after the other.
     */
    static Layer build(int... items) {
        List<Item> list = new ArrayList<>();
        for (int i = 0; i < items.length; i += 3)
            list.add(new Item(i / 3, instance, "I" + i / 3, items[i], items[i + 1], 400, items[i + 2],
                    Material.WOOD, Orientation.LENGTHWISE, instance.products[0]));
        return assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new GreedyLayerBuilder(instance, new Random(2))
                .buildLayer(list, new Stack(instance), 2400, 1200, 2000, 400, 1600, false));
    }

    @Test
    void rowsOfSeveralItemsFillTheLayer() {
        Layer row = build(1200, 1200, 600, 1200, 1200, 600);
        assertEquals(1, row.size());
        assertEquals(2, row.nItems);
        assertEquals(2400, row.getLength());
        // a row within the length tolerance completes the layer
        Layer shorter = build(1100, 1100, 600, 1100, 1100, 600);
        assertEquals(2, shorter.nItems);
        assertEquals(2200, shorter.getLength());
        // rows of different widths side by side, the wider one first
        Layer rows = build(2400, 700, 600, 2400, 500, 600);
        assertEquals(2, rows.size());
        assertEquals(1200, rows.getWidth());
        // both rows weigh 2000 kg together: each try is dropped, and the search ends
        assertEquals(0, build(2400, 600, 600, 1200, 600, 600, 1200, 600, 800).size());
    }
}
