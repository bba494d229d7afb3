/*
 * Sorts Packables largest area first, then heaviest, then rotatable before fixed, then wider
 * footprint, then taller, with the double fields compared through BestFit2D.compareDoubles.
 */
package garnebex.algorithm.comparators;

import garnebex.algorithm.bins.bestfit.BestFit2D;
import garnebex.model.Packable;

import java.util.Comparator;

public final class AreaComparator implements Comparator<Packable> {

    public final int compare(Packable A, Packable B) {
        if (BestFit2D.compareDoubles(A.getArea(), B.getArea()) != 0)
            return -BestFit2D.compareDoubles(A.getArea(), B.getArea());
        if (BestFit2D.compareDoubles(A.getWeight(), B.getWeight()) != 0)
            return -BestFit2D.compareDoubles(A.getWeight(), B.getWeight());
        if (A.canRotate() != B.canRotate()) {
            if (!A.canRotate())
                return 1;  // B first
            else return -1;  // A first
        }
        // A rotatable item counts its longer side as width, so length 4 and width 7 give 7 either
        // way, while a fixed item uses getWidth as it is.
        int a_width = A.canRotate()
                ? Math.max(A.getLength(), A.getWidth()) : A.getWidth();
        int b_width = B.canRotate()
                ? Math.max(B.getLength(), B.getWidth()) : B.getWidth();

        if (a_width != b_width)
            return -(a_width - b_width);
        return -(A.getHeight() - B.getHeight());
    }
}
