package garnebex.algorithm.comparators;

import garnebex.model.Packable;

import java.util.Comparator;

/**
 * Wraps another comparator and negates its result, so the wrapped ordering runs backwards while
 * ties stay ties, since minus zero is zero.
 */
public final class ReverseComparator implements Comparator<Packable> {
    private Comparator<Packable> comparator;

    public ReverseComparator(Comparator<Packable> comparator) {
        this.comparator = comparator;
    }

    public final int compare(Packable A, Packable B) {
        return -this.comparator.compare(A, B);
    }
}
