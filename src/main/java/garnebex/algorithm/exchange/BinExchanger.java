/*
 * Tries to improve a solution by rebuilding bin 0 together with one other bin. Bins from index 1
 * onward are scanned in turn. For each, items whose product count is above its getMaxBin0 limit,
 * plus randomly chosen extras, are moved into the bin-0 group, and both groups are repacked by a
 * BinPacker over every bin type. The first pair that packs fully and passes the volume checks
 * replaces the original two bins in the Solution, and the scan stops there. packItems is the
 * shared helper that runs the packer within the remaining time budget.
 */
package garnebex.algorithm.exchange;

import garnebex.algorithm.bins.BinPacker;
import garnebex.model.instance.BinType;
import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.model.solution.Bin;
import garnebex.model.solution.ItemAlloc;
import garnebex.model.solution.Solution;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BinExchanger {
    private Instance instance;
    private Random random;

    public BinExchanger(Instance instance, Random random) {
        this.instance = instance;
        this.random = random;
    }

    /**
     * Returns true after the first successful swap and false if no bin from index 1 on yields one;
     * the Solution is changed only on success. tiempo_inicio and limite_tiempo are milliseconds,
     * since packItems measures them against System.currentTimeMillis.
     */
    public final boolean exchangeBins(Solution sol, BinPacker binPacker, long tiempo_inicio,
                                long limite_tiempo) {
        for (int i = 1; i < sol.bins.size(); i++) {
            Bin b = sol.bins.get(i);
            double v_sobrantes_i = 0.0;
            double[] nro_por_producto = new double[instance.products.length];
            // Productos remanentes
            for (int p = 0; p < instance.products.length; p++) nro_por_producto[p]
                    = b.getProductCount(instance.products[p]);

            // Each item adds its volume while its product's remaining count is above getMaxBin0,
            // and the count then drops by one, so only count minus limit items per product
            // contribute; e.g. count 5 and limit 3 add the first two such items met.
            for (ItemAlloc artBack : b.items()) {
                if (nro_por_producto[artBack.getProduct().id] > artBack.getProduct().getMaxBin0()) {
                    v_sobrantes_i += artBack.getVolume();
                    // Para evitar duplicados
                    nro_por_producto[artBack.getProduct().id]--;
                }
            }
            // Solo el ultimo bin se intenta aunque los sobrantes no quepan en el bin 0
            if (v_sobrantes_i + sol.bins.get(0).sumVolume >
                    sol.bins.get(0).getBinType().volume && i < sol.bins.size() - 1) continue;
            Bin bin0 = sol.bins.get(0);
            Bin bin1 = sol.bins.get(i);
            ArrayList<ItemAlloc> b0_new = new ArrayList<>();
            ArrayList<ItemAlloc> b1_new = new ArrayList<>();
            double v0_new = 0, v1_new = 0;

            // b0_new starts with every item of bin 0; the same surplus rule then sends bin i's
            // excess items of each product into b0_new and the rest into b1_new.
            for (ItemAlloc artBack : bin0.items()) {
                b0_new.add(artBack);
                v0_new += artBack.getVolume();
            }

            double[] productCount = new double[instance.products.length];
            for (int p = 0; p < instance.products.length; p++)
                productCount[p] = bin1.getProductCount(instance.products[p]);

            for (ItemAlloc artBack : bin1.items()) {
                if (productCount[artBack.getProduct().id] > artBack.getProduct().getMaxBin0()) {
                    b0_new.add(artBack);
                    productCount[artBack.getProduct().id]--;
                    v0_new += artBack.getVolume();
                    continue;
                }
                b1_new.add(artBack);
                v1_new += artBack.getVolume();
            }
            // Reducir el volumen b1_new
            while (v1_new > v0_new || v1_new > sol.bins.get(1).getVolume()) {
                // Random items move from b1_new to b0_new until b1_new's volume is at most
                // b0_new's and at most the volume of the bin at index 1 (which is bin i only when
                // i is 1), so the second group always ends no larger than the first.
                ItemAlloc art = b1_new.remove(this.random.nextInt(b1_new.size()));
                b0_new.add(art);
                v1_new -= art.getVolume();
                v0_new += art.getVolume();
            }

            // Finds the smallest bin type whose volume is above v0_new and below the two current
            // bin types' combined volume; if none qualifies the value stays at the sum and the
            // pair is skipped, so it only acts as a gate here.
            double bi_sum_v_new = bin0.getBinType().volume + bin1.getBinType().volume;
            for (BinType bii : this.instance.binTypes)
                if (bii.volume > v0_new && bii.volume < bi_sum_v_new)
                    bi_sum_v_new = bii.volume;
            if (bi_sum_v_new == (bin0.getBinType().volume + bin1.getBinType().volume)) continue;

            /* binaryPacking */
            ArrayList<Item> l0 = new ArrayList<>();
            ArrayList<Item> l1 = new ArrayList<>();
            // The list names are crossed: l0 holds the smaller group b1_new and is packed into bA,
            // while l1 holds the bin-0 group and is packed into bA0.
            b1_new.forEach(aa -> l0.add(aa.item));
            b0_new.forEach(aa -> l1.add(aa.item));
            Bin bA0 = packItems(instance, binPacker, tiempo_inicio, limite_tiempo, l1);
            Bin bA = packItems(instance, binPacker, tiempo_inicio, limite_tiempo, l0);

            if (bA == null || bA0 == null) continue;
            // The packed smaller group is the one given id 0.
            bA.id = 0;

            // A candidate is dropped if either packing left items out or if bA fails its own
            // validation.
            if (bA.getNItems() < l0.size() || bA0.getNItems() < l1.size() || !bA.validate()) continue;

            // El resultado final no debìa ser peor al original
            if (bA.getVolume() > bA0.getVolume() || bA.getVolume() > sol.bins.get(1).getVolume())
                continue;
            // Product counts are recomputed on both new bins before they replace bin0 and bin1 in
            // the Solution.
            bA.countProducts();
            bA0.countProducts();

            sol.remove(bin0);
            sol.remove(bin1);
            sol.add(bA);
            sol.add(bA0);

            assert sol.validate(true);
            return true;
        }
        return false;
    }

    /**
     * Packs pendingItems with each bin type in turn while time remains, giving the packer the
     * milliseconds left. Empty packings are ignored, the first non-empty one is kept as a
     * fallback, and any later one holding every item replaces it, so the last full packing wins.
     * Returns null if nothing was packed or time ran out first.
     */
    private static Bin packItems(Instance instance, BinPacker binPacker, long tiempo_inicio, long limite_tiempo, List<Item> pendingItems) {
        Bin bestBinOpt = null;
        BinType binType;
        for (int t = 0; t < instance.binTypes.length &&
                System.currentTimeMillis() - tiempo_inicio <= limite_tiempo; t++) {
            binType = instance.binTypes[t];
            Bin binPackSample = binPacker.pack(binType, pendingItems, tiempo_inicio + limite_tiempo - System.currentTimeMillis());
            if (binPackSample.size() == 0) continue;
            if (bestBinOpt == null || binPackSample.getNItems() == pendingItems.size())
                bestBinOpt = binPackSample;
        }
        return bestBinOpt;
    }
}
