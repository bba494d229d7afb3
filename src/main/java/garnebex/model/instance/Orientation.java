/*
 * How an item may be placed, converted from the orientation column of the item file.
 */
package garnebex.model.instance;

public enum Orientation {
	LENGTHWISE, WIDTHWISE, FREE;
	
	private static final String STR_LENGTHWISE = "LENGTHWISE";
	private static final String STR_WIDTHWISE = "WIDTHWISE";
	private static final String STR_FREE = "";
	
	public static Orientation get(final String orientation) {
		switch(orientation) {
		// Any text other than the two named orientations, including the STR_FREE value, yields
		// FREE, so this method never fails.
		case STR_FREE:
			return Orientation.FREE;
		case STR_LENGTHWISE:
			return Orientation.LENGTHWISE;
		case STR_WIDTHWISE:
			return Orientation.WIDTHWISE;
		default:
			return Orientation.FREE;
		}//switch
	}//get
}
