/*
 * One stretch of the free front of a bin across its width, from start to stop, with the length of
 * the bin already filled in front of it. BestFit2D fills the least filled gap first.
 */
package garnebex.algorithm.bins.bestfit;

public class Gap {

    private int start;
    private int stop;
    private int length;

    public Gap(int start, int stop, int length) {
        this.start = start;
        this.stop = stop;
        this.length = length;
    }

    public int getStart() {
        return start;
    }

    public int getStop() {
        return stop;
    }

    public int getLength() {
        return length;
    }

    /**
     * Width of the gap.
     */
    public int getSize() {
        return stop - start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * A negative result puts this gap first: the smaller filled length, then the smaller start.
     */
    public int compareGaps(Gap gap) {
        if (length != gap.length) return Integer.compare(length, gap.length);
        return Integer.compare(start, gap.start);
    }
}
