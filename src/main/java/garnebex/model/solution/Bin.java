/*
 * A bin of one BinType that holds an ordered list of stacks. It keeps running totals: item count,
 * the furthest stack end along X, area, volume, weight, a volume-weighted X centre and a
 * per-product item count. add updates these totals incrementally, while remove only adjusts the
 * item count, so updateData must run afterwards to rebuild every total from the stacks and recount
 * products. compareTo ranks bins by loaded volume, bin-0 feasibility, bin type volume and weight.
 * validate checks weight, overlap, boundaries and the bin-zero product limits, then each stack.
 */
package garnebex.model.solution;

import garnebex.algorithm.bins.bestfit.BestFit2D;
import garnebex.model.instance.BinType;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Product;
import garnebex.useful.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * A bin of a given type holding stacks.
 *
 */
public class Bin implements Comparable<Bin>, Iterable<Stack> {

	public final Instance instance;

	public int id;

	public boolean zero = false;
	public Solution solution = null;

	private BinType binType;

	/**
	 * Weighted mean of the stacks' X centres, rounded up: gravCenterX = ceil(sumGravCenterX /
	 * sumVolume), with both sums taken from the stacks.
	 */
	public double gravCenterX = 0;
	public double sumGravCenterX = 0;
	public double sumVolume = 0;

	private int nItems = 0;

	private int length = 0;
	private double area = 0;
	private double volume = 0;
	private double weight = 0;

	/**
	 * Indexed by Product.id; it is filled only by countProducts, so it is stale after add or
	 * remove until updateData or validate on bin 0 runs.
	 */
	private int[] productCount;

	private ArrayList<Stack> stacks = new ArrayList<>();

	/** true if no product count exceeds its bin 0 limit */
	private boolean bin0Feas = true;

	/**
	 * Cleared by add and remove and set again by updateData, which tells whether the cached totals
	 * reflect the current stacks.
	 */
	private boolean updated = true;

	public Bin(BinType binType) {
		super();
		this.instance = binType.instance;

		this.binType = binType;
		productCount = new int[instance.products.length];
	}

	public Bin(Bin bin) {
		// Each stack is deep-copied with the Stack copy constructor, and updateData(true) then
		// rebuilds all totals and product counts from the copies.
		this(bin.binType);
		for (Stack s : bin)
			add(new Stack(s));
		this.updateData(true);
	}

	public void add(Stack stack) {
		// The stack's idBin is its position in the list; length is the largest stack end rather
		// than a sum, because stacks carry their own X offsets.
		stack.idBin = stacks.size();
		stack.bin = this;

		stacks.add(stack);
		nItems += stack.nItems;
		length = Math.max(length, stack.getXE());
		area += stack.getArea();
		volume += stack.getVolume();
		weight += stack.getWeight();
		sumGravCenterX += stack.sumGravCenterX;
		sumVolume += stack.sumVolume;
		// Guards against dividing by a near-zero volume. For example, sumGravCenterX 5000.5 over
		// sumVolume 2 gives ceil(2500.25) = 2501.
		gravCenterX = (sumVolume < BestFit2D.PRECISION)? 0 : Math.ceil(sumGravCenterX / sumVolume);
		updated = false;
	}

	public boolean canRotate() {
		return false;
	}

	public void countProducts() {
		// Recounts items per product over every stack, then marks the bin infeasible for bin 0 as
		// soon as any product exceeds its getMaxBin0 limit.
		Arrays.fill(productCount, 0);
		for (ItemAlloc i : items())
			productCount[i.getProduct().id]++;

		bin0Feas = true;

		for (int i = 0; i < productCount.length; i++)
			if (productCount[i] > instance.products[i].getMaxBin0()) {
				bin0Feas = false;
				break;
			}
	}

