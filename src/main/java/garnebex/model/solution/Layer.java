/*
 * Holds a layer: rows of items laid side by side inside a stack, with running totals for item
 * count, height, width, length, weight and the rotation lock count. Adding or removing rows
 * updates those totals step by step, and updateData recomputes them from scratch and renumbers the
 * rows. Positions are kept relative to the owning stack, so absolute coordinates add the stack's
 * origin, and Row in turn adds this layer's origin. Rows point back to their layer through layer
 * and idLayer. validate checks the layer rules C15 to C28 and then asks every row to validate
 * itself.
 */
package garnebex.model.solution;

import garnebex.model.instance.Instance;
import garnebex.useful.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

public class Layer extends AllocationSet implements Comparable<Layer>,Iterable<Row> {
    /**
     * Starts at -1, and nothing in this class reads or sets it.
     */
    public int idStack=-1;
    /**
     * When non-null, its origin offsets this layer's coordinates, and add(ItemAlloc) asks it to
     * recompute its totals.
     */
    public Stack stack = null;
    /**
     * Top layers skip the C17 and C18 checks in validate and sort after non-top layers of equal
     * weight.
     */
    public boolean top = false;

    /**
     * Rows stay in insertion order; each row's idLayer equals its index here, and updateData
     * rewrites it.
     */
    private ArrayList<Row> rows=new ArrayList<Row>();

    public Layer(Instance instance) {
        super(instance);
    }

    /**
     * Each row is deep-copied through Row(Row), so the copy shares no rows with the source; stack,
     * top and idStack keep their defaults instead of being copied.
     */
    public Layer(Layer o) {
        this(o.instance);

        for(Row row : o) add(new Row(row));

        this.x=o.x;
        this.y=o.y;
        this.z=o.z;
    }

    public Layer(ItemAlloc patron)
    {
        this(patron.getInstance());
        add(new Row(patron));
    }

    /**
     * The given row is adopted, not copied, so its layer pointer and idLayer now refer to this
     * layer.
     */
    public Layer(Row patron)
    {
        this(patron.instance);
        add(patron);
    }

    public void add(ItemAlloc i) {
        Row r0=new Row(i);
        add(r0);

        if (stack!=null)
            stack.updateData(false);
    }

    /**
     * Rows are placed along the width axis, so widths add while length and height take the
     * maximum: rows of 100x40 and 80x30 (length x width) give length 100 and width 70. idLayer is
     * set before the append, so it equals the new row's index.
     */
    public void add(Row r) {
        nItems += r.size();
        height = Math.max(height,r.getHeight());
        width += r.getWidth();
        length = Math.max(length, r.getLength());
        weight += r.getWeight();
        cantRotate += r.cantRotate;
        r.idLayer = rows.size();
        r.layer=this;
        rows.add(r);
    }

    @Override
    public void clear() {
        rows.clear();
        updateData(false);
    }

    /**
     * Heavier layers sort first because the weight comparison is negated: for weights 5 and 3,
     * compare gives 1, and the negated -1 puts the 5 first. Only on equal weight with different
     * top flags does the top layer go after the other; otherwise equal weights compare as 0.
     */
    @Override
    public int compareTo(Layer other) {

        int result;
        if ((result=-Double.compare(this.getWeight(),other.getWeight()))==0 && this.top!=other.top)
            if (this.top)
                return +1;
            else
                return -1;
        else
            return result;
    }

    @Override
    public int getId() {
        return id;
    }

    public Row get(int i) {
        return rows.get(i);
    }

    /**
     * Absolute x is the local offset plus the stack's absolute origin, or the local offset alone
     * when no stack is attached; y and z below follow the same rule.
     */
    @Override
    public int getX0() {
        return x + (stack != null ? stack.getX0() : 0);
    }

    @Override
    public int getY0() {
        return y + (stack != null ? stack.getY0() : 0);
    }

    @Override
    public int getZ0() {
        return z + (stack != null ? stack.getZ0() : 0);
    }

