/*
 * Fills one bin with a skyline best-fit heuristic. The free front of the bin across its width is
 * kept as a linked list of gaps, each with a start, a stop and the length already filled, and a
 * priority queue decides which gap to fill next. For every comparator, the items are sorted and
 * indexed by width for each orientation, and stacks from the stack factory are placed into polled
 * gaps until the queue empties or time runs out. The resulting stack lists are ranked by
 * StackList.compareTo, optional shaking retries reorderings of the best one, and only the winning
 * list is added to the bin.
 */
package garnebex.algorithm.bins.bestfit;

import garnebex.algorithm.bins.BinPacker;
import garnebex.algorithm.comparators.ShakingComparator;
import garnebex.algorithm.stacking.StackFactory;
import garnebex.model.Packable;
import garnebex.model.instance.BinType;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.model.solution.Bin;
import garnebex.model.solution.ItemAlloc;
import garnebex.model.solution.Stack;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.TreeMap;

public class BestFit2D implements BinPacker {

    private Instance instance;
    private Random random;
    private StackFactory stackBuilder;
    private List<Comparator<Packable>> comparators;
    /**
     * When true, each candidate that beats the best so far is improved further by rebuilding it
     * under ShakingComparator orders.
     */
    private boolean shaking;

    /**
     * Both values are in milliseconds; startTime is set once per pack call, so one budget covers
     * all comparators, shaking rounds and builds together.
     */
    private long timeLimit;
    private long startTime;

    private BinType binType;
    /**
     * Receives stacks only at the end of pack and stays empty while lists are being built.
     */
    private Bin bin;

    /**
     * Holds a copy of the input sorted by the current comparator; it is rebuilt on every build and
     * also handed to the stack factory.
     */
    private List<Item> items;
    /**
     * Indexed by item id, so it is sized to the whole instance rather than to the given items; an
     * entry is set for every item that went into a stack.
     */
    private boolean[] itemUsed;
    private WidthIndex widthIndex = new WidthIndex();
    /**
     * Holds the gaps in order across the bin width; the prev and next neighbours are what
     * placeStack merges with.
     */
    private LinkedNodeList<Gap> nodeTree = null;
    /**
     * Holds nodes of nodeTree ordered by Gap.compareGaps; a polled gap comes back only if a
     * placement branch re-adds it.
     */
    private PriorityQueue<LinkedNodeList.Node2<Gap>> queue = null;

    public BestFit2D(Instance instance, Random random, StackFactory stackBuilder, List<Comparator<Packable>> comparators, boolean shaking) {
        this.instance = instance;
        this.random = random;
        this.stackBuilder = stackBuilder;
        this.comparators = comparators;
        this.shaking = shaking;
    }

    @Override
    public final Bin pack(BinType binType, List<Item> items, long timeLimit) {
        // An empty list returns a fresh empty bin before the clock starts, so no comparator is
        // tried.
        if (items.isEmpty()) return new Bin(binType);
        startTime = System.currentTimeMillis();
        this.timeLimit = timeLimit;

        this.binType = binType;
        this.bin = new Bin(binType);

        StackList bestStackList = null;

        for (Comparator<Packable> comparator : comparators) {
            // Picks one random position rule per comparator; shaking rebuilds reuse it, so they
            // differ only in item order.
            PositionRule rule = PositionRule.values()[random.nextInt(PositionRule.values().length)];
            StackList stackList = buildBin(binType, items, comparator, rule);

            // A compareTo result below zero means better, so shaking and replacement happen only
            // for a list that beats the current best.
            if (bestStackList == null || stackList.compareTo(bestStackList) < 0) {
                if (shaking) {
                    // Shaking
                    ShakingComparator shakingComparator = new ShakingComparator(instance, stackList, comparator);
                    while (shakingComparator.applyNextOrder()) {
                        StackList shakStackList;
                        // Any improvement becomes the new base, and a fresh ShakingComparator
                        // restarts its sequence of orders from it; otherwise the loop runs until
                        // applyNextOrder returns false or time is up.
                        if ((shakStackList = buildBin(binType, items, shakingComparator, rule)).compareTo(stackList) < 0) {
                            stackList = shakStackList;
                            shakingComparator = new ShakingComparator(instance, stackList, comparator);
                        }
                        if (System.currentTimeMillis() - startTime >= this.timeLimit) break;
                    }
                }
                bestStackList = stackList;
            }
            if (System.currentTimeMillis() - startTime >= this.timeLimit) break;
        }
        // bestStackList is non-null whenever there is at least one comparator, because the first
        // built list always wins.
        if (bestStackList != null) for (Stack stack : bestStackList) bin.add(stack);
        return bin;
    }

