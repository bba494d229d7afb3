/*
 * Holds a row: items placed one after another, either along the length (x) or along the width (y),
 * as recorded by lengthWise. Adding an item grows the sum along the row's axis and the maximum
 * across it, then tells the owning layer to recompute its own totals. Positions are relative to
 * the layer, and absolute coordinates chain through layer and stack. updateData works out the
 * direction again from item positions and recomputes the sizes. validate checks rules C21 to C25
 * and then each item.
 */
package garnebex.model.solution;

import garnebex.model.instance.Instance;
import garnebex.useful.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

public class Row extends AllocationSet implements Comparable<Row>, Iterable<ItemAlloc> {
    public int idLayer = -1;
    public Layer layer = null;

    /**
     * A row can change direction only while it holds at most one item; the asserts in both add
     * methods enforce this.
     */
    private boolean lengthWise = true;
    private ArrayList<ItemAlloc> items = new ArrayList<>();

    public Row(final Instance instance) {
        super(instance);
    }

    /**
     * A single-item row always starts lengthwise.
     */
    public Row(final ItemAlloc patron) {
        this(patron.getInstance());
        addLengthWise(patron);
    }

    /**
     * Copies each item and adds it in the source row's direction, so the dimensions are rebuilt
     * and not copied; the layer link is not copied.
     */
    public Row(final Row o) {
        this(o.instance);

        o.forEach(io -> {
            if (o.lengthWise)
                addLengthWise(new ItemAlloc(io));
            else
                addWidthWise(new ItemAlloc(io));
        });

        this.x = o.x;
        this.y = o.y;
        this.z = o.z;
    }

    /**
     * Lengthwise placement adds the lengths and takes the maximum width and height: items 50x20
     * and 40x25 give length 90 and width 25. The layer is refreshed afterwards because this row's
     * dimensions just changed.
     */
    public void addLengthWise(final ItemAlloc i) {
        assert lengthWise || size() <= 1;
        height = Math.max(height, i.getHeight());
        length += i.getLength();
        width = Math.max(width, i.getWidth());
        weight += i.getWeight();
        i.row = this;

        if (!i.canRotate()) {
            cantRotate++;
        }

        items.add(i);
        nItems++;
        lengthWise = true;

        if (layer != null) {
            layer.updateData(false);
        }
    }

    /**
     * Mirrors addLengthWise with the axes swapped: widths add, while length and height take the
     * maximum.
     */
    public void addWidthWise(final ItemAlloc i) {
        assert !lengthWise || size() <= 1;
        height = Math.max(height, i.getHeight());
        length = Math.max(length, i.getLength());
        width += i.getWidth();
        weight += i.getWeight();
        i.row = this;

        if (!i.canRotate()) {
            cantRotate++;
        }

        items.add(i);
        nItems++;
        lengthWise = false;

        if (layer != null) {
            layer.updateData(false);
        }
    }

    @Override
    public void clear() {
        x = y = z = 0;
        height = width = length = 0;
        weight = 0.0;
        cantRotate = 0;
        nItems = 0;
        items.clear();
    }

    /**
     * Rows order by y, then by x.
     */
    @Override
    public int compareTo(final Row other) {
        if (y != other.y) {
            return y - other.y;
        } else {
            return x - other.x;
        }
    }

