/*
 * Holds a four-part objective value, compared lexicographically with BestFit2D.compareDoubles: the
 * first index whose values differ decides. A fresh or reset objective has every component at
 * Double.MAX_VALUE.
 */
package garnebex.model.solution;

import garnebex.algorithm.bins.bestfit.BestFit2D;

public class Objective {

    private final double[] values;

    public Objective() {
        values = new double[] {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    }

    /**
     * Values are copied one by one, so the copy never shares its array with the source.
     */
    public Objective(final Objective copiable) {
        values = new double[] {copiable.values[0], copiable.values[1], copiable.values[2], copiable.values[3]};
    }

    public Objective(final Solution copiable) {
        this(copiable.getObj());
    }

    /**
     * For (1, 5, …) against (1, 3, …), index 0 ties and index 1 decides the result.
     */
    public int compareTo(final Objective other) {
        int result;
        for (int i = 0; i < values.length; i++) {
            if ((result = BestFit2D.compareDoubles(values[i], other.values[i])) != 0) {
                return result;
            }
        }
        return 0;
    }

    public int compareTo(final Solution other) {
        return compareTo(other.getObj());
    }

    public double get(final int i) {
        // The range is checked only when assertions are enabled; otherwise an index outside 0 to 3
        // throws from the array.
        assert i >= 0 && i <= 3;
        return values[i];
    }

    public void reset() {
        values[0] = Double.MAX_VALUE;
        values[1] = Double.MAX_VALUE;
        values[2] = Double.MAX_VALUE;
        values[3] = Double.MAX_VALUE;
    }

    public void set(final int i, final double value) {
        values[i] = value;
    }

    public void set(final double v0, final double v1, final double v2, final double v3) {
        values[0] = v0;
        values[1] = v1;
        values[2] = v2;
        values[3] = v3;
    }

    public void set(final double[] values) {
        this.values[0] = values[0];
        this.values[1] = values[1];
        this.values[2] = values[2];
        this.values[3] = values[3];
    }

    @Override
    public String toString() {
        // Prints only the first component.
        return Double.toString(values[0]);
    }
}