    /**
     * Runs one complete skyline fill from scratch. The first gap spans the whole width at length
     * zero, and each poll either places a stack or reshapes the gaps, until the queue is empty or
     * the time budget is spent.
     */
    private StackList buildBin(BinType binType, List<Item> items, Comparator<Packable> comparator, PositionRule rule) {
        Stack stack;
        StackList list = new StackList();

        this.items = new LinkedList<>(items);
        this.items.sort(comparator);
        // Reset here because buildWidthIndex and placeStack skip items that are already marked.
        itemUsed = new boolean[instance.items.length];

        this.widthIndex = buildWidthIndex();

        this.nodeTree = new LinkedNodeList<>();
        this.queue = new PriorityQueue<>((n1, n2) -> n1.item.compareGaps(n2.item));

        this.nodeTree.add(new Gap(0, binType.width, 0));
        this.queue.add(this.nodeTree.node(0));

        while (!this.queue.isEmpty()) {
            if ((stack = placeStack(list, this.queue.poll(), this.widthIndex, comparator, rule)) != null) {
                // A stack that reaches past the bin length is left out of the list, although its
                // items stay marked as used.
                if (stack.getXE() <= binType.length) list.addStack(stack);
            }
            if (System.currentTimeMillis() - startTime >= this.timeLimit) break;
        }
        return list;
    }

