/*
 * Placement of one item inside a row: it stores the item, its coordinates relative to the row and
 * whether length and width are swapped in the XY plane. Absolute positions add the row's origin.
 * The stack and bin are reached through row.layer.stack, and the layer through row.layer, with
 * null returned when a link is missing. It also serves as a one-element Bin2, so code that walks
 * allocation sets can treat a lone item the same way. Allocations order by X, then Y.
 */
package garnebex.model.solution;

import garnebex.model.Bin2;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.model.instance.Material;
import garnebex.model.instance.Orientation;
import garnebex.model.instance.Product;
import garnebex.useful.Log;

import java.util.Iterator;

public class ItemAlloc implements Bin2, Comparable<ItemAlloc> {

	/** Full solution */
	public Solution solution;

	/** Row containing this item */
	public Row row = null;

	public Item item;

	/** Index inside its row */
	public int idRow = -1;

	/** true if item is rotated (XY plane) */
	private boolean rotated = false;

	private int x, y, z;

	public ItemAlloc(Item item) {
		super();
		this.item = item;
		// rotated is true when the orientation puts the other side along X. For example,
		// LENGTHWISE with length 800 and width 1200 gives true, which fails the following
		// assertion when assertions are enabled.
		this.rotated =
				(item.orientation == Orientation.LENGTHWISE && item.length < item.width) ||
				(item.orientation == Orientation.WIDTHWISE && item.length > item.width);

		assert(rotated == false);
	}

	public ItemAlloc(ItemAlloc i) {
		// this(i.item) recomputes rotated from the orientation, so the copied flag must be
		// assigned afterwards to keep the source's state.
		this(i.item);
		this.x = i.x;
		this.y = i.y;
		this.z = i.z;
		this.rotated = i.rotated;
	}

	@Override
	public boolean canRotate() {
		return item.canRotate;
	}

	@Override
	public int compareTo(ItemAlloc b) {
		// Z is ignored, so two allocations that differ only in Z compare as equal.
		if (x != b.x)
			return x - b.x;
		else
			return y - b.y;
	}

	@Override
	public double getArea() {
		return item.area;
	}

	public Bin getBin() {
		// Catching NullPointerException turns a missing row, layer or stack into a null result.
		try {
			return row.layer.stack.bin;
		} catch (NullPointerException e) {
			return null;
		}
	}

	public Layer getLayer() {
		try {
			return row.layer;
		} catch (NullPointerException e) {
			return null;
		}
	}

	@Override
	public int getHeight() {
		return item.height;
	}

	@Override
	public int getId() {
		return item.id;
	}

	public Instance getInstance() {
		return item.instance;
	}

	@Override
	public int getLength() {
		// While rotated, length and width swap; for example, an 800 by 1200 item reports length
		// 1200 and width 800.
		return rotated? item.width : item.length;
	}

	public Material getMaterial() {
		return item.material;
	}

	public Orientation getOrientation() {
		return item.orientation;
	}

	public Product getProduct() {
		return item.product;
	}

	public Stack getStack() {
		try {
			return row.layer.stack;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/** Coordinates with the axes in transposed order */
	public int getTransX() {
		// The axes are relabelled so that transposed X, Y and Z are the absolute Y0, Z0 and X0.
		return getY0();
	}

	public int getTransY() {
		return getZ0();
	}

	public int getTransZ() {
		return getX0();
	}

	@Override
	public double getVolume() {
		return item.volume;
	}

	@Override
	public double getWeight() {
		return item.weight;
	}

	@Override
	public int getWidth() {
		return rotated? item.length : item.width;
	}

	/** Returns relative position inside its row */
	public int getX() {
		return x;
	}

	/** Returns relative position inside its row */
	public int getY() {
		return y;
	}

	/** Returns relative position inside its row */
	public int getZ() {
		return z;
	}

	/** Returns position including the offset of its row */
	public int getX0() {
		// Without a row, the relative coordinates are returned as absolute ones.
		return this.x + (this.row != null? this.row.getX0() : 0);
	}

	/** Returns position including the offset of its row */
	public int getY0() {
		return this.y + (this.row != null? this.row.getY0() : 0);
	}

	/** Returns position including the offset of its row */
	public int getZ0() {
		return this.z + (this.row != null? this.row.getZ0() : 0);
	}

	public int getXE() {
		return this.getX0() + getLength();
	}

	public int getYE() {
		return this.getY0() + getWidth();
	}

	public int getZE() {
		return this.getZ0() + getHeight();
	}

	public boolean hasPriority() {
		return item.hasPriority();
	}

	public boolean isMetal() {
		return item.metal;
	}

	public boolean isRotated() {
		return rotated;
	}

	/** Iterates over this single item */
	public Iterable<ItemAlloc> items() {
		return this::itemsIterator;
	}

	/** Iterates over this single item */
	@Override
	public Iterator<ItemAlloc> itemsIterator() {
		return new Iterator<ItemAlloc>() {

			int index = 0;

			@Override
			public boolean hasNext() {
				// Yields exactly one element: hasNext is true until next has been called once.
				if (index == 0)
					return true;
				else
					return false;
			}

			@Override
			public ItemAlloc next() {
				index++;
				return ItemAlloc.this;
			}

		};
	}

	/** Rotates, inverting length and width */
	public boolean rotate() {

		// Only FREE orientation may toggle here, which is separate from item.canRotate used by
		// canRotate and validate. Since the call toggles, calling it twice restores the original
		// state.
		if (this.item.orientation != Orientation.FREE)
			return false;

		rotated = !rotated;

		return true;
	}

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

	public void updateData(boolean updateLowerLevel) {}

	public boolean validate() {
		return validate(false);
	}

	/** Validate feasibility */
	public boolean validate(boolean verbose) {

		boolean valid = true;

		Log.Output outputLevel = verbose? Log.Output.STDOUT : Log.Output.NONE;

		// R1: check rotations
		if (!this.canRotate() && this.rotated) {
			Log.printTo(outputLevel, "C1 violated :: item %d (product %s) cannot be rotated", item.id, item.product.code);
			valid = false;
		}

		return valid;
	}

}
