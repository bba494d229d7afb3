/*
 * Sorts Packables largest volume first, then heaviest, then rotatable before fixed, then wider,
 * then taller. The double fields go through BestFit2D.compareDoubles and the integer ones through
 * plain subtraction.
 */
package garnebex.algorithm.comparators;

import garnebex.algorithm.bins.bestfit.BestFit2D;
import garnebex.model.Packable;

import java.util.Comparator;

public final class VolumeComparator implements Comparator<Packable> {

    public final int compare(Packable A, Packable B) {
        if (BestFit2D.compareDoubles(A.getVolume(), B.getVolume()) != 0)
            return -BestFit2D.compareDoubles(A.getVolume(), B.getVolume());
        if (BestFit2D.compareDoubles(A.getWeight(), B.getWeight()) != 0)
            return -BestFit2D.compareDoubles(A.getWeight(), B.getWeight());
        if (A.canRotate() != B.canRotate()) {
            if (!A.canRotate())
                return 1;  // B first
            else return -1;  // A first
        }
        // Width is the longer of length and width when the item may rotate, so a rotatable 3 by 8
        // item counts as 8 wide.
        int a_width = A.canRotate()
                ? Math.max(A.getLength(), A.getWidth()) : A.getWidth();
        int b_width = B.canRotate()
                ? Math.max(B.getLength(), B.getWidth()) : B.getWidth();

        if (a_width != b_width)
            return -(a_width - b_width);
        return -(A.getHeight() - B.getHeight());
    }
}
