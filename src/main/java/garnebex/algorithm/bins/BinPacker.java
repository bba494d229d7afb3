/*
 * Defines the contract for filling one bin of a given type from a list of candidate items within a
 * millisecond time limit, and returning the filled bin.
 */
package garnebex.algorithm.bins;

import garnebex.model.instance.BinType;
import garnebex.model.instance.Item;
import garnebex.model.solution.Bin;

import java.util.List;

public interface BinPacker {

    /**
     * Packs the given items into a single bin of the given type.
     *
     * @param binType type of the bin to fill
     * @param items items to place into the bin
     * @param timeLimit time limit in milliseconds
     * @return the filled bin
     */
    Bin pack(BinType binType, List<Item> items, long timeLimit);
}
