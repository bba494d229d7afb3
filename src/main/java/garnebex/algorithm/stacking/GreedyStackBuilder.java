/*
 * Builds one stack bottom-up by repeatedly asking a LayerBuilder for the next layer. Each pass
 * derives a weight window for that layer from the stack's current weight and the instance limits,
 * filters the still-available items that fit the remaining height, weight and footprint, then adds
 * the returned layer. Items placed in a layer are removed from the caller's list, so the shared
 * list shrinks as the stack grows. Stack weight and height must be refreshed with updateData after
 * every added layer because the next pass reads them.
 */
package garnebex.algorithm.stacking;

import garnebex.algorithm.bins.bestfit.BestFit2D;
import garnebex.algorithm.layering.LayerBuilder;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.model.solution.ItemAlloc;
import garnebex.model.solution.Layer;
import garnebex.model.solution.Stack;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Iteratively call the layer greedy heuristic.
 */
public class GreedyStackBuilder implements StackFactory {

    /**
     * Read by buildStack for the weight-above, density and rotation-independent limits of every
     * stack built by this object.
     */
    private Instance instance;
    private LayerBuilder layerGenerator;

    /**
     * Create Heuristic algorithm
     *
     * @param instance       The GARNEBEX instance
     * @param rand           Random object
     * @param generator   The builder algorithm
     */
    public GreedyStackBuilder(Instance instance, Random rand, LayerBuilder generator) {
        this.instance = instance;
        this.layerGenerator = generator;
    }

    /**
     * Execute the algorithm. While the max weight was not reached and there is space on the stack to add an item,
     * The algorithm creates new layers.
     * @param item Reference item defining the material and the base area of an empty stack
     * @param items List of available items
     * @param length Stack length
     * @param width Stack width
     * @param height Stack height
     * @param maxWeight Stack maximum weight
     * @return The created stack.
     */
    @Override
    public final Stack buildStack(final Item item, final List<Item> items, final int length, final int width, final int height, final double maxWeight) {

        // A fresh stack per call; the only state carried across iterations is this stack and the
        // caller's shrinking item list.
        Stack stack = new Stack(instance);

        // The loop also ends when the capacity check fails, when the builder returns an empty
        // layer or when a top layer is added.
        while (!items.isEmpty()) {
            double maxWeightAbove, densityWeight, maxLayerWeight, minLayerWeight;

            if (!item.isMetal()) {
                // Once the stack weighs at least maxWeightAboveItem, the load on the bottom layer
                // caps the next layer: e.g. limit 100, stack 120, bottom layer 50 gives 100 - (120
                // - 50) = 30; below the limit there is no cap.
                maxWeightAbove = (stack.getWeight() >= instance.maxWeightAboveItem) ?
                        instance.maxWeightAboveItem - (stack.getWeight() - stack.get(0).getWeight()) : Double.MAX_VALUE;
                // Density budget: an empty stack uses the reference item's area, otherwise the
                // stack area times maxDensity minus the weight already on it, e.g. area 2, density
                // 40, weight 50 gives 30.
                densityWeight = (stack.size() == 0) ? item.getArea() * instance.maxDensity : stack.getArea() * instance.maxDensity - stack.getWeight();

                // The next layer may weigh no more than the tightest of the remaining stack
                // weight, the weight-above cap and the density budget.
                maxLayerWeight = Math.min(maxWeight - stack.getWeight(), Math.min(maxWeightAbove, densityWeight));
                // On a non-empty stack the lower bound is the weight of the current top layer; on
                // an empty stack it equals the upper bound.
                minLayerWeight = (stack.size() == 0) ? maxLayerWeight : stack.get(stack.size() - 1).getWeight();
            } else {
                // Metal stacks are limited by total stack weight only, without the weight-above
                // and density rules.
                maxLayerWeight = maxWeight - stack.getWeight();
                minLayerWeight = (stack.size() == 0) ? maxLayerWeight : stack.get(stack.size() - 1).getWeight();
            }

            // Check the stack capacity
            if (maxLayerWeight - BestFit2D.PRECISION > 0 && height - stack.getHeight() > 0) {
                List<Item> layerCandidates = new LinkedList<>();

                for (Item candidate : items) {
                    // Candidates must share the reference item's metal flag and fit the remaining
                    // height and the layer weight cap.
                    if (item.isMetal() == candidate.isMetal() && candidate.getHeight() <= (height - stack.getHeight()) && candidate.getWeight() <= maxLayerWeight) {
                        // The footprint must fit as given, or swapped for rotatable items.
                        if (((candidate.getLength() <= length && candidate.getWidth() <= width) ||
                                (candidate.canRotate() && candidate.getWidth() <= length && candidate.getLength() <= width))) {
                            layerCandidates.add(candidate);
                        }
                    }
                }

                // Call the layer builder
                Layer layer = layerGenerator.buildLayer(layerCandidates, stack, length, width, height - stack.getHeight(), Math.min(minLayerWeight, maxLayerWeight), maxLayerWeight, item.isMetal());
                assert layer.getLength() <= length;
                assert layer.getWidth() <= width;
                assert layer.getHeight() <= height - stack.getHeight();
                assert layer.getWeight() <= maxLayerWeight;

                // This mutates the caller's list, so those items are no longer offered to later
                // layers or later stacks.
                for (ItemAlloc itemAlloc : layer.items()) {
                    items.remove(itemAlloc.item);
                }

                // An empty layer leaves the item list unchanged, so continuing would repeat the
                // same pass forever.
                if (layer.size() == 0) {
                    break;
                }

                stack.add(layer);

                // Should be the last layer
                if (layer.isTop()) {
                    break;
                }

                // Update stack data
                stack.updateData(false);
                assert (stack.validate(true));
            } else {
                // Stack full
                break;
            }
        }

        // Also reached through the break paths, so the returned stack's data always reflects its
        // final layers.
        stack.updateData(false);

        return stack;
    }
}