    /**
     * Returns the placed stack, or null when nothing was placed; the polled gap returns to the
     * queue only through the placement branches below.
     */
    private Stack placeStack(StackList list, LinkedNodeList.Node2<Gap> queueNode, WidthIndex widthIndex, Comparator<Packable> comparator, PositionRule rule) {
        ItemAlloc itemAlloc;
        Gap gap = queueNode.item;
        LinkedNodeList<ItemAlloc> itemNodeList = null;
        LinkedNodeList.Node2<ItemAlloc> itemNode = null;

        // Pick the best fitting item among the widths that fit into the gap
        boolean mark;
        NavigableMap<Integer, LinkedNodeList<ItemAlloc>> map;
        // headMap(size, true).descendingMap() walks the widths no wider than the gap, widest
        // first: for gap size 10 and indexed widths 4, 7, 10 and 12, it visits 10, 7 and 4.
        // Removing through the iterator drops the width from the index itself, because these views
        // are backed by it.
        for (Iterator<Map.Entry<Integer, LinkedNodeList<ItemAlloc>>> iterator = (map = widthIndex.headMap(gap.getSize(), true).descendingMap()).entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, LinkedNodeList<ItemAlloc>> entry = iterator.next();
            LinkedNodeList<ItemAlloc> nodeList = entry.getValue();
            LinkedNodeList.Node2<ItemAlloc> node = nodeList.node(0);
            mark = false;
            while (node != null) {
                itemAlloc = node.item;
                // Allocations are unlinked from their width list for good if their item is used
                // (this includes the other orientation of an item already placed), if they are too
                // heavy for the weight left, or if they are too long for the length behind the
                // gap.
                if (itemUsed[itemAlloc.getId()] ||
                        itemAlloc.getWeight() > binType.maxWeight - list.totalWeight ||
                        itemAlloc.getLength() > binType.length - gap.getLength()) {
                    LinkedNodeList.Node2<ItemAlloc> next = node.next;
                    nodeList.unlink(node);
                    node = next;
                } else {
                    mark = true;
                    // Only the first usable allocation of each width is a candidate. It replaces
                    // the current pick if the comparator ranks it first, unless the pick fills the
                    // gap width exactly and it does not; so an exact fit, once held, yields only
                    // to a higher-ranked exact fit.
                    if (itemNode == null || (comparator.compare(itemAlloc, itemNode.item) < 0 &&
                            (itemNode.item.getWidth() != gap.getSize() || itemAlloc.getWidth() == gap.getSize()))) {
                        itemNode = node;
                        itemNodeList = nodeList;
                    }
                    break;
                }
            }
            // A width whose list had no usable allocation left is removed from the index.
            if (!mark) iterator.remove();
        }
        if (itemNode != null) {
            // Build the stack
            itemAlloc = itemNode.item;
            // The chosen allocation is the base of the stack; its footprint, the bin height and
            // the remaining weight limit what the factory may add.
            Stack stack = stackBuilder.buildStack(itemAlloc.item, items,
                    itemAlloc.getLength(),
                    itemAlloc.getWidth(),
                    binType.height,
                    binType.maxWeight - list.totalWeight);

            // The gap was already polled and is not re-queued here, so it drops out of further
            // consideration.
            if (stack.size() == 0) return null;

            // Marks every item of the stack, including items the factory added, so their
            // allocations under other widths are skipped later.
            for (ItemAlloc alloc : stack.items()) itemUsed[alloc.getId()] = true;
            // Place the stack
            stack.setX(gap.getLength());
            // An exact-width stack fills the whole gap, so the rule matters only when some width
            // is left over.
            if (stack.getWidth() == gap.getSize()) stack.setY(gap.getStart());
            else switch (rule) {
                case left:
                    stack.setY(gap.getStart());
                    break;
                case right:
                    stack.setY(gap.getStop() - stack.getWidth());
                    break;
                // Uses the stop end when the preceding gap is deeper than the following one, or
                // when there is no following gap; otherwise uses the start.
                case tallest:
                    Gap prev = queueNode.prev == null ? null : queueNode.prev.item;
                    Gap next = queueNode.next == null ? null : queueNode.next.item;
                    if (prev != null && (next == null || prev.getLength() > next.getLength()))
                        stack.setY(gap.getStop() - stack.getWidth());
                    else stack.setY(gap.getStart());
                    break;
                // Uses the stop end when there is no preceding gap, or when the preceding gap is
                // no deeper than the following one; otherwise uses the start.
                case shortest:
                    prev = queueNode.prev == null ? null : queueNode.prev.item;
                    next = queueNode.next == null ? null : queueNode.next.item;
                    if (prev == null) stack.setY(gap.getStop() - stack.getWidth());
                    else if (next != null && prev.getLength() <= next.getLength())
                        stack.setY(gap.getStop() - stack.getWidth());
                    else stack.setY(gap.getStart());
                    break;
                // Compares each neighbour's depth with the stack length. Example: with stack
                // length 5, prev 8 and next 6, |3| >= |1|, so the stack goes to the stop end.
                case least_diff:
                    prev = queueNode.prev == null ? null : queueNode.prev.item;
                    next = queueNode.next == null ? null : queueNode.next.item;
                    if (prev == null) stack.setY(gap.getStop() - stack.getWidth());
                    else if (next != null && Math.abs(prev.getLength() - stack.getLength()) >= Math.abs(next.getLength() - stack.getLength()))
                        stack.setY(gap.getStop() - stack.getWidth());
                    else stack.setY(gap.getStart());
                    break;
                // Uses the start end when there is no preceding gap; otherwise uses the stop end
                // when there is no following gap or the preceding depth is closer to the stack
                // length.
                case most_diff:
                    prev = queueNode.prev == null ? null : queueNode.prev.item;
                    next = queueNode.next == null ? null : queueNode.next.item;
                    if (prev == null) stack.setY(gap.getStart());
                    else if (next == null || Math.abs(prev.getLength() - stack.getLength()) < Math.abs(next.getLength() - stack.getLength()))
                        stack.setY(gap.getStop() - stack.getWidth());

                    else stack.setY(gap.getStart());
                    break;
            }
            // Records which side was used before the tree changes, because the partial-width
            // branches below depend on it.
            boolean start = stack.getY0() == gap.getStart();
            // Update the tree
            if (stack.getWidth() == gap.getSize()) {
                // If both neighbours end where the stack ends, all three gaps become one gap in
                // prev. The next node must leave both the queue and the tree, while the polled
                // node only needs unlinking because it is already out of the queue.
                if (queueNode.prev != null &&
                        queueNode.next != null &&
                        stack.getXE() == queueNode.prev.item.getLength() &&
                        queueNode.prev.item.getLength() == queueNode.next.item.getLength()) {
                    // Join three gaps (1)
                    queueNode.prev.item.setStop(queueNode.next.item.getStop());
                    queue.remove(queueNode.next);
                    nodeTree.unlink(queueNode.next);
                    nodeTree.unlink(queueNode);
                } else if (queueNode.prev != null &&
                        queueNode.prev.item.getLength() == stack.getXE()) {
                    // Join two gaps (2)
                    queueNode.prev.item.setStop(stack.getYE());
                    nodeTree.unlink(queueNode);
                } else if (queueNode.next != null &&
                        queueNode.next.item.getLength() == stack.getXE()) {
                    // Join two gaps (3)
                    queueNode.next.item.setStart(stack.getY0());
                    nodeTree.unlink(queueNode);
                } else {
                    // No join
                    queueNode.item.setLength(stack.getXE());
                    // Otherwise the gap keeps its width and only moves deeper; it is re-queued
                    // after setLength so the heap orders it by its new value.
                    queue.add(queueNode);
                }
            } else if (start) {
                // The gap shrinks to the part beside the stack and is re-queued only after that
                // change, so the heap sees the new key.
                queueNode.item.setStart(stack.getYE());
                queue.add(queueNode);
                if (queueNode.prev != null && queueNode.prev.item.getLength() == stack.getXE())
                    // Join two gaps (4)
                    queueNode.prev.item.setStop(stack.getYE());
                else {
                    // No join, new gap + 1
                    nodeTree.linkBefore(new Gap(stack.getY0(), stack.getYE(), stack.getXE()), queueNode);
                    // linkBefore made the new gap the prev of the polled node, so this queues the
                    // gap that covers the face of the stack.
                    queue.add(queueNode.prev);
                }
            } else {
                // Because the stack sits at the stop end, the gap keeps its start and now ends
                // where the stack begins.
                queueNode.item.setStop(stack.getY0());
                queue.add(queueNode);
                if (queueNode.next != null && queueNode.next.item.getLength() == stack.getXE())
                    // Join two gaps (5)
                    queueNode.next.item.setStart(stack.getY0());
                else {
                    // No join, new gap + 1
                    nodeTree.linkBefore(new Gap(stack.getY0(), stack.getYE(), stack.getXE()), queueNode.next);
                    // After linkBefore, the new gap sits between the polled node and its former
                    // next, so queueNode.next now refers to the new gap.
                    queue.add(queueNode.next);
                }
            }
            // Only this allocation is unlinked here; the item's other orientation is dropped later
            // by the itemUsed check.
            itemNodeList.unlink(itemNode);
            return stack;
        } else {
            // Merge gap with the shorter neighbour
            if (queueNode.prev != null && queueNode.next != null) {
                // The shallower neighbour absorbs the gap, with prev winning a tie. Example: if
                // prev has length 4 and next has length 9, prev extends to the gap's stop.
                if (queueNode.prev.item.getLength() <= queueNode.next.item.getLength()) {
                    queueNode.prev.item.setStop(gap.getStop());
                    nodeTree.unlink(queueNode);
                } else {
                    queueNode.next.item.setStart(gap.getStart());
                    nodeTree.unlink(queueNode);
                }
            } else if (queueNode.prev != null) {
                queueNode.prev.item.setStop(gap.getStop());
                nodeTree.unlink(queueNode);
            } else if (queueNode.next != null) {
                queueNode.next.item.setStart(gap.getStart());
                nodeTree.unlink(queueNode);
            }
        }
        // Also reached when a lone gap with no neighbours has no fit; that gap simply leaves the
        // queue.
        return null;
    }

