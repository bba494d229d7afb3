/*
 * Builds a complete packing from scratch, one bin at a time: for every bin type the current packer
 * packs the unassigned items, and the best-filled non-empty bin is added until every item is
 * placed. solve runs this once per packer (a BestFit2D and a BestFitPacker sharing one comparator
 * list) and keeps the result that compares lowest. The fields binHeuristic, unassignedItems and
 * the two time values are shared state, so solve must set them before constructSolution and
 * pickBin read them.
 */
package garnebex.algorithm.solver;

import garnebex.algorithm.bins.bestfit.BestFit2D;
import garnebex.algorithm.bins.bestfit.BestFitPacker;
import garnebex.algorithm.bins.BinPacker;
import garnebex.algorithm.comparators.AreaComparator;
import garnebex.algorithm.comparators.PriorityComparator;
import garnebex.algorithm.comparators.ProductPriorityComparator;
import garnebex.algorithm.comparators.RandomComparator;
import garnebex.algorithm.comparators.VolumeComparator;
import garnebex.algorithm.comparators.WeightComparator;
import garnebex.algorithm.exchange.BinExchanger;
import garnebex.algorithm.layering.GreedyLayerBuilder;
import garnebex.algorithm.layering.LayerBuilder;
import garnebex.algorithm.stacking.GreedyStackBuilder;
import garnebex.algorithm.stacking.StackFactory;
import garnebex.model.Packable;
import garnebex.model.instance.BinType;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.model.solution.Bin;
import garnebex.model.solution.Solution;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Greedy constructive heuristic building the solution bin by bin with best-fit packers.
 */
public class PartialGreedyConstructive implements Solver {
    /**
     * Items not yet in the solution under construction; rebuilt by constructSolution and handed to
     * the packer on every pickBin call, so it must shrink as bins are added.
     */
    private List<Item> unassignedItems;
    private Solution bestSolution;
    private BinPacker binHeuristic;
    private LayerBuilder layerBuilder;
    private StackFactory stackBuilder;
    /**
     * Set at the start of solve; pickBin and BinExchanger measure the remaining budget from it and
     * timeoutMillis.
     */
    private long startTimeMillis;
    private long timeoutMillis;
    private Instance instance;
    private Random random = new Random();
    private PrintWriter writer = null;

    public PartialGreedyConstructive(Instance instance, Random random) {
        this.instance = instance;
        this.random = random;
        this.layerBuilder = new GreedyLayerBuilder(instance, random);
        this.stackBuilder = new GreedyStackBuilder(instance, random, layerBuilder);
    }

    @Override
    public final Solution solve(Solution providedSolution) {
        return this.solve(providedSolution, Long.MAX_VALUE);
    }

    @Override
    public final Solution solve(Solution providedSolution, long timeoutMillis) {
        this.startTimeMillis = System.currentTimeMillis();
        this.timeoutMillis = timeoutMillis;

        // if we have a providedSolution to improve
        if (providedSolution != null && providedSolution.isComplete()) {
            // Only a complete provided solution becomes the benchmark; a constructed solution must
            // compare lower to replace it.
            this.bestSolution = providedSolution;
        } else {
            this.bestSolution = null;
        }

        // comparators ordering the items for the greedy packing
        List<Comparator<Packable>> comparatorList = new ArrayList<>();
        BinPacker[] heuristics;

        // Long.MAX_VALUE means no time limit: the six fixed comparators are used as they are,
        // while a limited run adds twenty random-based ones and keeps a random subset.
        if (timeoutMillis == Long.MAX_VALUE) {
            comparatorList.add(new AreaComparator());
            comparatorList.add(new ProductPriorityComparator(instance, new WeightComparator()));
            comparatorList.add(new VolumeComparator());
            comparatorList.add(new PriorityComparator(new AreaComparator()));
            comparatorList.add(new PriorityComparator(new ProductPriorityComparator(instance, new WeightComparator())));
            comparatorList.add(new PriorityComparator(new VolumeComparator()));

            // Both packers receive the same comparator list; BestFit2D gets true here and false in
            // the timed branch.
            heuristics = new BinPacker[]{new BestFit2D(instance, random, stackBuilder, comparatorList, true), new BestFitPacker(instance, random, stackBuilder, comparatorList)};
        } else {
                comparatorList.add(new AreaComparator());
                comparatorList.add(new ProductPriorityComparator(instance, new WeightComparator()));
                comparatorList.add(new VolumeComparator());
                comparatorList.add(new PriorityComparator(new AreaComparator()));
                comparatorList.add(new PriorityComparator(new ProductPriorityComparator(instance, new WeightComparator())));
                comparatorList.add(new PriorityComparator(new VolumeComparator()));

                for (int i = 0; i < 5; i++) {
                    comparatorList.add(new PriorityComparator(new ProductPriorityComparator(instance, new RandomComparator(instance, random))));
                }

                for (int i = 0; i < 5; i++) {
                    comparatorList.add(new ProductPriorityComparator(instance, new RandomComparator(instance, random)));
                }

                for (int i = 0; i < 5; i++) {
                    comparatorList.add(new PriorityComparator(new RandomComparator(instance, random)));
                }

                for (int i = 0; i < 5; i++) {
                    comparatorList.add(new RandomComparator(instance, random));
                }

                // shuffle and choose which comparators are included in this repetition
                Collections.shuffle(comparatorList, random);
                // Keeps 1 to 10 of the 26 shuffled comparators; nextInt(10) returning 3 keeps the
                // first 4. subList is a view of the shuffled list.
                comparatorList = comparatorList.subList(0, 1 + random.nextInt(10));

                heuristics = new BinPacker[]{new BestFit2D(instance, random, stackBuilder, comparatorList, false), new BestFitPacker(instance, random, stackBuilder, comparatorList)};

        }

        // Each packer gets a full, independent construction; binHeuristic is read by pickBin and
        // BinExchanger, so it must be set before constructSolution runs.
        for (int i = 0; i < heuristics.length; i++) {
            this.binHeuristic = heuristics[i];

            Solution solution = this.constructSolution();

            if (solution != null) {
                // we extract the best solution
                if (this.bestSolution == null || solution.compareTo(this.bestSolution) < 0) {

                    this.recordSolution(solution);
                }
            }
        }

        if (this.bestSolution == null) return null;

        // Run time is the elapsed time of this call, plus the provided solution's recorded run
        // time when one was given.
        this.bestSolution.runTimeMillis = System.currentTimeMillis() - this.startTimeMillis;
        if (providedSolution != null) {
            this.bestSolution.runTimeMillis += providedSolution.runTimeMillis;
        }

        return this.bestSolution;
    }

