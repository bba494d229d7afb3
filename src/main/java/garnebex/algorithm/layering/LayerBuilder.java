/*
 * Defines how one layer is built from candidate items within size and weight limits and an
 * existing stack.
 */
package garnebex.algorithm.layering;

import garnebex.model.instance.Item;
import garnebex.model.solution.Layer;
import garnebex.model.solution.Stack;

import java.util.List;

public interface LayerBuilder {

    public Layer buildLayer(List<Item> items, Stack stack, int maxLength, int maxWidth, int maxHeight, double maxWeight, double maxItemWeight, boolean relax);

}
