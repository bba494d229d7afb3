/*
 * Builds one layer greedily from a list of items within size and weight limits. buildLayer first
 * keeps the best one-item layer and returns it if one exists. Otherwise it narrows the stack
 * bounds, indexes item orientations by height and width, and searches depth-first for row-starting
 * items that nearly cover the layer width. completeLayer then extends each starter lengthwise into
 * a row via fillRow. Saved partial groups are retried in fallback mode. All search state lives in
 * fields, so concurrent calls on one instance would interfere.
 */
package garnebex.algorithm.layering;

import garnebex.algorithm.bins.bestfit.BestFit2D;
import garnebex.algorithm.comparators.WeightComparator;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.model.solution.ItemAlloc;
import garnebex.model.solution.Layer;
import garnebex.model.solution.Row;
import garnebex.model.solution.Stack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

public class GreedyLayerBuilder implements LayerBuilder {

    private Instance instance;
    private List<Item> items;
    private int 	maxHeight  		= 0;
    private double 	maxWeight  		= 0;
    private double 	maxItemWeight 	= 0.0;
    /**
     * Start at Integer.MAX_VALUE and are only meaningful after buildLayer sets them from the
     * tolerance.
     */
    private int 	minLength 		= Integer.MAX_VALUE;
    private int 	maxLength 		= 0;
    /**
     * Smallest length among layers already in the stack, capped by maxLength; tryRowGroups adopts
     * it as the length limit.
     */
    private int     stackLength     = 0;
    private int 	minWidth  		= Integer.MAX_VALUE;
    private int 	maxWidth  		= 0;
    private int     stackWidth      = 0;


    /**
     * When set, fillRow accepts the current row as finished once its width bucket is empty,
     * instead of failing.
     */
    private boolean     fallbackMode;
    private Layer 		bestLayer;
    private Layer 		candidateLayer;
    private Row   		bestRow;
    private Row   		currentRow;
    /**
     * Indexed by item id over all instance items; marks items on the current search path so no
     * item is placed twice, even in two orientations.
     */
    private boolean[]   usedItems;
    /**
     * Row-starting items chosen by searchRows; completeLayer turns each into one row.
     */
    private ArrayList<ItemAlloc> currentItems;
    /**
     * Widths still worth trying at the current height; searchRows drops a width after a branch
     * through it fails.
     */
    private TreeSet<Integer> candidateKeys;
    /**
     * Orientations grouped by height (largest first via the comparator), then by width, each
     * bucket a queue ordered by WeightComparator.
     */
    private TreeMap<Integer, TreeMap<Integer, PriorityQueue<ItemAlloc>>> itemsByHeight;
    /**
     * Partial starter groups keyed by the width value searchRows held when it stopped, kept for
     * fallback retries.
     */
    private TreeMap<Integer, ArrayList<ItemAlloc>> rowSetsByWidth;
    /**
     * Width buckets of the height being searched; indexItem also repoints this field.
     */
    private TreeMap<Integer,PriorityQueue<ItemAlloc>> itemsByWidth;



    /**
     * Stores the instance whose tolerances, item count and per-layer limits drive every search.
     */
    public GreedyLayerBuilder(Instance instance, Random rand) {
        this.instance = instance;
    }

    @Override
    public final Layer buildLayer(List<Item> items, Stack stack, int maxLength, int maxWidth, int maxHeight, double maxWeight, double maxItemWeight, boolean relax) {

        this.items = new LinkedList<>(items);
        this.maxHeight  	 = maxHeight;
        this.maxWeight 		 = maxWeight;
        this.maxItemWeight   = maxItemWeight;

        // lower bounds derived from the row size tolerance
        this.minLength    = (int)Math.ceil((double)maxLength/(1.0+this.instance.tolRowSize));
        this.maxLength    = maxLength;
        this.stackLength  = maxLength;
        // Example: maxWidth 120 with tolRowSize 0.2 gives minWidth ceil(120/1.2) = 100, so widths
        // 100 to 120 count as in range.
        this.minWidth     = (int)Math.ceil((double)maxWidth/(1.0+this.instance.tolRowSize));
        this.maxWidth     = maxWidth;
        this.stackWidth   = maxWidth;

        boolean searchResult = findSingleItemLayer();

        // Relax mode never attempts the multi-row search; an empty layer signals failure.
        if (relax) {
            if (searchResult)
                return this.bestLayer;
            return new Layer(this.instance);
        }

        if (searchResult)
            return this.bestLayer;

        // Shrinks the stack bounds to the smallest length and width of layers already stacked.
        for (Layer layer: stack) {
            this.stackLength = Math.min(this.stackLength, layer.getLength());
            this.stackWidth  = Math.min(this.stackWidth, layer.getWidth());
        }

        // If no height completes a full layer, saved partial groups are retried in fallback mode;
        // an empty layer means nothing was built.
        if (!buildRowGroups()) {
            this.fallbackMode = true;
            if (!tryRowGroups(this.rowSetsByWidth))
                return new Layer(this.instance);
        }

        assert (fitsBounds(this.bestLayer) || (this.bestLayer.getWeight()<=maxWeight));
        return this.bestLayer;
    }

