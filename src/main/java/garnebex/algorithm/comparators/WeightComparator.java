/*
 * Sorts Packables heaviest first, then by larger area and larger volume, then rotatable before
 * fixed, then wider, using BestFit2D.compareDoubles for the double fields. Its last key breaks
 * from the area and volume comparators, because here the shorter item comes first.
 */
package garnebex.algorithm.comparators;

import garnebex.algorithm.bins.bestfit.BestFit2D;
import garnebex.model.Packable;

import java.util.Comparator;

public final class WeightComparator implements Comparator<Packable> {

    public final int compare(Packable A, Packable B) {
        int r = -BestFit2D.compareDoubles(A.getWeight(), B.getWeight());
        if (r != 0) return r;
        r = -BestFit2D.compareDoubles(A.getArea(), B.getArea());
        if (r != 0) return r;
        r = -BestFit2D.compareDoubles(A.getVolume(), B.getVolume());
        if (r != 0) return r;
        if (A.canRotate() != B.canRotate()) {
            if (!A.canRotate())
                return 1; // b first
            return -1; // A first
        }
        int a_width = A.canRotate()
                ? Math.max(A.getLength(), A.getWidth()) : A.getWidth();
        int b_width = B.canRotate()
                ? Math.max(B.getLength(), B.getWidth()) : B.getWidth();

        r = -(a_width - b_width);
        if (r != 0) return r;
        // Unlike the earlier keys, this difference is not negated, so an item of height 5 precedes
        // one of height 9.
        r = A.getHeight() - B.getHeight();
        return r;
    }
}
