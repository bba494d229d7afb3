/*
 * Checks the constraint checks of bins, stacks, layers and rows, the CSV round trip of a solution
 * and the order of objectives and solutions, on the sample instance inst1.
 */
package garnebex.model.solution;

import garnebex.algorithm.solver.PartialGreedyConstructive;
import garnebex.model.instance.BinType;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.model.instance.Problem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test builds bins, stacks, layers and rows by hand from the items of one shared instance, so
 * that a single constraint can be broken at a time. It then looks for that constraint's code in
 * the printed output of verbose validation.
 */
class SolutionTest {

    /**
     * This is loaded once for all tests and never replaced. Helpers index its items array by
     * zero-based position, so id 2 is the item the comments call I3.
     */
    static Instance instance;

    @BeforeAll
    static void load() throws Exception {
        instance = new Problem("data/instancesA").get("inst1");
    }

    /**
     * Runs a verbose validation and returns what it printed, or "valid" when it passed.
     */
    static String violations(BooleanSupplier validate) {
        // The original stream is kept so that the finally block can restore it even if validation
        // throws; otherwise later tests would print into a dead buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // Printed text is returned only on failure, so a passing check compares equal to
            // "valid" whatever it printed. Callers search for codes with a trailing space, such as
            // "C3 ", so that a longer code starting with the same digits does not match.
            return validate.getAsBoolean() ? "valid" : printed.toString();
        } finally {
            System.setOut(out);
        }
    }

    /**
     * A stack of the given items (by id), one per layer, at x, y.
     */
    static Stack stack(int x, int y, int... ids) {
        // The first id seeds the stack's first layer, and each further id becomes a separate Layer
        // holding that single item.
        Stack stack = new Stack(new ItemAlloc(instance.items[ids[0]]));
        for (int i = 1; i < ids.length; i++) stack.add(new Layer(new ItemAlloc(instance.items[ids[i]])));
        stack.updateData(true);
        // The stack is positioned only after its layers are in and its data is refreshed, with z
        // always 0.
        stack.setPos(x, y, 0);
        return stack;
    }

    static Bin bin(BinType type, Stack... stacks) {
        Bin bin = new Bin(type);
        // Id 1 keeps these bins out of the product limit that the next test triggers by setting id
        // 0 explicitly.
        bin.id = 1;
        for (Stack stack : stacks) bin.add(stack);
        return bin;
    }

    @Test
    void binChecksWeightOverlapAndBoundaries() {
        // The cases below show what each number bounds. Lowering the last number to 800 gives C2,
        // and lowering the height to 1000 gives C9. Stacks reaching past x 3000 or y 2000 give C4.
        BinType type = new BinType(9, instance, "B", 3000, 2000, 1500, 2000);
        assertEquals("valid", violations(() -> bin(type, stack(0, 0, 9, 2), stack(1000, 0, 15)).validate(true)));
        // Moving the second stack from (1000, 0) to (900, 500) makes the two footprints overlap,
        // which is reported as C3.
        assertTrue(violations(() -> bin(type, stack(0, 0, 9, 2), stack(900, 500, 15)).validate(true)).contains("C3 "));
        // the pair of the first and second stacks is swapped by X, which must not change the first for the third
        assertTrue(violations(() -> bin(type, stack(1500, 0, 15), stack(0, 1000, 2), stack(2000, 0, 9)).validate(true)).contains("C3 "));
        assertTrue(violations(() -> bin(type, stack(0, 0, 9, 2), stack(2500, 0, 15)).validate(true)).contains("C4 "));
        assertTrue(violations(() -> bin(type, stack(0, 0, 9, 2), stack(0, 1500, 15)).validate(true)).contains("C4 "));
        BinType light = new BinType(9, instance, "B", 3000, 2000, 1500, 800);
        assertTrue(violations(() -> bin(light, stack(0, 0, 9, 2), stack(1000, 0, 15)).validate(true)).contains("C2 "));
        BinType low = new BinType(9, instance, "B", 3000, 2000, 1000, 2000);
        assertTrue(violations(() -> bin(low, stack(0, 0, 9, 2)).validate(true)).contains("C9 "));
    }

    @Test
    void binZeroChecksProductLimits() {
        // A length of 6000 fits three stacks side by side at x 0, 1000 and 2000. The weight limit
        // of 5000 is generous, so only the product count can fail.
        BinType type = new BinType(9, instance, "B", 6000, 2000, 1500, 5000);
        // products P1 holds items 1, 8, 11, 14, 15: five items, so bin 0 may hold two of them
        Bin two = bin(type, stack(0, 0, 14), stack(1000, 0, 15));
        // The id is set after bin() has set it to 1.
        two.id = 0;
        assertEquals("valid", violations(() -> two.validate(true)));
        Bin three = bin(type, stack(0, 0, 14), stack(1000, 0, 15), stack(2000, 0, 11));
        three.id = 0;
        assertTrue(violations(() -> three.validate(true)).contains("C6 "));
    }

    @Test
    void stackChecksMaterialsAndDensity() {
        assertEquals("valid", violations(() -> stack(0, 0, 9, 2).validate(true)));
        assertTrue(violations(() -> stack(0, 0, 6, 11).validate(true)).contains("C12 "));
        assertTrue(violations(() -> stack(0, 0, 4, 15).validate(true)).contains("C13 "));
        Stack unsorted = stack(0, 0, 9, 2);
        // This moves the top flag from the second layer to the first, which validation reports as
        // C27.
        unsorted.get(1).top = false;
        unsorted.get(0).top = true;
        assertTrue(violations(() -> unsorted.validate(true)).contains("C27 "));
        Stack wide = stack(0, 0, 2);
        // A second row is added to the only layer after the stack was built, so the layer's
        // footprint grows past what the stack was made with.
        wide.get(0).add(new Row(new ItemAlloc(instance.items[14])));
        assertTrue(violations(() -> wide.validate(true)).contains("C11 "));
    }

    @Test
    void totalsFollowRemovedClearedAndRotatedContents() {
        Stack pile = stack(0, 0, 11, 2);
        pile.remove(pile.get(1));
        // Removing the layer of item 2 (1000 x 1000) leaves item 11's 1200 x 1200 footprint. The
        // totals must therefore be recomputed on remove, not kept as a running maximum.
        assertEquals(1200, pile.getLength());
        assertEquals(1200, pile.getWidth());
        pile.clear();
        assertEquals(0, pile.getWeight());
        // heights 600, 500, 600: without the first row the tallest is still 600
        Layer rows = layer(2, 15, 14);
        rows.remove(rows.get(0));
        assertEquals(600, rows.getHeight());
        rows.clear();
        assertEquals(0, rows.nItems);
        assertEquals(0, rows.getWidth());
        assertEquals(0, rows.getWeight());
        // I1 may not rotate, nor may a layer or stack that holds it
        assertFalse(layer(0).rotate());
        assertFalse(new Stack(new ItemAlloc(instance.items[0])).rotate());
        // a turned row runs across: removing an 800 x 600 item leaves the other's 600 x 800
        Row turned = row(allocs(5, 12));
        assertTrue(turned.rotate());
        turned.remove(turned.get(1));
        assertEquals(600, turned.getLength());
        assertEquals(800, turned.getWidth());
    }

    static ItemAlloc[] allocs(int... ids) {
        return Arrays.stream(ids).mapToObj(id -> new ItemAlloc(instance.items[id])).toArray(ItemAlloc[]::new);
    }

    /**
     * An item like I3 (1000 x 1000 x 600, wood) with other sides.
     */
    static ItemAlloc sized(int length, int width) {
        Item i = instance.items[2];
        // Every field except length and width is copied from item 2, so the width-ratio checks C17
        // and C23 see only the changed footprint.
        return new ItemAlloc(new Item(i.id, instance, i.code, length, width, i.height, i.weight, i.material, i.orientation, i.product));
    }

    /**
     * A layer of one-item rows side by side along y.
     */
    static Layer layer(int... ids) {
        return layer(allocs(ids));
    }

    static Layer layer(ItemAlloc... items) {
        Layer layer = new Layer(instance);
        int y = 0;
        for (ItemAlloc item : items) {
            Row row = new Row(item);
            // Each row starts where the earlier rows end along y. For items 2 and 14, the second
            // row starts at y 1000, so the rows touch with no gap.
            row.setPos(0, y, 0);
            y += row.getWidth();
            layer.add(row);
        }
        return layer;
    }

    @Test
    void layerChecksRowsHeightsAndMetal() {
        assertEquals("valid", violations(() -> layer(2, 14).validate(true)));
        assertTrue(violations(() -> layer(2, 14, 2).validate(true)).contains("C16 "));
        assertTrue(violations(() -> layer(2, 4).validate(true)).contains("C18 "));
        assertTrue(violations(() -> layer(3, 6).validate(true)).contains("C28 "));
        // A 950-long row beside a 1000-long one passes, while an 800-long one fails with C17.
        assertEquals("valid", violations(() -> layer(sized(1000, 1000), sized(950, 1000)).validate(true)));
        assertTrue(violations(() -> layer(sized(1000, 1000), sized(800, 1000)).validate(true)).contains("C17 "));
        Layer gap = layer(2, 14);
        // Moving the second row from y 1000 to 1100 opens a 100 gap, which is reported as C15.
        gap.get(1).setPos(0, 1100, 0);
        assertTrue(violations(() -> gap.validate(true)).contains("C15 "));
    }

    /**
     * A row of the items placed one after the other along x.
     */
    static Row row(ItemAlloc... items) {
        Row row = new Row(instance);
        for (ItemAlloc item : items) {
            // Each item starts at the row's current length. With sized(1000, 1000) the second item
            // starts at x 1000, so items abut.
            item.setX(row.getLength());
            row.addLengthWise(item);
        }
        return row;
    }

    @Test
    void rowChecksContiguityItemCountAndWidths() {
        Row row = row(allocs(2, 14, 9, 15));
        assertTrue(violations(() -> row.validate(true)).contains("C22 "));
        assertEquals("valid", violations(() -> row(sized(1000, 1000), sized(1000, 950)).validate(true)));
        assertTrue(violations(() -> row(sized(1000, 1000), sized(1000, 800)).validate(true)).contains("C23 "));
        Row pair = row(allocs(2, 14));
        assertEquals("valid", violations(() -> pair.validate(true)));
        // The second item now starts 200 after the 1000-long first one ends. C21 is checked once
        // the row sits in a stack inside a bin.
        pair.get(1).setX(1200);
        bin(new BinType(9, instance, "B", 3000, 2000, 1500, 2000), new Stack(pair));
        assertTrue(violations(() -> pair.validate(true)).contains("C21 "));
        ItemAlloc fixed = new ItemAlloc(instance.items[0]);
        // I1 has a fixed orientation, so calling rotate on its allocation must leave it still
        // valid.
        fixed.rotate();
        assertEquals("valid", violations(() -> fixed.validate(true)));
    }

    @Test
    void writtenSolutionReadsBackTheSame(@TempDir Path dir) {
        // A fixed seed makes the greedy result the same on every run.
        Solution solution = new PartialGreedyConstructive(instance, new Random(2)).solve(null);
        solution.write(dir.toString());
        Solution read = new Solution(instance, dir.toString(), "read");
        assertTrue(read.isComplete());
        assertTrue(read.isValid());
        assertEquals(0, read.compareTo(solution));
        assertEquals(solution.bins.size(), read.bins.size());
        for (int id = 0; id < instance.items.length; id++) {
            ItemAlloc a = solution.items[id], b = read.items[id];
            // Both corners are compared, so a read-back that kept the origin but lost a side would
            // fail.
            assertArrayEquals(new int[]{a.getX0(), a.getY0(), a.getZ0(), a.getXE(), a.getYE(), a.getZE()},
                    new int[]{b.getX0(), b.getY0(), b.getZ0(), b.getXE(), b.getYE(), b.getZE()});
            assertEquals(a.getBin().id, b.getBin().id);
        }
        solution.write(dir.resolve("missing/copy").toString());
        // Writing into a folder that does not exist leaves nothing behind, not even the parent
        // folder.
        assertFalse(Files.exists(dir.resolve("missing")));
        // reading a folder without the files prints what could not be opened
        assertTrue(violations(() -> new Solution(instance, dir.resolve("missing").toString()) == null).contains("bins.csv"));
    }

    @Test
    void objectivesAndSolutionsOrder() {
        Objective a = new Objective(), b = new Objective();
        // The pair is decided by the second value, 3 against 5, although a is larger in the last
        // two values, so earlier values outrank later ones.
        a.set(1, 3, 5, 7);
        b.set(1, 5, 0, 0);
        assertTrue(a.compareTo(b) < 0);
        assertTrue(b.compareTo(a) > 0);
        // Differences of 1e-6 in the first and last values count as equal.
        b.set(1 + 1e-6, 3, 5, 7 - 1e-6);
        assertEquals(0, a.compareTo(b));
        // A freshly made Objective compares after a.
        assertTrue(a.compareTo(new Objective()) < 0);

        Solution valid = new PartialGreedyConstructive(instance, new Random(2)).solve(null);
        Solution invalid = new Solution(instance);
        assertFalse(invalid.validate());
        // Even with an all-zero objective, the invalid solution sorts after the valid one, so
        // validity outranks the objective values.
        invalid.getObj().set(0, 0, 0, 0);
        assertTrue(invalid.compareTo(valid) > 0);
        assertTrue(valid.compareTo(invalid) < 0);
        // The problem rejects the invalid solution and keeps its recorded best. That best compares
        // equal to valid but is a different object.
        assertFalse(instance.problem.updateSolution(invalid, ""));
        assertEquals(0, instance.getBestSolution().compareTo(valid));
        assertNotSame(valid, instance.getBestSolution());

        // an item removed before its bin counts once
        Bin last = valid.bins.get(valid.bins.size() - 1);
        // The expected count is taken before anything is removed. Removing one item and then its
        // whole bin must subtract that item only once.
        int left = instance.items.length - last.getNItems();
        valid.remove(last.items().iterator().next());
        valid.remove(last);
        assertEquals(left, valid.getnItems());
    }
}