    /**
     * Maps each width to its allocations, taken in sorted item order. An orientation is indexed
     * only if it fits the empty bin, and the rotated one is added only for rotatable non-square
     * items, so a square item appears once.
     */
    private WidthIndex buildWidthIndex() {
        int x0 = 0, y0 = 0, x1 = binType.length, y1 = binType.width;

        double maxWeight = binType.maxWeight;

        Item item;

        WidthIndex widthBins = new WidthIndex();

        for (Iterator<Item> iterator = items.iterator(); iterator.hasNext(); ) {
            item = iterator.next();

            // Used items and items heavier than the remaining capacity are left out; because bin
            // is still empty during builds, the bound is the full maxWeight.
            if (itemUsed[item.getId()]) {
            } else if (item.getWeight() > maxWeight - bin.getWeight()) {
            } else {
                int l = item.getLength();
                int w = item.getWidth();
                if (l <= x1 - x0 && w <= y1 - y0) {
                    if (!widthBins.containsKey(w)) widthBins.put(w, new LinkedNodeList<ItemAlloc>());
                    widthBins.get(w).add(new ItemAlloc(item));
                }
                if (item.canRotate() && item.getLength() != item.getWidth()) {
                    l = item.getWidth();
                    w = item.getLength();
                    if (l <= x1 - x0 && w <= y1 - y0) {
                        if (!widthBins.containsKey(w)) widthBins.put(w, new LinkedNodeList<ItemAlloc>());
                        ItemAlloc rot;
                        (rot = new ItemAlloc(item)).rotate();
                        widthBins.get(w).add(rot);
                    }
                }
            }
        }
        return widthBins;
    }