	@Override
	public int compareTo(Bin bin) {
		// bin0Feas is read here but is only refreshed by countProducts, so bins changed by add
		// since their last updateData compare on a stale flag.
		int temp;

		// smaller loaded volume first
		if ((temp = Double.compare(volume, bin.volume)) != 0)
			return temp;

		// bins feasible for bin 0 first
		if (bin0Feas && !bin.bin0Feas)
			return -1;
		else if (!bin0Feas && bin.bin0Feas)
			return 1;

		// larger bin type volume first
		if ((temp = -Double.compare(binType.volume, bin.binType.volume)) != 0)
			return temp;

		// lowest weight first
		if ((temp = Double.compare(weight, bin.weight)) != 0)
			return temp;

		return 0;
	}

	public BinType getBinType() {
		return binType;
	}

	public int getId() {
		return this.id;
	}

	public int getHeight() {
		return binType.height;
	}

	public int getLength() {
		return length;
	}

	public int getNItems() {
		return nItems;
	}

	public int getProductCount(Product p) {
		return productCount[p.id];
	}

	public int getWidth() {
		return binType.width;
	}

	public double getArea() {
		return area;
	}

	public double getVolume() {
		return volume;
	}

	public double getWeight() {
		return weight;
	}

	public boolean isMetal() {
		return false;
	}

	public boolean isMandatory() {
		return false;
	}

	/** Returns if this bin is marked as zero */
	public boolean isZero() {
		return zero;
	}

	public Iterable<ItemAlloc> items() {
		return this::itemsIterator;
	}

	public Iterator<ItemAlloc> itemsIterator() {

		// An empty bin needs its own iterator because the general one below reads stacks.get(0) as
		// soon as it is created.
		if (this.size() == 0)
			return new Iterator<ItemAlloc>() {

				@Override
				public boolean hasNext() {
					return false;
				}

				@Override
				public ItemAlloc next() {
					return null;
				}

			};

		return new Iterator<ItemAlloc>() {

			private int index = 0;

			private Iterator<ItemAlloc> it = stacks.get(index).itemsIterator();

			@Override
			public boolean hasNext() {

				// When the current stack runs out, index is advanced and the next stack's iterator
				// is tried; the recursive call skips any stacks that have no items.
				if (it.hasNext())
					return true;
				else if (stacks.size()>++index) {
					it = stacks.get(index).itemsIterator();
					return hasNext();
				} else {	// no more stacks
					return false;
				}

			}

			@Override
			public ItemAlloc next() {
				// Only hasNext moves on to the next stack, so next must follow a hasNext call that
				// returned true, or it reads an exhausted stack iterator.
				return it.next();
			}

			@Override
			public void remove() {
				throw new Error("Method not implemented");
			}

		};

	}

	/** Removes the stack from this bin.
	 * Does not automatically update dimensions
	 */
	public void remove(Stack stack) {

		// Only nItems is adjusted here; length, area, volume, weight, gravity sums and the other
		// stacks' idBin stay as they were until updateData runs. If the bin belongs to a solution,
		// each of the stack's items is also removed from that solution.
		stack.bin = null;

		nItems -= stack.nItems;
		stacks.remove(stack);
		if (solution != null) {
			for (ItemAlloc it : stack.items()) {
				solution.remove(it);
			}
		}
		updated = false;
	}

	@Override
	public String toString() {
		return String.format("Bin #%d (%s)", id, this.getBinType());
	}

	public void updateData(boolean updateStacks) {

		nItems = 0;
		length = 0;
		weight = 0;
		volume = 0;
		area = 0;
		sumVolume = 0;
		sumGravCenterX = 0;

		// Renumbers idBin so positions close the gaps left by remove.
		for (int i=0; i<stacks.size(); i++) {
			Stack s = stacks.get(i);
			s.idBin = i;

			if (updateStacks) {
				s.updateData(updateStacks);
			}

			nItems += s.nItems;
			area += s.getArea();
			length = Math.max(length, s.getXE());
			volume += s.getVolume();
			weight += s.getWeight();
			sumGravCenterX += s.sumGravCenterX;
			sumVolume += s.sumVolume;
		}
		gravCenterX = (sumVolume < BestFit2D.PRECISION)? 0 : Math.ceil(sumGravCenterX / sumVolume);
		countProducts();
		updated = true;
	}

