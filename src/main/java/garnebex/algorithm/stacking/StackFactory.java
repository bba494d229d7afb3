/*
 * Contract for building one stack from a reference item and a list of available items.
 */
package garnebex.algorithm.stacking;

import garnebex.model.instance.Item;
import garnebex.model.solution.Stack;

import java.util.List;

public interface StackFactory {
    Stack buildStack(Item item, List<Item> items, int length, int width, int height, double maxWeight);
}
