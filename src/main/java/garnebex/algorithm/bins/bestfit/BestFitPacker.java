/*
 * The skyline best-fit packer of BestFit2D without shaking: each comparator's fill is built once
 * and the best one is kept.
 */
package garnebex.algorithm.bins.bestfit;

import garnebex.algorithm.stacking.StackFactory;
import garnebex.model.Packable;
import garnebex.model.instance.Instance;

import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class BestFitPacker extends BestFit2D {

    public BestFitPacker(Instance instance, Random random, StackFactory stackBuilder, List<Comparator<Packable>> comparators) {
        super(instance, random, stackBuilder, comparators, false);
    }
}
