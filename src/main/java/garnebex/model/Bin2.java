/*
 * A packable bin that also lets callers walk through the item allocations placed in it.
 */
package garnebex.model;

import garnebex.model.solution.ItemAlloc;

import java.util.Iterator;

public interface Bin2 extends Packable {

	Iterator<ItemAlloc> itemsIterator();

}