    /**
     * Decides which end of a gap a narrower stack is placed at.
     */
    enum PositionRule {left, right, tallest, shortest, least_diff, most_diff};

    /**
     * Keyed by width so placeStack can look up the range of widths that fit a gap.
     */
    final class WidthIndex extends TreeMap<Integer, LinkedNodeList<ItemAlloc>> {}
    /**
     * Keeps running totals of the stacks it holds; add is routed through addStack so the totals
     * always match the contents.
     */
    final class StackList extends LinkedList<Stack> {
        private int maxEnd = 0;
        private double totalArea = 0;
        private double totalVolume = 0;
        double totalWeight = 0;

        public final boolean addStack(Stack stack) {
            this.maxEnd = Math.max(this.maxEnd, stack.getXE());
            this.totalArea += stack.getArea();
            this.totalVolume += stack.getVolume();
            this.totalWeight += stack.getWeight();
            return super.add(stack);
        }

        /**
         * A negative result means this list is better: more volume first, then more weight, then
         * less area, then a smaller maximum end, each compared within PRECISION. Example: volumes
         * 100 and 90 give -compareDoubles(100, 90) = -1.
         */
        public final int compareTo(StackList stackList) {
            int v;
            if ((v = -compareDoubles(this.totalVolume, stackList.totalVolume)) != 0) return v;
            if ((v = -compareDoubles(this.totalWeight, stackList.totalWeight)) != 0) return v;
            if ((v =  compareDoubles(this.totalArea, stackList.totalArea)) != 0) return v;
            if ((v =  compareDoubles(this.maxEnd, stackList.maxEnd)) != 0) return v;
            return 0;
        }

        @Override
        public final boolean add(Stack stack) {
            return addStack(stack);
        }
    }
    public final static double PRECISION = 1E-05;
    /**
     * Values within PRECISION count as equal: 1.000004 and 1.0 compare as 0, while 1.0001 and 1.0
     * give 1.
     */
    public static int compareDoubles(double value1, double value2) {
        if (value1 < value2 - PRECISION) return -1;
        else if  (value2 < value1 - PRECISION) return 1;
        return 0;
    }
}
