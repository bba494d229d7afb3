/*
 * A common read-only view of id, dimensions, area, volume, weight, rotation and priority, which
 * Item implements for packing code.
 */
package garnebex.model;

public interface Packable {

	public int getId();
	public int getHeight();
	public int getLength();
	public int getWidth();
	public double getArea();
	public double getVolume();
	public double getWeight();
	
	public boolean canRotate();
	public boolean hasPriority();
	
}
