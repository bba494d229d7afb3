/*
 * An immutable container type read from one row of an instance's bin file, with area and volume
 * computed once at construction.
 */
package garnebex.model.instance;

public final class BinType {
	public final int id;
	public final Instance instance;
	public final String code;
	
	public final int length;
	public final int width;
	public final int height;
	
	public final double area;
	public final double volume;
	public final double maxWeight;
	
	
	public BinType(int id, Instance instance, String code,
			int length, int width, int height,
			double maxWeight) {
		this.id = id;
		this.instance = instance;
		this.code = code;
		
		this.length = length;
		this.width = width;
		this.height = height;
		
		// Each dimension is divided by 1000 before multiplying, so 1200 x 800 x 1000 gives an area
		// of 0.96 and a volume of 0.96.
		this.area = (length/1000.0)*(width/1000.0);
		this.volume = (length/1000.0)*(width/1000.0)*(height/1000.0);
		this.maxWeight = maxWeight;
	}//BinType
	
	//PUBLIC METHODS
	
	@Override
	public final String toString() {
		return String.format("%d - %s", id, code);
	}
}
