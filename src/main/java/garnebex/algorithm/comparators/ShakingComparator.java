/*
 * Orders Packables by where their stack lands in a re-sorted list of Stacks, stepping through four
 * coordinate orderings one call at a time, with an optional comparator breaking ties.
 * applyNextOrder must run before compare, because it builds the rank table that compare reads.
 */
package garnebex.algorithm.comparators;

import garnebex.model.Packable;
import garnebex.model.instance.Instance;
import garnebex.model.solution.Stack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ShakingComparator implements Comparator<Packable> {
    enum ShakeOrder {
        ye_xe, xe_ye, y0_x0, x0_y0
    }

    private Instance instance;
    private List<Stack> stacks;
    private int[] rank;
    private int shakeOrderIndex = 0;
    //Tie breaker
    private Comparator<Packable> comparator = null;

    public ShakingComparator(Instance instance, List<Stack> stacks, Comparator<Packable> comparator) {
        this.instance = instance;
        // The stacks are copied into a new list so that the sorting done here leaves the caller's
        // list in its own order.
        this.stacks = new ArrayList<>(stacks);
        this.comparator = comparator;
    }
    
    /**
     * Each call sorts the stacks by the next ShakeOrder in declaration order, descending on the
     * named coordinates, and rebuilds rank. Once all four orders are used it returns false and
     * keeps the last rank table.
     */
    public final boolean applyNextOrder() {
        ShakeOrder[] shakeOrders = ShakeOrder.values();
        if (this.shakeOrderIndex == shakeOrders.length)
            return false;

        ShakeOrder shakeOrder = shakeOrders[this.shakeOrderIndex++];
        switch (shakeOrder) {
            case ye_xe:
                this.stacks.sort((Stack A, Stack B) -> {
                    int aRank = -(A.getYE() - B.getYE());
                    if (aRank != 0) return aRank;
                    return -(A.getXE() - B.getXE());
                });
                break;
            case xe_ye:
                this.stacks.sort((Stack A, Stack B) -> {
                    int aRank = -(A.getXE() - B.getXE());
                    if (aRank != 0) return aRank;
                    return -(A.getYE() - B.getYE());
                });
                break;
            case y0_x0:
                this.stacks.sort((Stack A, Stack B) -> {
                    int aRank = -(A.getY0() - B.getY0());
                    if (aRank != 0) return aRank;
                    return -(A.getX0() - B.getX0());
                });
                break;
            case x0_y0:
                this.stacks.sort((Stack A, Stack B) -> {
                    int aRank = -(A.getX0() - B.getX0());
                    if (aRank != 0) return aRank;
                    return -(A.getY0() - B.getY0());
                });
                break;
        }

        // The first stack after sorting gets rank items.length, the next one less, and so on; e.g.
        // with 10 items and three stacks the ranks are 10, 9 and 8. Only the id at
        // st.get(0).get(0).get(0) is ranked, any exception there skips that stack, and every other
        // item keeps rank 0.
        this.rank = new int[this.instance.items.length];
        int idx = this.instance.items.length;

        for (Stack st : this.stacks) {
            try {
                this.rank[st.get(0).get(0).get(0).getId()] = idx--;
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    public final int compare(Packable A, Packable B) {
        // A higher rank sorts first, so items from stacks early in the sorted order lead; equal
        // ranks, including all unranked items at 0, go to the tie breaker when one is set.
        int r = -(this.rank[A.getId()] - this.rank[B.getId()]);
        if (this.comparator != null && r == 0) return this.comparator.compare(A, B);
        return r;
    }
}
