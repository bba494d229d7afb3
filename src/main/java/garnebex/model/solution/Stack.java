/*
 * Models a vertical pile of layers placed in a bin, holding totals of item count, dimensions,
 * weight and rotation blocks that are derived from its layers. add keeps the totals up to date
 * incrementally, while updateData rebuilds them from scratch, sorting the layers and assigning
 * each one its index, top flag and z offset. itemsIterator flattens the layers into one stream of
 * item placements. validate checks the stack against the numbered packing constraints and then
 * validates every layer, printing violations only in debug mode.
 */
package garnebex.model.solution;

import garnebex.model.instance.Instance;
import garnebex.useful.Log.Output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

import static garnebex.useful.Log.Output.NONE;
import static garnebex.useful.Log.Output.STDOUT;
import static garnebex.useful.Log.printTo;
import static java.lang.Math.max;
import static java.lang.Math.min;

public class Stack extends AllocationSet implements Iterable<Layer> {
    public int idBin = -1;
    public Bin bin = null;

    /**
     * Filled by updateData as the sum of each item's volume times the midpoint of its x-extent; an
     * item of volume 2 spanning x 0..10 adds 10. Divided by sumVolume it gives the volume-weighted
     * centre in x.
     */
    public double sumGravCenterX = 0.0;
    public double sumVolume = 0.0;
    /**
     * Total weight of every layer except the bottom one, set by updateData and compared in the C29
     * check.
     */
    public double weightOnBottom = 0.0;

    // The following variable must be private and it must be updated accordingly !!!
    private ArrayList<Layer> layers;

    public Stack(Instance instance) {
        super(instance);
        layers = new ArrayList<>();
    }

    public Stack(ItemAlloc i) {
        this(i.getInstance());
        add(new Layer(i));
    }

    public Stack(Layer l) {
        this(l.instance);
        add(l);
    }

    public Stack(Row g) {
        this(g.instance);
        add(new Layer(g));
    }

    /**
     * Layers are copied one by one through add, so the totals are rebuilt from the copies; only
     * id, x and y are taken directly from the source.
     */
    public Stack(Stack stack) {
        this(stack.instance);

        for (Layer l : stack) {
            add(new Layer(l));
        }

        id = stack.id;
        x = stack.x;
        y = stack.y;
    }

    /**
     * idStack is set to the position before sorting, so after the sort it may not match the
     * layer's index until updateData reassigns it.
     */
    public void add(Layer l) {
        nItems += l.nItems;
        length = Math.max(length, l.getLength());
        width = Math.max(width, l.getWidth());
        height += l.height;
        weight += l.weight;
        if (!l.canRotate())
            cantRotate++;

        l.stack = this;
        l.idStack = layers.size();
        layers.add(l);

        Collections.sort(layers);
    }

    /**
     * The layer list is emptied and the totals are reset with it, so a cleared stack can be filled
     * again.
     */
    @Override
    public void clear() {
        layers.clear();
        updateData(false);
    }

