/*
 * Item materials, the conversion from the text in the item file, and the rule for which materials
 * may be combined.
 */
package garnebex.model.instance;

import garnebex.useful.Log;

public enum Material {
	METAL, WOOD, CARDBOARD, PLASTIC, material;
	
	private static final String STR_METAL = "METAL";
	private static final String STR_WOOD = "WOOD";
	private static final String STR_CARDBOARD = "CARDBOARD";
	private static final String STR_PLASTIC = "PLASTIC";
	
	/**
	 * Two materials are compatible when they are equal or when neither is METAL. So WOOD with
	 * PLASTIC is true, METAL with METAL is true, and METAL with WOOD is false.
	 */
	public final boolean isCompatible(Material mat) {
		if (this == mat)
			return true;
		if (mat != METAL && this != METAL)
			return true;
		return false;
	}//isCompatible
	
	public final boolean isMetal() {
		if (this == METAL)
			return true;
		return false;
	}
	
	public static Material get(final String material) {
		switch (material) {
		case STR_METAL:
			return Material.METAL;
		case STR_WOOD:
			return Material.WOOD;
		case STR_PLASTIC:
			return Material.PLASTIC;
		case STR_CARDBOARD:
			return Material.CARDBOARD;
		default:
			// Unrecognized text is logged and falls through to CARDBOARD; get never returns the
			// constant named material.
			Log.print("Invalid Material");
		}//switch
		
		return Material.CARDBOARD;
	}//get
}