	public boolean validate() {
		return validate(false);
	}

	/** Check feasibility with respect to constraints (C2, C3, C4, C6) and of each stack. */
	public boolean validate(boolean verbose) {

		boolean valid = true;

		Log.Output outputLevel = verbose? Log.Output.STDOUT : Log.Output.NONE;

		// R2: check weight capacity
		double weight = 0;
		// Weight is summed again from the stacks' own weight fields instead of being taken from
		// the cached total, so the check does not depend on updateData.
		for (Stack s : this)
			weight += s.weight;

		if (weight > this.getBinType().maxWeight) {
			Log.printTo(outputLevel, "C2  violated in bin %-5d : weight of bin is %.2f > %.2f", id, weight, this.getBinType().maxWeight);
			valid = false;
		}

		// R3: check no-overlap
		for (int i=0; i < stacks.size(); i++) {
			for (int j=i+1; j < stacks.size(); j++) {
				// Taken afresh for each pair, so a swap below changes s1 for this pair only.
				Stack s1 = stacks.get(i);
				Stack s2 = stacks.get(j);

				// Each pair is ordered by X0, and Y is checked only if the X ranges intersect. For
				// example, stacks with X 0-1000 and 800-1800 intersect on X, and Y 0-500 against
				// 400-900 then counts as an overlap. Touching edges, where the end equals the next
				// start, do not count.
				if (s1.getX0() > s2.getX0()) {
					Stack t = s1;
					s1 = s2;
					s2 = t;
				}

				if (s1.getXE() > s2.getX0()) {
					if (s1.getY0() > s2.getY0()) {
						Stack t = s1;
						s1 = s2;
						s2 = t;
					}

					if (s1.getYE() > s2.getY0()) {
						Log.printTo(outputLevel, "C3  violated in bin %-5d : stacks %d and %d overlap", id, s1.id, s2.id);
						valid = false;
					}

				}
			}
		}

		// R4: check boundaries
		for (Stack s : this) {

			if(s.getXE() > this.getBinType().length) {
				Log.printTo(outputLevel, "C4  violated in bin %-5d : stack %d XE is not inside the bin (%d > %d)", id, s.id, s.getXE(), this.getBinType().length);
				valid = false;
			}
			if(s.getYE() > this.getBinType().width) {
				Log.printTo(outputLevel, "C4  violated in bin %-5d : stack %d YE is not inside the bin (%d > %d)", id, s.id, s.getYE(), this.getBinType().width);
				valid = false;
			}
			if(s.getZE() > this.getBinType().height) {
				Log.printTo(outputLevel, "C4  violated in bin %-5d : stack %d ZE is not inside the bin (%d > %d)", id, s.id, s.getZE(), this.getBinType().height);
				valid = false;
			}
		}

		// bin zero
		if (id == 0) {
			// The bin-zero limit is the product's size times tolItemProductDemands; for example,
			// size 10 with a tolerance of 1.5 allows 15.
			countProducts();
			for (int i = 0; i < productCount.length; i++) {
				if (productCount[i] > instance.products[i].size() * instance.tolItemProductDemands) {
					Log.printTo(outputLevel, "C6  violated in bin %-5d : excess of product %3d (%s): %d > %d", id, i, instance.products[i].code, productCount[i], (int)(instance.products[i].size() * instance.tolItemProductDemands));
					valid = false;
				}
			}
		}

		// The &= still calls validate on every stack after a failure, so all violations are
		// logged.
		for (Stack s : this)
			valid &= s.validate(verbose);

		return valid;
	}

	public static int compare(Bin b1, Bin b2) {
		return b1.compareTo(b2);
	}

	public Stack get(int i) {
		return stacks.get(i);
	}

	public int size() {
		return stacks.size();
	}

	public Iterator<Stack> iterator() {
		return stacks.iterator();
	}

	@Override
	public void forEach(Consumer<? super Stack> consumer) {
		this.stacks.forEach(consumer);
	}

	public Spliterator<Stack> spliterator() {
		return this.stacks.spliterator();
	}
}
