/*
 * One item read from the item file, stored as a Packable with its placement orientation already
 * applied. Its length and width are swapped when the orientation is WIDTHWISE. It records whether
 * it may rotate and whether it is metal, and it judges priority against its instance's weight
 * limit.
 */
package garnebex.model.instance;

import garnebex.model.Packable;

public final class Item implements Packable {
	public final int id;
	public final Instance instance;
	public final String code;
	
	public final int length;
	public final int width;
	public final int height;

	public final double area;
	public final double volume;
	public final double weight;
	public final Material material;
	public final Orientation orientation;

	public final Product product;
	public final boolean canRotate;
	public final boolean metal;
	
	public Item(int id, Instance instance, String code, int length, int width, int height, double weight, Material material, Orientation orientation, Product product) {
		this.id = id;
		this.instance = instance;
		this.code = code;
		
		// WIDTHWISE swaps the two sides. An item given as 1200 x 800 is stored with length 800 and
		// width 1200.
		this.length = (orientation == Orientation.WIDTHWISE) ? width : length;
		this.width =  (orientation == Orientation.WIDTHWISE) ? length : width;
		this.height = height;
		
		// Area and volume use the unswapped parameters; the product does not depend on the order
		// of the sides.
		this.area = (width/1000.0)*(length/1000.0);
		this.volume = (length/1000.0)*(width/1000.0)*(height/1000.0);
		this.weight = weight;
		this.material = material;
		this.orientation = orientation;
		
		this.product = product;
		// Only a FREE item with unequal sides can rotate. A square rotated by 90 degrees is
		// unchanged, so rotation is never offered for it.
		this.canRotate = (orientation == Orientation.FREE && length != width) ? true : false;
		// Material.get never returns null, so items built from the reader always have a material
		// here.
		this.metal = this.material.isMetal();
	}//Item

	//PUBLIC METHODS

	@Override
	public final boolean canRotate() {
		return canRotate;
	}

	@Override
	public final double getArea() {
		return area;
	}

	@Override
	public final int getId() {
		return id;
	}

	@Override
	public final int getHeight() {
		return height;
	}

	@Override
	public final int getLength() {
		return length;
	}

	@Override
	public final double getWeight() {
		return weight;
	}

	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final double getVolume() {
		return volume;
	}
	
	@Override
	public final boolean hasPriority() {
		// An item has priority when its own weight exceeds the instance's maxWeightAboveItem.
		if (weight > instance.maxWeightAboveItem)
			return true;
		return false;
	}

	public final boolean isMetal() {
		return metal;
	}
}