    /**
     * Tries each allowed item in both orientations as a one-item layer and keeps the best by
     * isBetterLayer. A kept layer that misses the tolerance bounds is flagged top, which
     * isBetterLayer ranks below non-top layers.
     */
    private boolean findSingleItemLayer() {
        bestLayer = null;
        candidateLayer = null;

        for (Item item:items) {
            // Items taller than the layer or heavier than the per-item limit are never placed.
            if (item.height>maxHeight || item.weight>maxItemWeight)
                continue;

            int   length = item.length;
            int   width  = item.width;

            if (length<=maxLength && width<=maxWidth) {
                ItemAlloc itemAlloc = new ItemAlloc(item);
                candidateLayer = new Layer(itemAlloc);
                if (isBetterLayer(candidateLayer)) {
                    bestLayer = candidateLayer;
                    bestLayer.top = !fitsBounds(candidateLayer);
                }
            }

            if (item.canRotate) {
                int rlength = item.width;
                int rwidth  = item.length;
                if (rlength<=maxLength && rwidth<=maxWidth) {
                    ItemAlloc ritemAlloc = new ItemAlloc(item);
                    ritemAlloc.rotate();
                    candidateLayer = new Layer(ritemAlloc);
                    if (isBetterLayer(candidateLayer)) {
                        bestLayer = candidateLayer;
                        bestLayer.top = !fitsBounds(candidateLayer);
                    }
                }
            }
        }

        return bestLayer != null;
    }

    /**
     * Indexes each orientation that fits the layer width, then searches height by height; returns
     * true as soon as one height completes a layer of full length.
     */
    private boolean buildRowGroups() {
        bestLayer    = null;
        candidateLayer = new Layer(this.instance);
        // Sized by all instance items because it is indexed by item id, not by list position.
        usedItems      = new boolean[instance.items.length];
        currentItems   = new ArrayList<>();

        Comparator<Integer> cr = (r1, r2) -> -(r1-r2);
        itemsByHeight = new TreeMap<>(cr);
        rowSetsByWidth = new TreeMap<>();

        for (Item item: items) {
            ItemAlloc itemAlloc = new ItemAlloc(item);

            if (itemAlloc.getWidth()<=maxWidth)
                indexItem(itemAlloc);

            if (item.canRotate) {
                ItemAlloc ritemAlloc = new ItemAlloc(item);
                ritemAlloc.rotate();
                if (ritemAlloc.getWidth()<=maxWidth)
                    indexItem(ritemAlloc);
            }
        }

        // descendingKeySet reverses the map's largest-first order, so heights are tried from
        // shortest to tallest.
        for (int h:itemsByHeight.descendingKeySet()) {
            this.fallbackMode = false;
            candidateKeys = new TreeSet<>(itemsByHeight.get(h).keySet());
            itemsByWidth = itemsByHeight.get(h);
            if (searchRows(this.maxWidth, h, this.maxItemWeight))
                return true;
        }

        return false;
    }

