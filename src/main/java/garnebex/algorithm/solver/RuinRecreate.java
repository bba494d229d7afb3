/*
 * Improves a complete solution by ruin and recreate until the time limit runs out: each round
 * removes one to five random bins from a working copy, returns their items to a shared pool, and
 * refills the pool into new bins chosen among best-fit candidates by a roulette over candidates
 * sorted by fill. The packer and its item ordering are drawn afresh each round from a shuffled
 * list of fixed and random comparators. A ring of ten past objectives supplies each round's
 * acceptance threshold; a failed or clearly worse round restarts from instance.getBestSolution(),
 * and every improvement is reported to instance.problem and optionally logged.
 */
package garnebex.algorithm.solver;

import garnebex.algorithm.bins.BinPacker;
import garnebex.algorithm.bins.bestfit.BestFit2D;
import garnebex.algorithm.bins.bestfit.BestFitPacker;
import garnebex.algorithm.comparators.AreaComparator;
import garnebex.algorithm.comparators.PriorityComparator;
import garnebex.algorithm.comparators.ProductPriorityComparator;
import garnebex.algorithm.comparators.RandomComparator;
import garnebex.algorithm.comparators.ReverseComparator;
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
import garnebex.model.solution.ItemAlloc;
import garnebex.model.solution.Objective;
import garnebex.model.solution.Solution;
import garnebex.useful.Log;
import garnebex.useful.Roulette;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class RuinRecreate implements Solver {
    private Instance instance;
    private Random random;
    private Roulette roulette;
    private List<Comparator<Packable>> comparators;
    private LayerBuilder layerBuilder;
    private StackFactory stackBuilder;
    private BinPacker binHeuristic;
    private List<Item> unassignedItems;
    private Solution bestSolution;
    private long startTimeMillis;
    private long timeoutMillis;
    /**
     * Written by tryRecreate before each bin choice and passed on to pickBestBin.
     */
    private double free;
    private PrintWriter writer = null;
    /**
     * Size of the ring of acceptance thresholds kept in solve.
     */
    private int numberObjectives = 10;
    private long startTime;
    private long logTimeInMillis;


    public RuinRecreate(Instance instance, Random random) {
        this.instance = instance;
        this.random = random;
        // The roulette is constructed with three times the number of bin types, while pickBestBin
        // asks it to select among at most one candidate per bin type.
        this.roulette = new Roulette(random, instance.binTypes.length * 3, Roulette.Bias.POLY_4);
        this.layerBuilder = new GreedyLayerBuilder(instance, random);
        this.stackBuilder = new GreedyStackBuilder(this.instance, random, this.layerBuilder);
    }

    /**
     * Same solver with logging: a non-null writer makes solve print a row for every new best,
     * timed from startTime.
     */
    public RuinRecreate(Instance instance, Random random, PrintWriter writer, long startTime, long logTimeInMillis) {
        this(instance, random);
        this.writer = writer;
        this.startTime = startTime;
        this.logTimeInMillis = logTimeInMillis;

    }

    /**
     * Not supported without a time limit.
     *
     * @param initialSolution ignored
     * @return always null
     */
    @Override
    public final Solution solve(Solution initialSolution) {
        return null;
    }

    @Override
    public final Solution solve(Solution initialSolution, long timeoutMillis) {
        this.startTimeMillis = System.currentTimeMillis();
        // initialSolution must be non-null, since its objective seeds every threshold below; the
        // rounds work on remainingSolution rather than on it directly.
        this.bestSolution = initialSolution;
        this.timeoutMillis = timeoutMillis;
        this.unassignedItems = new LinkedList<>();
        Solution remainingSolution = new Solution(this.bestSolution);
        // comparators used to order the items when rebuilding bins

        this.comparators = new ArrayList<>();
        this.comparators.add(new AreaComparator());
        this.comparators.add(new ProductPriorityComparator(instance, new WeightComparator()));
        this.comparators.add(new VolumeComparator());
        this.comparators.add(new PriorityComparator(new AreaComparator()));
        this.comparators.add(new PriorityComparator(new ProductPriorityComparator(instance, new WeightComparator())));
        this.comparators.add(new PriorityComparator(new VolumeComparator()));
        this.comparators.add(new ReverseComparator(new AreaComparator()));
        this.comparators.add(new ReverseComparator(new ProductPriorityComparator(instance, new WeightComparator())));
        this.comparators.add(new ReverseComparator(new VolumeComparator()));
        this.comparators.add(new ReverseComparator(new ProductPriorityComparator(instance, new PriorityComparator(new RandomComparator(instance, random)))));
        this.comparators.add(new ReverseComparator(new ProductPriorityComparator(instance, new RandomComparator(instance, random))));
        this.comparators.add(new ReverseComparator(new PriorityComparator(new RandomComparator(instance, random))));
        for (int i = 0; i < 5; i++) {
            this.comparators.add(new ProductPriorityComparator(instance, new PriorityComparator(new RandomComparator(instance, random))));
        }

        for (int i = 0; i < 5; i++) {
            this.comparators.add(new ProductPriorityComparator(instance, new RandomComparator(instance, random)));
        }

        for (int i = 0; i < 5; i++) {
            this.comparators.add(new PriorityComparator(new RandomComparator(instance, random)));
        }

        for (int i = 0; i < 10; i++) {
            this.comparators.add(new RandomComparator(instance, random));
        }
        // ring of the last objectives reached, used as acceptance thresholds
        int idx = 0;
        Objective[] lastObjectives = new Objective[this.numberObjectives];
        // All ten slots start as the same Objective built from the initial solution; later rounds
        // replace slots with new objects instead of changing it.
        Arrays.fill(lastObjectives, new Objective(initialSolution.getObj()));

        try {
            // Each round ruins, recreates, then records an improvement, restarts or keeps going,
            // until the time budget is spent.
            while (System.currentTimeMillis() - this.startTimeMillis < this.timeoutMillis) {
                // Never ruins every bin of a multi-bin solution: with 4 bins maxBinToRemove is 3
                // and nextInt(3)+1 ruins 1 to 3 bins; with 7 or more the cap of 5 applies, and a
                // one-bin solution gives 0 and still ruins its single bin.
                int maxBinToRemove = Math.min(remainingSolution.bins.size() - 1, 5);
                int nBinsToRemove = 1 + (maxBinToRemove == 0 ? 0 : this.random.nextInt(maxBinToRemove));

                for (int j = 0; j < nBinsToRemove; j++) {
                    // ruin a random bin
                    this.ruinBin(remainingSolution, remainingSolution.bins.get(this.random.nextInt(remainingSolution.bins.size())));
                }

                // rebuild the ruined solution
                if (!tryRecreate(remainingSolution, lastObjectives[idx])) {
                    // drop the unassigned items and restart from the best known solution
                    this.unassignedItems.clear();
                    // A failed rebuild discards the working copy; instance.getBestSolution()
                    // supplies the new start, and the threshold slot is passed over without being
                    // overwritten.
                    this.bestSolution = instance.getBestSolution();
                    remainingSolution = new Solution(this.bestSolution);
                    idx = (idx + 1) % this.numberObjectives;
                    continue;
                }

                // Checked only when assertions are enabled.
                assert (remainingSolution.validate());

                // A negative compareTo means strictly better than the best so far. The best is a
                // copy, so later rounds on the working copy leave it as it is.
                if (remainingSolution.compareTo(this.bestSolution) < 0) {
                    this.bestSolution = new Solution(remainingSolution);
                    this.instance.problem.updateSolution(remainingSolution, RuinRecreate.class.getSimpleName());

                    //logger write the best solution found
                    if (this.writer != null) {
                        // Log.formatRow receives the time since the external startTime, not since
                        // this solve call.
                        writer.print(Log.formatRow(this.bestSolution, System.currentTimeMillis() - this.startTime, this.logTimeInMillis));
                        writer.flush();
                    }
                } else if (lastObjectives[idx].compareTo(remainingSolution) < 0 && lastObjectives[idx].get(0) != remainingSolution.getObj().get(0)) {
                    // worse than the recorded objective: restart from the best known solution
                    this.bestSolution = instance.getBestSolution();
                    // Reached when the round is no improvement, compares worse than the slot's
                    // threshold and differs from it in the first objective component; a result
                    // with the same first component as the threshold is kept even if it compares
                    // worse.
                    remainingSolution = new Solution(this.bestSolution);
                }

                // The result's objective overwrites the slot just used, so it serves as the
                // threshold again after the ring index has advanced ten times.
                lastObjectives[idx] = new Objective(remainingSolution);
                idx = (idx + 1) % this.numberObjectives;
            }
        } catch (Exception e) {
            // Any exception ends the search; the best solution found so far is still returned.
            e.printStackTrace();
        }


        return this.bestSolution;
    }

    /**
     * Sort order for candidates, a negative result putting bin1 first: fill ratios are cut to
     * tenths, so bin1 at 85% against bin2 at 62% gives -8+6 = -2 and bin1 comes first; within the
     * same tenth the negated compareDoubles of the packed volumes decides.
     */
    private int compareBins(Bin bin1, Bin bin2) {
        int occupationDiff = -(int) (100.0 * (bin1.getVolume() / bin1.getBinType().volume) / 10.0) + (int) (100.0 * (bin2.getVolume() / bin2.getBinType().volume) / 10.0);
        if (occupationDiff != 0) {
            return occupationDiff;
        }
        return -BestFit2D.compareDoubles(bin1.getVolume(), bin2.getVolume());
    }

    private boolean tryRecreate(Solution remainingSolution, Objective lastObjective) {
        // The packer for this round gets 1 to 10 comparators from the front of the freshly
        // shuffled list, with a coin flip choosing BestFit2D or BestFitPacker.
        Collections.shuffle(this.comparators, this.random);
        if (this.random.nextBoolean()) {
            this.binHeuristic = new BestFit2D(this.instance, this.random, this.stackBuilder, this.comparators.subList(0, 1 + this.random.nextInt(10)), false);

        } else
            this.binHeuristic = new BestFitPacker(this.instance, this.random, this.stackBuilder, this.comparators.subList(0, 1 + this.random.nextInt(10)));

        // Keeps adding bins until every item is placed, or fails as soon as no bin type qualifies.
        while (!remainingSolution.isComplete()) {
            //Pick a bin that improve the objective
            // volume of the bins already used, less the first bin of the best solution
            this.free = remainingSolution.bins.stream().mapToDouble(bin -> bin.getBinType().volume).sum() - this.bestSolution.bins.get(0).getBinType().volume;
            Bin bestBin = pickBestBin(lastObjective, free);

            // Null means no bin type both stays under the threshold and fits an item; solve then
            // restarts.
            if (bestBin == null)
                return false;

            remainingSolution.add(bestBin);
            // Removes the newly placed items from the pool so the next pickBestBin packs only the
            // rest.
            this.unassignedItems.removeIf(remainingSolution::contains);
        }

        boolean valid = remainingSolution.validate();
        remainingSolution.computeObj(false);

        // The BinExchanger repair is tried only when the first objective component is no worse
        // than this round's threshold.
        if (!valid && remainingSolution.getObj().get(0) <= lastObjective.get(0)) {
            valid = (new BinExchanger(this.instance, this.random)).exchangeBins(remainingSolution, this.binHeuristic, this.startTimeMillis, this.timeoutMillis);

            if (valid) {
                remainingSolution.computeObj(false);
            }
        }

        // Still invalid: an empty bin of the first bin type is appended and the objective
        // recomputed.
        if (!valid) {
            // TODO kind of ugly for now :D
            remainingSolution.add(new Bin(instance.binTypes[0]));

            remainingSolution.computeObj(false);
        }

        assert (!remainingSolution.validate() || remainingSolution.validate(true));

        // An incomplete solution reports failure, which makes solve restart.
        if (!remainingSolution.isComplete()) {
            return false;
        }

        return true;
    }

    /**
     * Items stay in unassignedItems across rounds until tryRecreate places them or solve clears
     * the pool on restart.
     */
    private void ruinBin(Solution remainingSolution, Bin bin) {
        // move the items of the bin back to the unassigned items
        for (ItemAlloc itemAlloc : bin.items()) {
            this.unassignedItems.add(itemAlloc.item);
        }
        // The bin is removed only after its items are collected, so none leave the pool's reach.
        remainingSolution.remove(bin);
    }

    private Bin pickBestBin(Objective lastObjective, double free) {
        List<Bin> candidatesBins = new ArrayList<>(this.instance.binTypes.length);

        for (BinType binType : this.instance.binTypes) {
            // Skips bin types whose volume added to free reaches the threshold's first
            // component: with free 18 and a threshold of 30, a type of volume 12 is skipped
            // and one of volume 8 is tried.
            if (free + binType.volume >= lastObjective.get(0))
                continue;

            // Once time is up no further bin types are packed; candidates found so far still
            // compete.
            if (System.currentTimeMillis() - startTimeMillis > timeoutMillis) break;        // no time :(
            // Each pack gets the full current pool and whatever time budget is left.
            Bin candidateBin = this.binHeuristic.pack(binType, this.unassignedItems, this.timeoutMillis - (System.currentTimeMillis() - this.startTimeMillis));

            if (candidateBin.size() == 0) {
                continue;
            }

            candidatesBins.add(candidateBin);
        }

        if (candidatesBins.isEmpty())
            return null;

        // best-filled bins first, so the roulette favours them
        candidatesBins.sort(this::compareBins);

        // The roulette picks the index into the sorted candidates, so a random bin is returned
        // rather than always the first.
        return candidatesBins.get(this.roulette.select(candidatesBins.size()));
    }

}