    public Layer get(int index) {
        return layers.get(index);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getX0() {
        return x;
    }

    @Override
    public int getY0() {
        return y;
    }

    @Override
    public int getZ0() {
        return z;
    }

    /**
     * Metal status is decided by the bottom layer alone; an empty stack is not metal.
     */
    @Override
    public boolean isMetal() {
        if (layers.isEmpty() || !layers.get(0).isMetal())
            return false;
        return true;
    }

    @Override
    public Iterator<ItemAlloc> itemsIterator() {
        // An empty stack gets a separate iterator because the general one reads layers.get(0) when
        // it is created.
        if (size() == 0) {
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
        } else {
            return new Iterator<ItemAlloc>() {
                private int index = 0;
                private Iterator<ItemAlloc> it = layers.get(index).itemsIterator();

                @Override
                public boolean hasNext() {
                    // When the current layer is exhausted, the iterator moves on to the next layer
                    // and recurses, so empty layers are skipped; next() only crosses layers if
                    // hasNext() was called first.
                    if (!it.hasNext()) {
                        if (layers.size() > index + 1) {
                            index++;
                            it = layers.get(index).itemsIterator();
                            return hasNext();
                        } else
                            return false;
                    }
                    return true;
                }

                @Override
                public ItemAlloc next() {
                    return it.next();
                }

                @Override
                public void remove() {
                    throw new Error("Method not implemented");
                }
            };
        }
    }

    public void remove(Layer l) {
        height -= l.getHeight();
        // Length and width are the largest of the layers that remain.
        length = layers.stream().filter(o -> o != l).mapToInt(Layer::getLength).max().orElse(0);
        width = layers.stream().filter(o -> o != l).mapToInt(Layer::getWidth).max().orElse(0);
        weight -= l.getWeight();
        l.stack = null;
        // cantRotate counts layers that block rotation, so removing such a layer releases one
        // block.
        if (!l.canRotate())
            cantRotate--;
        layers.remove(l);
        nItems -= l.nItems;
    }

    @Override
    public boolean rotate() {
        // Rotation is refused whenever any layer blocks it; otherwise width and length are swapped
        // here and in every layer.
        if (cantRotate > 0)
            return false;

        int auxDim = width;
        width = length;
        length = auxDim;

        for (Layer l : layers)
            l.rotate();

        return true;
    }

    @Override
    public void updateData(boolean updateLayers) {
        nItems = 0;
        cantRotate = 0;
        sumVolume = 0;
        sumGravCenterX = 0;
        height = 0;
        width = 0;
        length = 0;
        weight = 0;
        volume = 0;
        weightOnBottom = 0;

        // When requested, layers refresh their own data first, so the sums below read their
        // current values.
        if (updateLayers)
            layers.forEach(l -> l.updateData(updateLayers));

        Collections.sort(layers);
        for (int i = 0; i < layers.size(); i++) {
            Layer l = layers.get(i);
            l.idStack = i;
            // Only the last layer after sorting is marked as top.
            l.top = i == layers.size() - 1;
            // z is the height accumulated below the layer: heights 100 and 50 give z 0 and 100.
            l.z = height;
            nItems += l.nItems;
            cantRotate += l.cantRotate;
            length = Math.max(length, l.getLength());
            width = Math.max(width, l.getWidth());
            height += l.getHeight();
            weight += l.getWeight();
            // The bottom layer's own weight is excluded, leaving only the load it carries.
            weightOnBottom += l == layers.get(0) ? 0.0 : l.getWeight();

            for (Row r : l)
                for (ItemAlloc i2 : r) {
                    sumGravCenterX += i2.getVolume() * (i2.getX0() + i2.getXE()) / 2.0;
                    sumVolume += i2.getVolume();
                }
        }
        // Each dimension is divided by 1000 before multiplying, so 2000 x 1000 x 500 gives a
        // volume of 1.0.
        volume = (length / 1000.0) * (width / 1000.0) * (height / 1000.0);
    }

    @Override
    public boolean validate() {
        return validate(false);
    }

    @Override
    public boolean validate(boolean debug) {
        boolean ok = true;
        // All checks run even after one fails, so every violation is reported; messages go to
        // stdout only in debug mode.
        Output out = debug ? STDOUT : NONE;
        // Packing
        int sumHeight = 0;
        for (Layer layer : this)
            sumHeight += layer.height;
        // C8: the stored height must equal the sum of the layer heights.
        if (getHeight() != sumHeight) {
            printTo(out, "C8  violated in stack %-3d : problem with the height, as %d != %d", id, getHeight(), sumHeight);
            ok = false;
        }

        // C9: the stack may not exceed the height of its bin's type, checked only once a bin is
        // assigned.
        if (bin != null && height > bin.getBinType().height) {
            printTo(out, "C9  violated in stack %-3d : height %d > %d", id, height, bin.getBinType().height);
            ok = false;
        }

        for (int i = 0; i < layers.size() - 1; i++) {
            Layer l1 = layers.get(i);
            for (int j = i + 1; j < layers.size(); j++) {
                Layer l2 = layers.get(j);
                if (l2 == l1)
                    continue;

                // The top layer may be smaller than any layer below it without limit, but larger
                // only within the tolerance ratio. With tolLayerSize 0.1, widths 1100 over 1000
                // give 1.1 and pass, while 1200 fails.
                if (l2.isTop()) {
                    if (l2.getWidth() > l1.getWidth() && max(l1.getWidth(), l2.getWidth()) / ((double) min(l1.getWidth(), l2.getWidth())) > 1.0 + instance.tolLayerSize) {
                        printTo(out, "C10 violated in stack %-3d : top is larger in width than layer %d: %d vs %d", id, i, l2.getWidth(), l1.getWidth());
                        ok = false;
                    }
                    if (l2.getLength() > l1.getLength() && max(l1.getLength(), l2.getLength()) / ((double) min(l1.getLength(), l2.getLength())) > 1.0 + instance.tolLayerSize) {
                        printTo(out, "C10 violated in stack %-3d : top is larger in length than layer %d: %d vs %d", id, i, l2.getLength(), l1.getLength());
                        ok = false;
                    }
                } else {
                    if (max(l1.getLength(), l2.getLength()) / ((double) min(l1.getLength(), l2.getLength())) > 1.0 + instance.tolLayerSize) {
                        printTo(out, "C10 violated in stack %-3d : invalid width difference between layers %d and %d: %d vs %d", id, i, j, max(l1.getLength(), l2.getLength()), min(l1.getLength(), l2.getLength()));
                        ok = false;
                    }
                    if (max(l1.getWidth(), l2.getWidth()) / ((double) min(l1.getWidth(), l2.getWidth())) > 1.0 + instance.tolLayerSize) {
                        printTo(out, "C10 violated in stack %-3d : invalid length difference between layers %d and %d: %d vs %d", id, i, j, max(l1.getWidth(), l2.getWidth()), min(l1.getWidth(), l2.getWidth()));
                        ok = false;
                    }
                }
            }
        }

        int maxWidth = 0;
        int maxLength = 0;
        for (Layer l : this) {
            maxWidth = max(maxWidth, l.getWidth());
            maxLength = max(maxLength, l.getLength());
        }
        // C11: stack width and length must equal the largest layer width and length.
        if (maxWidth != width) {
            printTo(out, "C11 violated in stack %-3d : width is invalid, %d != %d", id, width, maxWidth);
            ok = false;
        }
        if (maxLength != length) {
            printTo(out, "C11 violated in stack %-3d : length is invalid, %d != %d", id, length, maxLength);
            ok = false;
        }

        int nMetal = 0;
        int nNonMetal = 0;
        for (Layer l : this)
            for (Row r : l)
                for (ItemAlloc ia : r)
                    if (ia.isMetal())
                        nMetal++;
                    else
                        nNonMetal++;

        // C12: a stack may not mix metal and non-metal items.
        if (nMetal > 0 && nNonMetal > 0) {
            printTo(out, "C12 violated in stack %-3d : %d metal and %d non-metal items", id, nMetal, nNonMetal);
            ok = false;
        }
        // C13: non-metal stacks are limited in weight per unit of base area.
        if (!isMetal() && weight / getArea() > instance.maxDensity) {
            printTo(out, "C13 violated in stack %-3d : density %.2f > %.2f", id, weight / getArea(), instance.maxDensity);
            ok = false;
        }
        // C14: layer weights must not increase from bottom to top.
        for (int i = 1; i < layers.size(); i++)
            if (layers.get(i).weight > layers.get(i - 1).weight) {
                printTo(out, "C14 violated in stack %-3d : layers are not correctly sorted %.2f > %.2f", id, layers.get(i).weight, layers.get(i - 1).weight);
                ok = false;
            }

        // C26: each layer must start exactly where the one below it ends.
        int expectedZ = 0;
        for (Layer l : this) {
            if (l.z != expectedZ) {
                printTo(out, "C26 violated in stack %-3d : layers are not contiguous in the vertical dimension", id);
                ok = false;
            }
            expectedZ += l.getHeight();
        }
        // C27: the top flag must be set on the last layer and on no other.
        for (int i = 0; i < layers.size() - 1; i++)
            if (layers.get(i).isTop()) {
                printTo(out, "C27 violated in stack %-3d : non-top layer returned 'isTop() = true'", id);
                ok = false;
            }
        if (!layers.get(layers.size() - 1).isTop()) {
            printTo(out, "C27 violated in stack %-3d : top layer returned 'isTop() = false'", id);
            ok = false;
        }

        // C29 applies only to non-metal stacks; it recomputes the weight above the bottom layer
        // and requires it to match weightOnBottom.
        if (!isMetal()) {
            // const.C29
            double weightOnL0 = 0;
            for (int i = 1; i < layers.size(); i++)
                weightOnL0 += layers.get(i).weight;
            double areaL0 = layers.get(0).getArea();
            double areaBiggestItem = 0.0;
            for (Row r : layers.get(0))
                for (ItemAlloc i : r)
                    areaBiggestItem = max(areaBiggestItem, i.getArea());

            // The load is scaled by the share of the bottom layer's area taken by its largest
            // item: area 1 of 4 with 800 above gives 200, compared to maxWeightAboveItem.
            if (weightOnL0 != weightOnBottom || ((areaBiggestItem / areaL0) * weightOnL0) > instance.maxWeightAboveItem) {
                printTo(out, "C29 violated in stack %-3d : too much weight on the bottom layer, %.1f > %.1f", id, (areaBiggestItem / areaL0) * weightOnL0, instance.maxWeightAboveItem);
                ok = false;
            }
        }

        for (Layer l : this)
            ok &= l.validate(debug);

        return ok;
    }

    @Override
    public int size() {
        return layers.size();
    }

    @Override
    public Iterator<Layer> iterator() {
        return layers.iterator();
    }

    @Override
    public void forEach(Consumer<? super Layer> action) {
        layers.forEach(action);
    }

    @Override
    public Spliterator<Layer> spliterator() {
        return layers.spliterator();
    }

}