    /**
     * Depth-first choice of row starters at one height; width is the uncovered layer width and
     * weight the remaining budget. Chosen items are pushed on currentItems and marked used, and
     * both are undone on backtrack.
     */
    private boolean searchRows(int width, int height, double weight) {

        // Uncovered width is within tolerance: with maxWidth 120 and minWidth 100, width 20 or
        // less means at least 100 is covered, so the layer can be completed.
        if (width<=maxWidth-minWidth) {
            return completeLayer(maxWidth-width,weight);
        }

        // Dead end when no widths remain, the uncovered width is below the narrowest candidate, or
        // the row limit is reached.
        if (candidateKeys.isEmpty() || width<candidateKeys.first() || currentItems.size()>=instance.maxRowsPerLayer) {

            // Groups whose covered width does not exceed the narrowest stack layer are saved for
            // fallback.
            if ((maxWidth-width)<=stackWidth)
                rowSetsByWidth.put(width,new ArrayList<>(currentItems));

            return false;
        }

        // Widths that fit the uncovered width, widest first. Copied so removing widths from
        // candidateKeys during the loop does not disturb iteration.
        LinkedList<Integer> widths = new LinkedList<>(candidateKeys.headSet(width,true).descendingSet());

        for (Integer itemWidth:widths) {
            int w1 = itemWidth;
            int w1Last = 0;
            PriorityQueue<ItemAlloc> itemQueue = itemsByHeight.get(height).get(itemWidth);

            while (!itemQueue.isEmpty()) {
                ItemAlloc item = itemQueue.poll();
                int w1Length = item.getLength();
                // Skips an item whose length equals the previous one tried here, avoiding a
                // repeated branch, and any item over the weight budget.
                if (w1Length==w1Last || item.getWeight()>weight)
                    continue;

                w1Last = w1Length;
                usedItems[item.getId()] = true;
                currentItems.add(item);
                if (searchRows(width-w1, height, weight-item.getWeight()))
                    return true;
                currentItems.remove(currentItems.size()-1);
                usedItems[item.getId()] = false;

                // After a failed branch the width key is dropped, so deeper and later calls no
                // longer consider it.
                candidateKeys.remove(w1);
            }
        }

        return false;
    }

    /**
     * Fallback: caps the length at the stack's shortest layer and tries saved groups in ascending
     * key order until one yields a full-length layer.
     */
    private boolean tryRowGroups(TreeMap<Integer,ArrayList<ItemAlloc>> rowGroups) {
        this.maxLength = this.stackLength;

        for (Map.Entry<Integer,ArrayList<ItemAlloc>> entry: rowGroups.entrySet()) {
            int remainingWidth = maxWidth-entry.getKey();
            currentItems = entry.getValue();
            if (currentItems.isEmpty())
                continue;
            // Buckets come from the first starter's height, since every group was drawn from a
            // single height.
            itemsByWidth = itemsByHeight.get(currentItems.get(0).getHeight());
            if (completeLayer(remainingWidth, this.maxItemWeight))
                return true;
        }

        return false;
    }

    /**
     * Extends each starter into a row with fillRow and adds any row found to a fresh candidate
     * layer. Starters are marked used first so no row reuses another row's starter. The candidate
     * replaces bestLayer only when isBetterLayer accepts it; success means the best layer spans
     * maxLength within the tolerance that fillRow accepts rows with.
     */
    private boolean completeLayer(int remainingWidth, double weight) {
        candidateLayer = new Layer(this.instance);
        // With maxWidth 120 and minWidth 100, any group passing the completion test in searchRows
        // leaves at most 20 uncovered and is flagged top.
        candidateLayer.top = remainingWidth<minWidth;

        for (ItemAlloc item:currentItems) {
            usedItems[item.getId()] = true;
        }

        for (ItemAlloc item:currentItems) {
            bestRow    = null;
            currentRow = new Row(item);
            weight    += item.getWeight();
            fillRow(item.getWidth(), maxLength-item.getLength(), weight);
            if (bestRow!=null) {
                weight-= bestRow.getWeight();
                candidateLayer.add(bestRow);
            }
        }

        // Releases the starters so a later attempt can use them again.
        for (ItemAlloc item:currentItems) {
            usedItems[item.getId()] = false;
        }

        if (isBetterLayer(candidateLayer)) {
            // Copies the candidate, then resets it so the loop below reindexes nothing from an
            // accepted layer.
            bestLayer = new Layer(candidateLayer);
            candidateLayer = new Layer(this.instance);
        }

        // put items of a rejected layer back into the index; the starters stay out, as searchRows
        // has taken them from it and would otherwise poll them again without end
        for (ItemAlloc itemAlloc:candidateLayer.items()) {
            if (currentItems.stream().noneMatch(item -> item.getId() == itemAlloc.getId()))
                indexItem(itemAlloc);
        }

        return bestLayer != null && maxLength-bestLayer.getLength()<=maxLength*instance.tolLayerSize;
    }

