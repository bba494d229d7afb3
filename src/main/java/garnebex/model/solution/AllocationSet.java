/*
 * Base state for a group of placed items that is handled as one box. It keeps the group's cached
 * dimensions, weight, position and rotation lock, and answers the Bin2 size queries from them.
 * Subclasses supply the origin, the contents, rotation, validation and the refresh of the cached
 * values through updateData. The end coordinates add the cached extents to the subclass origin, so
 * they are only current after updateData. A set counts as active once it is attached to a solution
 * and has a non-negative id.
 */
package garnebex.model.solution;

import garnebex.model.Bin2;
import garnebex.model.instance.Instance;

/**
 * Abstract set of ItemAllocs placed together.
 *
 */
public abstract class AllocationSet implements Bin2 {

	public int id = -1;

	public final Instance instance;
	public Solution solution = null;

	public int nItems = 0;
	protected int length = 0;
	protected int width = 0;
	protected int height = 0;
	protected double volume = 0;
	protected double weight = 0;

	protected int x = 0, y = 0, z = 0;

	/**
	 * Rotation of the whole set is allowed only while this is exactly zero; any nonzero value
	 * blocks it in canRotate.
	 */
	protected int cantRotate = 0;

	public AllocationSet(Instance instance) {
		super();
		this.instance = instance;
	}

	/**
	 * Can this set be rotated? Only if no part of it forbids rotation.
	 */
	@Override
	public boolean canRotate() {
		if (cantRotate == 0)
			return true;
		else {
			return false;
		}
	}

	/** Clears all inner references */
	public abstract void clear();

	@Override
	public double getArea() {
		// Integer dimensions are divided by 1000.0, which makes the product floating-point so it
		// cannot overflow int; for example, 2000 by 1500 gives an area of 3.0.
		return (length / 1000.0) *
				(width / 1000.0);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public double getVolume() {
		return (length / 1000.0) *
				(width / 1000.0) *
				(height / 1000.0);
	}

	@Override
	public double getWeight() {
		return weight;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public abstract int getX0();
	public abstract int getY0();
	public abstract int getZ0();

	/**
	 * The end coordinate is the subclass origin plus the cached length, so it stays stale until
	 * updateData has refreshed length.
	 */
	public int getXE() {
		return this.getX0() + length;
	}

	public int getYE() {
		return this.getY0() + width;
	}

	public int getZE() {
		return this.getZ0() + height;
	}

	@Override
	public boolean hasPriority() {
		return false;
	}

	/** Returns if this alloc can be considered active
	 * (it belongs to a solution and has its id set) */
	public boolean isEnabled() {
		if (this.solution == null || this.id < 0)
			return false;
		else
			return true;
	}

	/** Returns if this alloc contains a metal item */
	public abstract boolean isMetal();

	public Iterable<ItemAlloc> items() {
		// The method reference builds a new Iterable on each call, and each loop over it asks the
		// subclass for a fresh itemsIterator.
		return this::itemsIterator;
	}

	public abstract boolean rotate();

	/** Only set the position  */
	public void setPos(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public abstract int size();

	/** Update the internal data */
	public abstract void updateData(boolean updateStacks);

	public boolean validate() {
		return validate(false);
	}

	/** Validate structure. */
	public abstract boolean validate(boolean verbose);
}
