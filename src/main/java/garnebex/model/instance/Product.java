/*
 * A group of items that share a product code, stored as indexes into the instance's item array.
 * setItems must be called once before get, size or iteration, since all three read the index
 * array.
 */
package garnebex.model.instance;

import garnebex.useful.Log;

import java.util.ArrayList;
import java.util.Iterator;

public final class Product implements Iterable<Item> {
	public final Instance instance;
	public final int id;
	public final String code;
	
	private int maxBin0 = 0;
	/**
	 * Null until setItems is called; later calls are logged and ignored, so the first list is the
	 * one that stays.
	 */
	private int[] itemsId = null;
	
	public Product(Instance instance, int id, String code) {
		this.instance = instance;
		this.id = id;
		this.code = code;
	}//Product
	
	/**
	 * Maps a position in this product's own list to the instance item with that id.
	 */
	public final Item get(final int index) {
		return instance.items[itemsId[index]];
	}//get
	
	public final int getMaxBin0() {
		return maxBin0;
	}//getMaxBin0
	
	public final void setItems(final ArrayList<Integer> itemsIdList) {
		if (itemsId == null) {
			itemsId = new int[itemsIdList.size()];
			for (int i=0; i<itemsIdList.size(); i++)
				itemsId[i] = itemsIdList.get(i);
			// The value is rounded down: a tolerance of 0.2 with 7 items gives 1.4, which becomes
			// 1.
			maxBin0 = (int)(instance.tolItemProductDemands*itemsId.length);
		} else {
			Log.print("Trying to call Product.setItems(ArrayList) for the second time.\n");
		}
	}//setItems

	//PUBLIC METHODS
	
	@Override
	public final String toString() {
		return code;
	}
	
	@Override
	public final Iterator<Item> iterator() {
		return new Iterator<Item>() {
			
			int index = 0;
			
			@Override
			public final boolean hasNext() {
				return index < itemsId.length ? true : false;
			}
			
			@Override
			public final Item next() {
				// Does not check hasNext; a call past the end throws
				// ArrayIndexOutOfBoundsException.
				return instance.items[itemsId[index++]];
			}
		};
	}
	
	public final int size() {
		return itemsId.length;
	}
}
