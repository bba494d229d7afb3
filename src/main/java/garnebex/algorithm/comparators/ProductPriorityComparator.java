/*
 * Puts items whose product has a smaller getMaxBin0 first, finding the product through
 * instance.items by each Packable's id, so ids must index that array; equal limits go to the
 * wrapped comparator.
 */
package garnebex.algorithm.comparators;

import garnebex.model.Packable;
import garnebex.model.instance.Instance;

import java.util.Comparator;

public final class ProductPriorityComparator implements Comparator<Packable> {
    private Instance instance;
    private Comparator<Packable> comparator;

    public ProductPriorityComparator(Instance instance, Comparator<Packable> comparator) {
        this.instance = instance;
        this.comparator = comparator;
    }

    public final int compare(Packable A, Packable B) {
        int r = this.instance.items[A.getId()].product.getMaxBin0() - this.instance.items[B.getId()].product.getMaxBin0();
        if (r != 0) return r;
        return this.comparator.compare(A, B);
    }
}
