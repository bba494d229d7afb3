/*
 * Computes, and caches after the first call, a four-slot bound array for a bin-loading instance
 * from the instance's volume, weight and area totals. computeBounds first sums per-product minimal
 * totals and instance-wide totals, where area counts only items heavier than maxWeightAboveItem
 * that are not metal. It then enumerates every combination of bin counts per bin type, and uses
 * the single-mode bin bounds to take out one bin. It keeps the combination whose remaining bins
 * have the least volume while the leftover still fits the removed bin. The greedy helpers turn a
 * needed weight or area into a volume, area or weight by filling with items in ratio order and
 * taking a fraction of the last item.
 */
package garnebex.algorithm.bound;

import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.model.instance.Product;
import garnebex.model.solution.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class LowerBound {

    /**
     * Instance whose bounds boundsForInstance computes; computeBounds reads the instance through
     * its Solution argument instead.
     */
    private final Instance instance;

    /**
     * Wraps the stored instance in a new Solution; once bounds is cached, this returns that cached
     * array without computing again.
     */
    public double[] boundsForInstance(){
        return computeBounds(new Solution(instance));
    }

    /**
     * Cache of the last result; null until computeBounds finishes once, after which the same array
     * object is handed to every caller.
     */
    private double[] bounds = null;

    public LowerBound(Instance instance) {
        this.instance = instance;
    }

    /**
     * The cache ignores the argument, so after the first call every Solution gets the same array.
     */
    public double[] computeBounds(Solution solution){
        if(bounds != null)
            return bounds;

        // Only slots 0 and 1 are filled with bounds; slots 2 and 3 are always 0.
        double[] l = new double[4];
        // Volume lower bound calculation
        double volumeSum = 0;

        // Per-product least weight and area of the excess items; the chosen combination's
        // remaining bins must cover these and volumeSum.
        double weightSum_LBNS = 0;
        double areaSum_LBNS = 0;

        for(Product product : solution.instance.products){
            int productCount = product.size();
            // Items beyond getMaxBin0; e.g. 5 items with getMaxBin0 of 3 give 2, so the 2 smallest
            // volumes are summed, while a count of zero or less adds nothing.
            int excessItems = (productCount) - product.getMaxBin0();

            double volume_NS = 0;
            ArrayList<Item> itemList_NS = new ArrayList();
            for(Item item: product){itemList_NS.add(item);}
            // Casting signum of the difference gives -1, 0 or 1, so the list is ascending by
            // volume and the excess sum is the least possible.
            Collections.sort(itemList_NS, (o1, o2) -> (int) Math.signum(o1.volume - o2.volume));
            for(int i = 0; i < excessItems; i++){
                volume_NS += itemList_NS.get(i).volume;
            }
            volumeSum += volume_NS;

            // Weight and Area Lower  Bounds
            weightSum_LBNS += lightestWeightSum(product, excessItems);
            areaSum_LBNS += nonMetalHeavyAreaSum(solution, product, excessItems);
        }

        double instanceVolumeSum = 0.0;
        double instanceWeightSum = 0.0;
        double instanceAreaSum = 0.0;

        // Whole-instance totals; area counts only heavy non-metal items, matching the filter used
        // in the area helpers.
        for(Item item : solution.instance.items){
            instanceVolumeSum += item.volume;
            instanceWeightSum += item.weight;
            if(item.getWeight() > solution.instance.maxWeightAboveItem && !item.isMetal())
                instanceAreaSum += item.getArea();
        }

        // Per type, the bins that type alone needs to cover volume, weight or area, plus 2; e.g.
        // volume 250 over bins of 100 gives 3, weight 900 over 400 gives 3, area 0 gives 0, so the
        // count is 5 and k runs 1 to 4.
        int[] maxBinCounts = new int[solution.instance.binTypes.length];
        for(int j = 0; j < solution.instance.binTypes.length; j++){
            maxBinCounts[j] = Math.max(Math.max(ceilDivide(instanceVolumeSum, solution.instance.binTypes[j].volume),
                    ceilDivide(instanceWeightSum, solution.instance.binTypes[j].maxWeight)),
                    ceilDivide(instanceAreaSum, solution.instance.binTypes[j].area)) + 2;
        }

        // Enumerate every combination of bin counts per bin type
        int[] b = new int[solution.instance.binTypes.length];
        // Starts from the all-zero combination; its zero capacity fails the volume filter whenever
        // any item has volume.
        ArrayList<int[]> binCombinations = new ArrayList<>();
        binCombinations.add(b);
        for(int i = 0; i < solution.instance.binTypes.length; i++){
            // Size is read before the inner loop so arrays added for type i are not extended again
            // for the same type; with counts 3 and 2 the list grows from 1 to 3 to 6 arrays.
            int binCombSize = binCombinations.size();
            for(int j = 0; j < binCombSize; j++) {
                for (int k = 1; k < maxBinCounts[i]; k++) {
                    int[] temp = binCombinations.get(j).clone();
                    temp[i] = k;
                    binCombinations.add(temp);
                }
            }
        }
        // Strict comparison against this infinity means a combination whose single-mode bound is
        // infinite is never chosen. When no combination passes, the all-zero one stays chosen: no
        // bins remain and the removed bin takes everything.
        double minimumBinLB = Double.POSITIVE_INFINITY;
        int[] minimumBins = new int[solution.instance.binTypes.length];
        for(int[] b_temp : binCombinations){
            // The full capacity of the combination must cover each instance total; otherwise no
            // bin can be removed from it.
            double binVolumeBound_LBNS = binVolumeBound(solution, instanceVolumeSum, b_temp, false);
            if(binVolumeBound_LBNS < instanceVolumeSum) continue;

            double binWeightBound_LBNS = binWeightBound(solution, instanceVolumeSum, b_temp, false);
            if(binWeightBound_LBNS < instanceWeightSum) continue;

            double binAreaBound_LBNS = binAreaBound(solution, instanceVolumeSum, b_temp, false);
            if(binAreaBound_LBNS < instanceAreaSum) continue;

            // Single mode removes one bin and returns the capacities of the bins that remain;
            // weight and area come from the same removed bin as volume.
            double binVolumeBound_NS = binVolumeBound(solution, instanceVolumeSum, b_temp, true);//single bin volume
            double binWeightBound_NS = binWeightBound(solution, instanceVolumeSum, b_temp, true);
            double binAreaBound_NS = binAreaBound(solution, instanceVolumeSum, b_temp, true);

            // Cap the weight of the remaining bins by the weight needed to fill their area
            double weightLimitByArea = weightLowerBoundByArea(solution, binAreaBound_NS);
            // Caps remaining weight at the weight the greedy by-area helper needs to fill the
            // remaining area.
            if(binWeightBound_NS > weightLimitByArea) binWeightBound_NS = weightLimitByArea;

            // Volume, weight and area left over for the removed bin
            double maxMagicBinVolume = instanceVolumeSum > binVolumeBound_NS ? instanceVolumeSum - binVolumeBound_NS : 0;
            double maxMagicBinWeight = instanceWeightSum > binWeightBound_NS ? instanceWeightSum - binWeightBound_NS : 0;
            double maxMagicBinArea = instanceAreaSum > binAreaBound_NS ? instanceAreaSum - binAreaBound_NS : 0;

            // Leftover area is raised to the least area the leftover weight must occupy, and
            // leftover weight to what the leftover area needs.
            double maxMagicBinArea_LBNS = Math.max(maxMagicBinArea, areaLowerBoundByWeight(solution, maxMagicBinWeight));
            double maxMagicBinWeight_LBNS = Math.max(maxMagicBinWeight, weightLowerBoundByFreeArea(solution, maxMagicBinArea));

            // Turns leftover weight and area into the least volume that carries them; each is 0
            // when the remaining bins already cover that total.
            double maxMagicBinWeightVolume = instanceWeightSum > binWeightBound_NS ? volumeLowerBoundByWeight(solution, maxMagicBinWeight_LBNS) : 0;
            double maxMagicBinAreaVolume = instanceAreaSum > binAreaBound_NS ? volumeLowerBoundByArea(solution, maxMagicBinArea_LBNS) : 0;
            double maxMagicVolume = Math.max(Math.max(maxMagicBinVolume, maxMagicBinWeightVolume), maxMagicBinAreaVolume);

            // The removed bin must be able to hold what is left over
            if(!(maxMagicVolume > binVolumeBound(solution, instanceVolumeSum, b_temp, false) - binVolumeBound_NS)
                    && !(maxMagicBinArea_LBNS > binAreaBound(solution, instanceVolumeSum, b_temp, false) - binAreaBound_NS)
                    && !(maxMagicBinWeight_LBNS > binWeightBound(solution, instanceVolumeSum, b_temp, false) - binWeightBound_NS)
                    && (binVolumeBound_NS < minimumBinLB && binVolumeBound_NS >= volumeSum
                    && binWeightBound_NS >= weightSum_LBNS && binAreaBound_NS >= areaSum_LBNS)) {
                // Same value as binVolumeBound_NS for this combination.
                minimumBinLB = binVolumeBound(solution, instanceVolumeSum, b_temp, true);
                minimumBins = b_temp;
            }
        }

        // Recomputes the leftover chain for the chosen combination only, so the loop above need
        // not store it.
        double binVolumeBound_NS = binVolumeBound(solution, instanceVolumeSum, minimumBins, true);
        double binWeightBound_NS = binWeightBound(solution, instanceVolumeSum, minimumBins, true);
        double binAreaBound_NS = binAreaBound(solution, instanceVolumeSum, minimumBins, true);

        double maxMagicBinVolume = instanceVolumeSum > binVolumeBound_NS ? instanceVolumeSum - binVolumeBound_NS : 0;
        double maxMagicBinWeight = instanceWeightSum > binWeightBound_NS ? instanceWeightSum - binWeightBound_NS : 0;
        double maxMagicBinArea = instanceAreaSum > binAreaBound_NS ? instanceAreaSum - binAreaBound_NS : 0;

        double maxMagicBinArea_LBNS = Math.max(maxMagicBinArea, areaLowerBoundByWeight(solution, maxMagicBinWeight));
        double maxMagicBinWeight_LBNS = Math.max(maxMagicBinWeight, weightLowerBoundByFreeArea(solution, maxMagicBinArea));

        double maxMagicBinWeightVolume = instanceWeightSum > binWeightBound_NS ? volumeLowerBoundByWeight(solution, maxMagicBinWeight_LBNS) : 0;
        double maxMagicBinAreaVolume = instanceAreaSum > binAreaBound_NS ? volumeLowerBoundByArea(solution, maxMagicBinArea_LBNS) : 0;

        double lowerBound = Math.max(Math.max(maxMagicBinVolume, maxMagicBinWeightVolume), maxMagicBinAreaVolume);

        // Slot 0 is the volume of the remaining bins, slot 1 the largest volume estimate for what
        // the removed bin must take.
        l[0] = binVolumeBound_NS;
        l[1] = lowerBound;
        l[2] = 0;
        l[3] = 0;

        return bounds = l;
    }

    /**
     * Greedy fill by ascending area per weight: adds items until the next would reach needArea,
     * then a fraction of it; each item counts its weight plus 750.
     */
    private static double weightLowerBoundByArea(Solution solution, double needArea) {
        ArrayList<Item> itemList = new ArrayList(Arrays.asList(solution.instance.items));
        Collections.sort(itemList, (o1, o2) ->  (int) Math.signum(o1.getArea()/o1.getWeight() - o2.getArea()/o2.getWeight()));

        double sumTempArea = 0;
        double sumTempWeight = 0;

        int i = 0;
        while(i < itemList.size() && sumTempArea + itemList.get(i).getArea() < needArea){
            sumTempArea += itemList.get(i).getArea();
            sumTempWeight += itemList.get(i).getWeight() + 750;
            i++;
        }
        // The fraction is the share of the item's area still needed; e.g. 2 of an area of 4 adds
        // half of its weight plus 750.
        if(i < itemList.size() && sumTempArea < needArea && sumTempArea + itemList.get(i).getArea() >= needArea){
            sumTempWeight += (itemList.get(i).getWeight() + 750) * ((needArea - sumTempArea)/itemList.get(i).getArea());
        }
        return sumTempWeight;
    }
    /**
     * Orders items by descending counted area per volume, where light or metal items count 0, but
     * accumulates each item's full getArea.
     */
    private static double volumeLowerBoundByArea(Solution solution, double needArea){
        ArrayList<Item> itemList = new ArrayList(Arrays.asList(solution.instance.items));
        Collections.sort(itemList, (o1, o2) ->  (int) Math.signum((o2.getWeight() > solution.instance.maxWeightAboveItem && !o2.isMetal() ? o2.area : 0)/o2.getVolume() - (o1.getWeight() > solution.instance.maxWeightAboveItem && !o1.isMetal() ? o1.area : 0)/o1.getVolume()));

        double sumTempArea = 0;
        double sumTempVol = 0;

        int i = 0;
        // With needArea 0 the loop stops at once and the result is 0; e.g. need 10 with areas
        // 4,4,4 and volumes 2 each gives 4 plus 2 times 2/4, so 5.
        while(i < itemList.size() && sumTempArea +  itemList.get(i).getArea() < needArea){
            sumTempArea += itemList.get(i).getArea();
            sumTempVol += itemList.get(i).getVolume();
            i++;
        }
        if(i < itemList.size() && sumTempArea < needArea && sumTempArea + itemList.get(i).getArea() >= needArea){
            sumTempVol += itemList.get(i).getVolume() * ((needArea - sumTempArea)/itemList.get(i).getArea());
        }
        return sumTempVol;
    }

    /**
     * Negative numerators give 0; otherwise the truncated quotient plus 1 when a remainder is
     * left, e.g. 250 over 100 gives 3 and 300 over 100 gives 3.
     */
    private static int ceilDivide(double numerator, double denominator){
        if (numerator < 0) return 0;

        return (int)(numerator/denominator) + (numerator%denominator > 0 ? 1 : 0);
    }


    /**
     * Full mode returns the total volume of the counts in b; single mode tries removing one bin of
     * each present type and returns the least remaining volume that passes the check, or infinity
     * if none passes.
     */
    private double binVolumeBound(Solution solution, double magicVolume, int[] b, boolean single){
        double result = 0;
        double ans = Double.POSITIVE_INFINITY;
        for(int i = 0; i < solution.instance.binTypes.length; i++){
            try {
                result += solution.instance.binTypes[i].volume * b[i];
            } catch(ArrayIndexOutOfBoundsException e){
                System.out.println(solution.instance.binTypes.length + " " + b.length);
            }
        }

        // An all-zero combination returns 0 in both modes.
        if(result == 0)return 0;

        if(single){

            for(int b1 = 0; b1 < solution.instance.binTypes.length; b1++){
                if(b[b1] > 0) {

                    // The recursive full-mode call returns result, so minLB is the total minus one
                    // bin of type b1.
                    double minLB = binVolumeBound(solution, magicVolume, b, false) - solution.instance.binTypes[b1].volume;

                    // Volume still to place after filling the remaining bins; every type still
                    // present must have at least this volume.
                    double tempBinMagicVolume = magicVolume - minLB;

                    boolean volumeCheck = true;

                    for (int b2 = 0; b2 < solution.instance.binTypes.length; b2++) {
                        // For example volumes 100 and 60 with b of [2,1] and 230 to place:
                        // removing a 100 leaves 70, which a 60 cannot take; removing the 60 leaves
                        // 30, so the result is 200.
                        int tempQuantity = b[b2] - (b1 == b2 ? 1 : 0);
                        if (tempQuantity > 0) {
                            if (solution.instance.binTypes[b2].volume < tempBinMagicVolume) {
                                volumeCheck = false;
                            }
                        }
                    }
                    if(volumeCheck){
                        if(minLB < ans) {
                            ans = minLB;
                        }
                    }
                }
            }
            return ans;
        }
        return result;
    }


    /**
     * Picks the removed bin exactly as binVolumeBound does, by least remaining volume passing the
     * same check, and returns the max weight of the bins left.
     */
    private double binWeightBound(Solution solution, double magicVolume, int[] b, boolean single){
        double result = 0;
        double ans = Double.POSITIVE_INFINITY;
        double ansMaxWeight = 0;
        for(int i = 0; i < solution.instance.binTypes.length; i++){
            result += solution.instance.binTypes[i].maxWeight * b[i];
        }

        if(result == 0)return 0;

        if(single){
            for(int b1 = 0; b1 < solution.instance.binTypes.length; b1++){
                if(b[b1] > 0) {

                    double minLB = binVolumeBound(solution, magicVolume, b, false) - solution.instance.binTypes[b1].volume;
                    double minMW = binWeightBound(solution, magicVolume, b, false) - solution.instance.binTypes[b1].maxWeight;

                    double tempBinMagicVolume = magicVolume - minLB;

                    boolean volumeCheck = true;

                    for (int b2 = 0; b2 < solution.instance.binTypes.length; b2++) {
                        int tempQuantity = b[b2] - (b1 == b2 ? 1 : 0);
                        if (tempQuantity > 0) {
                            if (solution.instance.binTypes[b2].volume < tempBinMagicVolume) {
                                volumeCheck = false;
                            }
                        }
                    }
                    if(volumeCheck){
                        if(minLB < ans) {
                            ans = minLB;
                            // Ties keep the lowest type index because the comparison is strict; 0
                            // is returned if no removal passes.
                            ansMaxWeight = minMW;
                        }
                    }
                }
            }
            return ansMaxWeight;
        }
        return result;
    }

    /**
     * Same removal choice as binVolumeBound; returns the area of the bins left for that choice, or
     * 0 if none passes.
     */
    private double binAreaBound(Solution solution, double magicVolume, int[] b, boolean single){
        double result = 0;
        double ans = Double.POSITIVE_INFINITY;
        double ansMaxArea = 0;
        for(int i = 0; i < solution.instance.binTypes.length; i++){
            result += solution.instance.binTypes[i].area * b[i];
        }

        if(result == 0)return 0;

        if(single){
            for(int b1 = 0; b1 < solution.instance.binTypes.length; b1++){
                if(b[b1] > 0) {

                    double minLB = binVolumeBound(solution, magicVolume, b, false) - solution.instance.binTypes[b1].volume;
                    double mva = binAreaBound(solution, magicVolume, b, false) - solution.instance.binTypes[b1].area;

                    double tempBinMagicVolume = magicVolume - minLB;

                    boolean volumeCheck = true;

                    for (int b2 = 0; b2 < solution.instance.binTypes.length; b2++) {
                        int tempQuantity = b[b2] - (b1 == b2 ? 1 : 0);
                        if (tempQuantity > 0) {
                            if (solution.instance.binTypes[b2].volume < tempBinMagicVolume) {
                                volumeCheck = false;
                            }
                        }
                    }
                    if(volumeCheck){
                        if(minLB < ans) {
                            ans = minLB;
                            ansMaxArea = mva;
                        }
                    }
                }
            }
            return ansMaxArea;
        }
        return result;
    }


    /**
     * Greedy fill by descending weight per volume, densest first, so the least volume reaches
     * needWeight, with a fraction of the last item.
     */
    private static double volumeLowerBoundByWeight(Solution solution, double needWeight) {
        ArrayList<Item> itemList= new ArrayList(Arrays.asList(solution.instance.items));

        Collections.sort(itemList, (o1, o2) ->  (int) Math.signum(o2.getWeight() / o2.getVolume() - o1.getWeight()/o1.getVolume()));

        double sumTempW = 0;
        double sumTempV = 0;

        int i = 0;
        while (i < itemList.size() && sumTempW + itemList.get(i).getWeight() < needWeight) {
            sumTempW += itemList.get(i).getWeight();
            sumTempV += itemList.get(i).getVolume();
            i++;
        }
        if (i < itemList.size() && sumTempW < needWeight && sumTempW + itemList.get(i).getWeight() >= needWeight) {
            sumTempV += itemList.get(i).getVolume() * ((needWeight - sumTempW) / itemList.get(i).getWeight());
        }
        return sumTempV;
    }

    /**
     * Greedy fill by descending weight per area, so the least area reaches needWeight, with a
     * fraction of the last item.
     */
    private static double areaLowerBoundByWeight(Solution solution, double needWeight) {
        ArrayList<Item> itemList= new ArrayList(Arrays.asList(solution.instance.items));
        Collections.sort(itemList, (o1, o2) ->  (int) Math.signum(o2.getWeight() / o2.getArea() - o1.getWeight()/o1.getArea()));

        double sumTempW = 0;
        double sumTempA= 0;

        int i = 0;
        while(i < itemList.size() && sumTempW + itemList.get(i).getWeight() < needWeight){
            sumTempW += itemList.get(i).getWeight();
            sumTempA += itemList.get(i).getArea();
            i++;
        }
        if(i < itemList.size() && sumTempW < needWeight && sumTempW + itemList.get(i).getWeight() >= needWeight){
            sumTempA += itemList.get(i).getArea() * ((needWeight - sumTempW)/itemList.get(i).getWeight());

        }
        return sumTempA;
    }

    /**
     * Orders by descending counted area per weight, where light or metal items count 0,
     * accumulating full getArea until needArea, with a fraction of the last item's weight.
     */
    private static double weightLowerBoundByFreeArea(Solution solution, double needArea) {
        ArrayList<Item> itemList = new ArrayList(Arrays.asList(solution.instance.items));
        Collections.sort(itemList, (o1, o2) ->  (int) Math.signum((o2.getWeight() > solution.instance.maxWeightAboveItem && !o2.isMetal() ? o2.area : 0)/o2.getWeight() - (o1.getWeight() > solution.instance.maxWeightAboveItem && !o1.isMetal() ? o1.area : 0)/o1.getWeight()));

        double sumTempArea = 0;
        double sumTempWeight = 0;

        int i = 0;
        while(i < itemList.size() && sumTempArea + itemList.get(i).getArea() < needArea){
            sumTempArea += itemList.get(i).getArea();
            sumTempWeight += itemList.get(i).getWeight();
            i++;
        }
        if(i < itemList.size() && sumTempArea < needArea && sumTempArea + itemList.get(i).getArea() >= needArea){
            sumTempWeight += itemList.get(i).getWeight() * ((needArea - sumTempArea)/itemList.get(i).getArea());

        }
        return sumTempWeight;
    }

    /**
     * Sums the size lightest weights of the product; a size of zero or less gives 0.
     */
    private static double lightestWeightSum(Product product, int size){
        double weightSum = 0;
        ArrayList<Item> itemList = new ArrayList<Item>();
        for(Item item : product){
            itemList.add(item);
        }
        Collections.sort(itemList, (o1, o2) -> (int) Math.signum(o1.weight - o2.weight));
        for(int i = 0; i < size; i++){
            weightSum += itemList.get(i).weight;
        }
        return weightSum;
    }

    /**
     * Sorts ascending by counted area, so light or metal items, which count 0, are taken first and
     * the sum is the least counted area of size items.
     */
    private static double nonMetalHeavyAreaSum(Solution solution, Product product, int size){
        double areaSum = 0;
        ArrayList<Item> itemList = new ArrayList<Item>();
        for(Item item : product){
            itemList.add(item);
        }
        Collections.sort(itemList,
                (o1, o2) -> (int)
                        Math.signum((o1.getWeight() > solution.instance.maxWeightAboveItem && !o1.isMetal() ? o1.area : 0)-(o2.getWeight() > solution.instance.maxWeightAboveItem && !o2.isMetal() ? o2.area : 0)));
        for(int i = 0; i < size; i++){
            areaSum += (itemList.get(i).getWeight() > solution.instance.maxWeightAboveItem && !itemList.get(i).isMetal() ? itemList.get(i).area : 0);
        }
        return areaSum;
    }
}