    /**
     * Extends currentRow lengthwise depth-first with unused items from the same width bucket.
     * remainingLength is the free length left; bestRow keeps the longest row seen when the item
     * limit stops growth. Items passed over are held in filteredItems and put back before
     * returning, so the bucket is whole again after each call.
     */
    private boolean fillRow(int width, int remainingLength, double weight) {
        // Example: maxLength 1200 and tolLayerSize 0.05 accept the row once 60 or less length is
        // left.
        if (remainingLength<=maxLength*instance.tolLayerSize) {
            this.bestRow = new Row(this.currentRow);
            return true;
        }

        boolean rowMaxed = this.currentRow.size() >= instance.maxItemsPerRow;
        boolean emptyRow = this.currentRow.size() == 0;
        // Negated comparison: a longer current row counts as better.
        boolean betterLns = this.bestRow == null || -BestFit2D.compareDoubles(this.currentRow.getLength(), this.bestRow.getLength()) < 0;
        boolean bestCandidate = !emptyRow && betterLns;

        if (rowMaxed) {
            if (bestCandidate)
                this.bestRow = new Row(this.currentRow);
            return false;
        }

        List<ItemAlloc> filteredItems = new LinkedList<>();
        PriorityQueue<ItemAlloc> itemQueue = itemsByWidth.get(width);

        // In fallback an empty bucket ends the row as it stands and counts as success.
        if (this.fallbackMode && itemQueue.isEmpty()) {
            this.bestRow = new Row(this.currentRow);
            return true;
        }

        while (!itemQueue.isEmpty()) {
            ItemAlloc item = itemQueue.poll();
            // Skips items already placed, longer than the free length, or over the weight budget.
            if (!usedItems[item.getId()] && item.getLength() <= remainingLength && !(item.getWeight() > weight)) {
                usedItems[item.getId()] = true;
                // Placed at the current row end along the length axis.
                item.setPos(this.currentRow.getLength(), 0, 0);
                this.currentRow.addLengthWise(item);
                if (fillRow(width, remainingLength - item.getLength(), weight - item.getWeight())) {
                    // Items set aside at this level are restored before returning true as well.
                    itemQueue.addAll(filteredItems);
                    return true;
                }
                this.currentRow.remove(item);
                usedItems[item.getId()] = false;
                filteredItems.add(item);
            } else {
                filteredItems.add(item);
            }
        }
        itemQueue.addAll(filteredItems);
        return false;
    }

    /**
     * Files an orientation under its height and width, creating the map and queue on first use,
     * and clears its used flag. Leaves itemsByWidth pointing at this item's height.
     */
    private void indexItem(ItemAlloc itemAlloc) {
        if (!itemsByHeight.containsKey(itemAlloc.getHeight()))
            itemsByHeight.put(itemAlloc.getHeight(),new TreeMap<>());
        itemsByWidth = itemsByHeight.get(itemAlloc.getHeight());
        PriorityQueue<ItemAlloc> itemQueue = itemsByWidth.get(itemAlloc.getWidth());
        if (itemQueue==null) {
            itemsByWidth.put(itemAlloc.getWidth(), new PriorityQueue<>(new WeightComparator()));
            itemQueue = itemsByWidth.get(itemAlloc.getWidth());
        }
        itemQueue.add(itemAlloc);
        usedItems[itemAlloc.getId()] = false;
    }

    /**
     * Checks length and width against the tolerance ranges; the weight test uses maxItemWeight,
     * not maxWeight.
     */
    private boolean fitsBounds(Layer layer) {
        boolean minLengthFit = layer.getLength()>=minLength;
        boolean maxLengthFit = layer.getLength()<=maxLength;
        boolean minWidthFit  = layer.getWidth()>= minWidth;
        boolean maxWidthFit  = layer.getWidth()<=maxWidth;
        boolean stackWeightFit = layer.getWeight() <= maxItemWeight;
        return minLengthFit && maxLengthFit && minWidthFit && maxWidthFit && stackWeightFit;
    }

    /**
     * A non-empty candidate wins when it beats bestLayer: non-top beats top, and with equal top
     * flags the larger area wins, ties losing. It must also fit the tolerance bounds or at least
     * the hard length, width and weight limits. With no bestLayer, any such candidate wins.
     */
    private boolean isBetterLayer(Layer candidateLayer) {
        boolean emptyLayer    = candidateLayer.size()==0;
        int     betterLayer   = 0;

        if (this.bestLayer==null) {
            betterLayer = -1;
        } else {
            if (candidateLayer.isTop() == bestLayer.isTop()) {
                betterLayer = -BestFit2D.compareDoubles(candidateLayer.getArea(), bestLayer.getArea());
            } else {
                betterLayer = candidateLayer.isTop() ? 1:-1;
            }
        }

        boolean bestFit       = fitsBounds(candidateLayer);
        boolean legalLayer    = (candidateLayer.getWeight()<=maxWeight && candidateLayer.getLength()<=maxLength && candidateLayer.getWidth()<=maxWidth);
        return !emptyLayer && betterLayer<0 && (bestFit || legalLayer);
    }

}