    @Override
    public boolean isMetal() {
        // to validate C28
        if (!rows.isEmpty() && rows.get(0).isMetal())
            return true;
        else
            return false;
    }

    public boolean isTop() {
        return top;
    }

    @Override
    public Iterator<ItemAlloc> itemsIterator() {
        if (size()==0)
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
        else
            return new Iterator<ItemAlloc>() {
                private int index=0;
                private Iterator<ItemAlloc> it=rows.get(index).itemsIterator();

                @Override
                public boolean hasNext() {
                    if (it.hasNext()) {
                        return true;
                    } else {
                        // The pre-increment visits each row once, and the recursive call skips
                        // rows that have no items.
                        if (rows.size()>++index) {
                            it = rows.get(index).itemsIterator();
                            return hasNext();
                        } else {
                            return false;
                        }
                    }
                }

                @Override
                public ItemAlloc next() {
                    // Relies on hasNext having moved to a row that still has items; calling next
                    // at the end of a row without hasNext uses the spent row iterator.
                    return it.next();
                }

                @Override
                public void remove() {
                    throw new Error("Method not implemented");
                }
            };
    }

    /**
     * Returns true when any item differs from the layer height, or when the layer is shorter or
     * narrower than the stack beyond the tolerance.
     */
    public boolean mustBeTop() {
        // items in layer not regular?

        for (ItemAlloc item : items())
            if (item.getHeight() != height)
                return true;


        // invalid width or length differences between rows?

        if (stack!=null) {
            // With a stack length of 1000 and tolRowSize 0.1, the threshold is 1000/1.1 ≈ 909.1,
            // so a layer of length 900 must be top.
            if (this.length < stack.length / (1.0+instance.tolRowSize))
                return true;

            if (this.width  < stack.width  / (1.0+instance.tolRowSize))
                return true;
        }

        return false;
    }

    public void remove(Row r) {
        rows.remove(r);

        nItems -= r.size();
        // Height is taken from the tallest remaining row, or 0 when none remain.
        height = rows.stream().mapToInt(Row::getHeight).max().orElse(0);
        width -= r.getWidth();
        weight -= r.getWeight();
        cantRotate -= r.cantRotate;

        // The length is scanned again only when the removed row may have held the maximum;
        // otherwise the current maximum still stands.
        if (length==r.getLength()) {
            length = 0;
            for(Row row : rows)    // TODO: optimize
                length = Math.max(length,row.getLength());
        }
    }

    /**
     * Rotation is refused while cantRotate is positive. Otherwise the layer's footprint and each
     * row's footprint are swapped, and each row's x and y offsets are exchanged, so rows that ran
     * along y now run along x.
     */
    @Override
    public boolean rotate() {
        if (cantRotate>0) {
            return false;
        }

        int a = width;
        width = length;
        length = a;

        for(Row r : rows) {
            r.rotate();

            a = r.x;
            r.x = r.y;
            r.y = a;
        }

        return true;
    }

    public void update(Row r) {
    }

    /**
     * With rowsToo set, rows are refreshed first so their dimensions are current before they are
     * summed here. Weight and volume are summed from the items themselves rather than from row
     * totals.
     */
    @Override
    public void updateData(boolean rowsToo) {
        nItems=0;
        cantRotate=0;
        height=0;
        width=0;
        length=0;
        weight=0.0;
        volume=0.0;

        if (rowsToo)
            rows.forEach(row -> row.updateData(true));

        for(int ii=0;ii<rows.size();ii++) {
            Row r=rows.get(ii);
            r.idLayer=ii;

            nItems += r.size();
            cantRotate += r.cantRotate;
            length = Math.max(length,r.getLength());
            width += r.getWidth();
            height = Math.max(height,r.getHeight());
            for(ItemAlloc i : r) {
                weight += i.getWeight();
                volume += i.getVolume();
            }
        }
    }

