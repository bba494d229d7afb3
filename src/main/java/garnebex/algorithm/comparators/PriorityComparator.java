package garnebex.algorithm.comparators;

import garnebex.model.Packable;

import java.util.Comparator;

/**
 * Places Packables that report hasPriority ahead of those that don't, and leaves the order inside
 * each of the two groups to the wrapped comparator.
 */
public final class PriorityComparator implements Comparator<Packable> {

    private Comparator<Packable> comparator;

    public PriorityComparator(Comparator<Packable> comparator) {
        this.comparator = comparator;
    }

    public final int compare(Packable A, Packable B) {
        if (A.hasPriority() != B.hasPriority()) {
            if (!A.hasPriority())
                return 1; // b first
            return -1; // A first
        }
        return this.comparator.compare(A, B);
    }
}
