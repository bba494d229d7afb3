/*
 * Packs one bin with BestFit2D (with shaking) and BestFitPacker, and checks that its stacks lie
 * inside the bin, do not overlap and hold each item once.
 */
package garnebex.algorithm.bins.bestfit;

import garnebex.algorithm.comparators.AreaComparator;
import garnebex.algorithm.comparators.VolumeComparator;
import garnebex.algorithm.layering.GreedyLayerBuilder;
import garnebex.algorithm.stacking.GreedyStackBuilder;
import garnebex.algorithm.stacking.StackFactory;
import garnebex.model.Packable;
import garnebex.model.instance.BinType;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Problem;
import garnebex.model.solution.Bin;
import garnebex.model.solution.ItemAlloc;
import garnebex.model.solution.Stack;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * assertPacked checks one packed bin. It must hold at least one stack and no item id twice, its
 * item count must match, each stack must lie within the bin's length, width and height, no two
 * stack footprints may overlap, and the bin's weight must stay within its limit. The test packs
 * inst2 into its second bin type with and without shaking, then a few items into the first type,
 * then nothing at all.
 */
class BestFit2DTest {

    static void assertPacked(Bin bin, BinType type, int items) {
        assertTrue(bin.size() > 0);
        Set<Integer> ids = new HashSet<>();
        // HashSet.add returns false for an id already seen, which fails the check.
        for (ItemAlloc item : bin.items()) assertTrue(ids.add(item.getId()));
        assertEquals(items, ids.size());
        for (int i = 0; i < bin.size(); i++) {
            Stack s = bin.get(i);
            // x0 and xE are checked against the bin length, y0 and yE against its width.
            assertTrue(s.getX0() >= 0 && s.getY0() >= 0 && s.getXE() <= type.length && s.getYE() <= type.width
                    && s.getHeight() <= type.height, s.getX0() + "," + s.getY0());
            for (int j = i + 1; j < bin.size(); j++) {
                Stack t = bin.get(j);
                // The inequalities are strict, so stacks that only touch, one ending at 1200 and
                // the next starting at 1200, do not count as overlapping.
                assertFalse(s.getX0() < t.getXE() && t.getX0() < s.getXE() && s.getY0() < t.getYE() && t.getY0() < s.getYE());
            }
        }
        assertTrue(bin.getWeight() <= type.maxWeight);
    }

    @Test
    void packedStacksLieInsideTheBinWithoutOverlap() throws Exception {
        Instance instance = new Problem("data/instancesA").get("inst2");
        // One seeded Random is shared by the layer builder, the stack builder and both packers, so
        // each result depends on the order of the calls.
        Random random = new Random(2);
        StackFactory stacks = new GreedyStackBuilder(instance, random, new GreedyLayerBuilder(instance, random));
        List<Comparator<Packable>> comparators = Arrays.asList(new AreaComparator(), new VolumeComparator());
        List<garnebex.model.instance.Item> items = Arrays.asList(instance.items);
        BinType small = instance.binTypes[1];

        Bin shaken = new BestFit2D(instance, random, stacks, comparators, true).pack(small, items, 5000);
        assertPacked(shaken, small, shaken.getNItems());
        // Not all of inst2's items fit into the smaller bin, so the shaking packer must leave some
        // out rather than overfill it.
        assertTrue(shaken.getNItems() < items.size());
        Bin packed = new BestFitPacker(instance, random, stacks, comparators).pack(small, items, 5000);
        assertPacked(packed, small, packed.getNItems());

        // Items that all fit into the large bin are all placed.
        List<garnebex.model.instance.Item> few = items.subList(0, 8);
        assertPacked(new BestFitPacker(instance, random, stacks, comparators).pack(instance.binTypes[0], few, 5000),
                instance.binTypes[0], 8);
        // An empty item list gives a bin without stacks.
        assertEquals(0, new BestFitPacker(instance, random, stacks, comparators).pack(small, List.of(), 5000).size());
    }
}