    @Override
    public boolean validate() {
        return validate(false);
    }

    @Override
    public boolean validate(boolean veryVerbose) {
        boolean valid=true;
        boolean dirHorizontal=true;
        Log.Output verbose= veryVerbose ? Log.Output.STDOUT : Log.Output.NONE;
        int x_ant=0,y_ant=0;

        // The layout counts as horizontal (rows stacked along y) only when every row starts at x =
        // 0; one nonzero x switches the checks to the x axis.
        for(Row r : this)
            if (r.x != 0) {
                dirHorizontal = false;
                break;
            }

        // Each row must begin exactly where the previous one ended: widths 40 then 30 mean y
        // positions 0 and 40. The scan stops at the first gap.
        for(Row r : this) {
            if (r.x != x_ant || r.y != y_ant) {
                Log.printTo(verbose,"C15 violated in layer %-3d : rows are not contiguous or not aligned",this.id);
                valid = false;
                break;
            } else if (dirHorizontal)
                y_ant += r.getWidth();
            else
                x_ant += r.getLength();
        }

        // Max number of rows

        if (rows.size()>instance.maxRowsPerLayer) {
            Log.printTo(verbose,"C16 violated in layer %-3d : number of rows greater than the allowed: %d > %d",this.id,rows.size(),instance.maxRowsPerLayer);
            valid=false;
        }

        // Difference between lengths (rows)

        if (!isTop()) {
            if (dirHorizontal) {
                int maxLength=0;
                for(Row r2 : rows)
                    maxLength = Math.max(maxLength,r2.getLength());

                for(Row r : rows)
                    if (maxLength/(double) r.getLength() > 1.0+instance.tolRowSize) {
                        Log.printTo(verbose, "C17 violated in layer %-3d : invalid length difference between rows; %d vs %d", this.id, maxLength, r.getLength());
                        valid = false;
                    }
            } else {
                int maxWidth=0;
                for(Row r2 : rows)
                    maxWidth = Math.max(maxWidth,r2.getWidth());

                for(Row r : rows)
                    if (maxWidth/(double) r.getWidth() > 1.0+instance.tolRowSize) {
                        Log.printTo(verbose, "C17 violated in layer %-3d : invalid width difference between rows; %d vs %d", this.id, maxWidth, r.getWidth());
                        valid = false;
                    }
            }
        }

        // Regular height

        if (!isTop())
            for(Row r : this)
                for(ItemAlloc i : r)
                    if (i.getHeight() != this.getHeight()) {
                        Log.printTo(verbose, "C18 violated in layer %-3d : invalid height for item in layer; %d vs %d", this.id, i.getHeight(), this.getHeight());
                        valid = false;
                    }

        // Envelope

        int envLength=0, envWidth=0;

        // The envelope is rebuilt from the rows along the detected direction and must match the
        // stored length and width.
        if (dirHorizontal) {
            for(Row r : this) {
                envLength = Math.max(envLength, r.getLength());
                envWidth += r.getWidth();
            }
        } else {
            for(Row r : this) {
                envLength += r.getLength();
                envWidth = Math.max(envWidth, r.getWidth());
            }
        }

        if (envLength != this.getLength() || envWidth != this.getWidth()) {
            Log.printTo(verbose,"C20 violated in layer %-3d : invalid envelope: %dx%d vs %dx%d", this.id,envLength, envWidth, this.getLength(), this.getWidth());
            valid = false;
        }

        // Just one metal item in the layer

        if (isMetal() && (rows.size()>1 || rows.get(0).size()>1)) {
            Log.printTo(verbose,"C28 violated in layer %-3d : more than one metal item in the layer", this.id);
            valid = false;
        }

        // Row validation

        for(Row r : this)
            valid &= r.validate(veryVerbose);

        return valid;
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void forEach(Consumer<? super Row> action) {
        rows.forEach(action);
    }

    @Override
    public Spliterator<Row> spliterator() {
        return rows.spliterator();
    }
}
