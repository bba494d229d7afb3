/*
 * Gives a random but fixed order, so repeated comparisons agree: each item id gets a key drawn
 * once from 0 up to 100 times the item count, and higher keys come first. With 10 items the keys
 * fall in 0..999, and equal keys compare as equal.
 */
package garnebex.algorithm.comparators;

import garnebex.model.Packable;
import garnebex.model.instance.Instance;

import java.util.Comparator;
import java.util.Random;

public final class RandomComparator implements Comparator<Packable> {
    private int[] keys;

    public RandomComparator(Instance instance, Random ran) {
        this.keys = new int[instance.items.length];
        for (int i = 0; i < this.keys.length; i++)
            this.keys[i] = ran.nextInt(instance.items.length * 100);
    }

    public final int compare(Packable A, Packable B) {
        return -(this.keys[A.getId()] - this.keys[B.getId()]);
    }
}