    public ItemAlloc get(int i) {
        return items.get(i);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getX0() {
        return x + (layer != null ? layer.getX0() : 0);
    }

    @Override
    public int getY0() {
        return y + (layer != null ? layer.getY0() : 0);
    }

    @Override
    public int getZ0() {
        // The row's own z is ignored; height comes only from the layer.
        return layer != null ? layer.getZ0() : 0;
    }

    @Override
    public boolean isMetal() {
        // to validate C28
        if (!items.isEmpty() && items.get(0).isMetal()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isLengthWise() {
        return lengthWise;
    }

    @Override
    public Iterator<ItemAlloc> itemsIterator() {
        return items.iterator();
    }

    /**
     * The removed item goes back to the origin and loses its row link. An emptied row is fully
     * cleared, including its position. Otherwise height and the cross-axis size are rescanned as
     * maxima, and the along-axis size drops by the item's size.
     */
    public void remove(final ItemAlloc i) {
        i.setPos(0, 0, 0);
        i.row = null;

        if (!i.canRotate()) {
            cantRotate--;
        }

        items.remove(i);
        nItems--;

        if (items.isEmpty()) {
            clear();
            return;
        }

        int maxHeight = 0, maxLength = 0, maxWidth = 0;
        for (final ItemAlloc item : items) {
            maxHeight = Math.max(maxHeight, item.getHeight());
            maxLength = Math.max(maxLength, item.getLength());
            maxWidth = Math.max(maxWidth, item.getWidth());
        }

        if (lengthWise) {
            height = maxHeight;
            length -= i.getLength();
            width = maxWidth;
            weight -= i.getWeight();
        } else {
            height = maxHeight;
            length = maxLength;
            width -= i.getWidth();
            weight -= i.getWeight();
        }
    }

    /**
     * Rotation is refused while any item cannot rotate. Otherwise the row's footprint is swapped,
     * each item that does rotate has its x and y exchanged, and the row runs along the other axis.
     */
    @Override
    public boolean rotate() {
        if (cantRotate > 0) {
            return false;
        }

        final int a = length;
        length = width;
        width = a;
        lengthWise = !lengthWise;

        for (final ItemAlloc i : items) {
            if (i.rotate()) {
                final int oldX = i.getX();
                i.setX(i.getY());
                i.setY(oldX);
            }
        }

        return true;
    }

    /**
     * The direction is worked out from positions: any item with y > 0 means widthwise. Items are
     * sorted before the sizes are rebuilt; weight and cantRotate are left as they are.
     */
    @Override
    public void updateData(boolean itemsToo) {
        lengthWise = true;
        height = width = length = 0;

        for (final ItemAlloc i : items) {
            if (i.getY()>0) {
                lengthWise = false;
                break;
            }
        }

        Collections.sort(items);

        if (lengthWise) {
            for (final ItemAlloc i : items) {
                length += i.getLength();
                width = Math.max(width, i.getWidth());
                height = Math.max(height, i.getHeight());
            }
        } else {
            for (final ItemAlloc i : items) {
                length = Math.max(length, i.getLength());
                width += i.getWidth();
                height = Math.max(height, i.getHeight());
            }
        }
    }

    @Override
    public boolean validate(boolean veryVerbose) {
        boolean valid = true;
        boolean dirHorizontal = true;
        Log.Output verbose = veryVerbose ? Log.Output.STDOUT : Log.Output.NONE;
        int x_ant = 0, y_ant = 0;

        // An item with x ≠ 0 and y = 0 shows the row runs along x; otherwise items are expected to
        // stack along y.
        for (final ItemAlloc i : this) {
            if (i.getX() != 0 && i.getY() == 0) {
                dirHorizontal = false;
                break;
            }
        }

        for (final ItemAlloc i : this) {
            if (i.getX() != x_ant || i.getY() != y_ant) {
                // Building this message reads the layer, stack and bin ids, so a row that fails
                // C21 must be attached to all three.
                Log.printTo(verbose, "C21 violated in row %-5d : items are not contiguous or not aligned (layer %d, stack %d, bin %d)", this.id, this.layer.id, this.layer.stack.id, this.layer.stack.bin.id);
                valid = false;
                break;
            } else if (dirHorizontal) {
                y_ant += i.getWidth();
            } else {
                x_ant += i.getLength();
            }
        }

        // Max number of items

        if (items.size() > instance.maxItemsPerRow) {
            Log.printTo(verbose, "C22 violated in row %-5d : number of items greater than the allowed: %d > %d", this.id, items.size(),instance.maxItemsPerRow);
            valid = false;
        }

        // Difference between lengths (items)

        if (dirHorizontal) {
            int maxLength = 0;
            for (final ItemAlloc io : this) {
                maxLength = Math.max(maxLength, io.getLength());
            }

            for (final ItemAlloc i : this) {
                if (maxLength / (double) i.getLength() > 1.0 + instance.tolItemSize) {
                    Log.printTo(verbose, "C23 violated in row %-5d : invalid length difference between rows; %d vs %d", this.id, maxLength, i.getLength());
                    valid = false;
                }
            }
        } else {
            int maxWidth = 0;
            for (final ItemAlloc io : this) {
                maxWidth = Math.max(maxWidth, io.getWidth());
            }

            for (final ItemAlloc i : this) {
                if (maxWidth / (double) i.getWidth() > 1.0 + instance.tolItemSize) {
                    Log.printTo(verbose, "C23 violated in row %-5d : invalid width difference between rows; %d vs %d", this.id, maxWidth, i.getWidth());
                    valid = false;
                }
            }
        }

        // Envelope

        int envLength = 0;
        int envWidth = 0;

        if (dirHorizontal) {
            for (final ItemAlloc i : this) {
                envLength = Math.max(envLength, i.getLength());
                envWidth += i.getWidth();
            }
        } else {
            for (final ItemAlloc i : this) {
                envLength += i.getLength();
                envWidth = Math.max(envWidth, i.getWidth());
            }
        }

        // The envelope rebuilt from the items must equal the row's stored length and width.
        if (envLength != this.getLength() || envWidth != this.getWidth()) {
            Log.printTo(verbose,"C25 violated in row %-5d : invalid envelope: %dx%d vs %dx%d", this.id, envLength, envWidth, this.getLength(), this.getWidth());
            valid = false;
        }

        // Item validation

        for (final ItemAlloc i : this) {
            // Item checks always run, so every failure is logged.
            valid &= i.validate(veryVerbose);
        }

        return valid;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Iterator<ItemAlloc> iterator() {
        return items.iterator();
    }

    @Override
    public void forEach(Consumer<? super ItemAlloc> action) {
        items.forEach(action);
    }

    @Override
    public Spliterator<ItemAlloc> spliterator() {
        return items.spliterator();
    }
}