    private void recordSolution(Solution bestSolution) {
        this.bestSolution = bestSolution;

        instance.problem.updateSolution(this.bestSolution, PartialGreedyConstructive.class.getSimpleName());
    }

    /**
     * for all bins of different size choose the one that fills the most
     */
    private Bin pickBin() {
        Bin pickedBin = null;
        // Each bin type gets its own candidate packed from the current unassigned items; only the
        // picked one is added to the solution.
        for (BinType binType : instance.binTypes) {
            // With no limit, timeoutMillis is Long.MAX_VALUE and this check never breaks.
            if(System.currentTimeMillis()-startTimeMillis > timeoutMillis) break;        // no time :(

            // Never negative here, because the check above breaks once the budget is exceeded.
            long remainingTime = timeoutMillis - (System.currentTimeMillis() - startTimeMillis);

            Bin candidateBin = binHeuristic.pack(binType, unassignedItems, remainingTime);

            // A bin type that fits none of the items is skipped; if all are skipped, pickBin
            // returns null.
            if(candidateBin.size() == 0) {
                continue;
            }

            // select it if pickedBin is null, or if it has a higher fill ratio (in steps of 10%),
            // or the same fill ratio and a larger packed volume.
            if(pickedBin == null) {
                pickedBin = candidateBin;
            } else {
                // Fill ratios are cut to tenths: (int)(100*ratio/10) turns 0.73 into 7 and 0.68
                // into 6, so a 73% candidate against a 68% picked bin gives -7+6 = -1 and wins;
                // ratios in the same tenth give 0 and fall through to the volume tie-break.
                int occupationDiff = -(int)(100.0*(candidateBin.getVolume()/candidateBin.getBinType().volume)/10.0) + (int)(100.0*(pickedBin.getVolume()/pickedBin.getBinType().volume)/10.0);
                // The tie-break negates BestFit2D.compareDoubles on the packed volumes, so a
                // negative value picks the candidate.
                int comparison = occupationDiff != 0 ? occupationDiff : -BestFit2D.compareDoubles(candidateBin.getVolume(), pickedBin.getVolume());
                if(comparison < 0) {
                    pickedBin = candidateBin;
                }
            }
        }
        if(pickedBin != null) {
            pickedBin.updateData(true);
        }
        return pickedBin;
    }

    /**
     * construct a solution by repeatedly calling the bin picking heuristics
     */
    private Solution constructSolution() {
        Solution solution = new Solution(this.instance);

        // obtain the list of all items which are not part of the solution
        this.unassignedItems = new LinkedList<>();
        for (Item item : instance.items) {
            if (!solution.contains(item)) {
                this.unassignedItems.add(item);
            }
        }

        // as long as we have unassigned items
        while (!solution.isComplete()) {
            // we choose a bin to shape
            Bin bin;
            bin = this.pickBin();

            if (bin == null) {
                // cannot pack all items --> this combination is not enough to pack everything
                return null;
            }

            // the bin is added to the current solution
            solution.add(bin);

            // Drops every item now in the solution so the next pickBin packs only what is left.
            unassignedItems.removeIf(solution::contains);
        }

        boolean valid = solution.validate();
        solution.computeObj(false);
        // The BinExchanger repair runs only for an invalid solution whose first objective
        // component is no worse than the current best's, or when there is no best yet.
        if (!valid && (bestSolution == null || solution.getObj().get(0) <= bestSolution.getObj().get(0))) {
            valid = (new BinExchanger(this.instance, this.random)).exchangeBins(solution, this.binHeuristic, this.startTimeMillis, this.timeoutMillis);

            if (valid) {
                solution.computeObj(false);
            }
        }


        // If the solution is still invalid, an empty bin of the first bin type is appended and the
        // objective recomputed.
        if (!valid) {
            // TODO kind of ugly for now :D
            solution.add(new Bin(instance.binTypes[0]));

            solution.computeObj(false);
        }

        assert (solution.validate() || solution.validate(true));

        // An incomplete result counts as a failed construction, like a null from pickBin.
        if (!solution.isComplete()) {
            return null;
        }

        // record solution if needed
        if (bestSolution == null || solution.compareTo(bestSolution) < 0) {
            // we keep a copy
            this.recordSolution(new Solution(solution));
        }

        return solution;
    }
}
