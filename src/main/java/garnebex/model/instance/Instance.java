/*
 * Builds one problem instance from a directory that holds parameters.txt, input_bin.csv and
 * input_items.csv. The constructor reads them in a fixed order: the parameters first, because item
 * products use a tolerance while they are built, then the bin types, then the items and products.
 * After that it computes the total item volume and the smallest bin volume. The lower bound is
 * created last, so anything it reads from this instance is already set. Any I/O error during
 * reading logs the error and ends the process with status -1.
 */
package garnebex.model.instance;

import garnebex.algorithm.bound.LowerBound;
import garnebex.model.solution.Solution;
import garnebex.useful.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class Instance {
	public final int id;
	public final Problem problem;
	public final String path;
	public final String name;
	
	public final BinType[] binTypes;
	public final Item[] items;
	public final Product[] products;
	
	public final double maxDensity;
	public final int maxRowsPerLayer;
	public final int maxItemsPerRow;
	public final double maxWeightAboveItem;
	public final double tolItemProductDemands;
	public final double tolLayerSize;
	public final double tolRowSize;
	public final double tolItemSize;
	public final double minBinVolume;
	public final double sumItemsVolumes;
	
	public final LowerBound lowerBound;
	
	/**
	 * Hold the lists that the readers return, keyed by name; the public arrays are copied out of
	 * them.
	 */
	private HashMap<String, ArrayList> binTypeList;
	private HashMap<String, ArrayList> itemsProducts;
	
	private static final String MAX_DENSITY = "maximum_density_allowed_kg";
	private static final String MAX_ROWS_PER_LAYER = "max_number_of_rows_in_a_layer";
	private static final String MAX_ITEMS_PER_ROW = "max_number_of_items_in_a_row";
	private static final String MAX_WEIGHT_ABOVE_ITEM = "maximum_weigth_above_item_kg";
	private static final String TOL_ITEM_PRODUCT_DEMANDS = "tolerance_item_product_demands";
	private static final String TOL_LAYER_SIZE = "layer_size_deviation_tolerance";
	private static final String TOL_ROW_SIZE = "row_size_deviation_tolerance";
	private static final String TOL_ITEM_SIZE = "item_size_deviation_tolerance";
	
	public Instance(int id, Problem problem, String path, String name) {
		// Appends a separator when the path lacks one, so file names can be concatenated directly.
		// The path must not be empty, or charAt throws.
		if (!(path.charAt(path.length()-1) == '/' || path.charAt(path.length()-1) == '\\'))
			path = path + "/";
		
		this.id = id;
		this.problem = problem;
		this.path = path;
		this.name = name;
		
		//READ PARAMETERS
		HashMap<String, String> params = readParams(path+"parameters.txt");
		// A key missing from the file reaches these parse calls as null, so the constructor
		// throws.
		maxDensity = Double.parseDouble(params.get(MAX_DENSITY));
		maxRowsPerLayer = Integer.parseInt(params.get(MAX_ROWS_PER_LAYER));
		maxItemsPerRow = Integer.parseInt(params.get(MAX_ITEMS_PER_ROW));
		maxWeightAboveItem = Double.parseDouble(params.get(MAX_WEIGHT_ABOVE_ITEM));
		tolItemProductDemands = Double.parseDouble(params.get(TOL_ITEM_PRODUCT_DEMANDS));
		tolLayerSize = Double.parseDouble(params.get(TOL_LAYER_SIZE));
		tolRowSize = Double.parseDouble(params.get(TOL_ROW_SIZE));
		tolItemSize = Double.parseDouble(params.get(TOL_ITEM_SIZE));
		
		//READ BIN TYPES
		binTypeList = readBinTypes(path+"input_bin.csv");
		// Bin ids are assigned in file order starting at 0, so binTypes[k].id equals k.
		binTypes = (BinType[]) binTypeList.get("binTypes").toArray(new BinType[binTypeList.get("binTypes").size()]);
		
		//READ ITEMS-PRODUCTS
		itemsProducts = readItemsProducts(path+"input_items.csv");
		// Items and products are also numbered by list position, so items[k].id equals k.
		// Product.get depends on this when it indexes instance.items.
		items = (Item[]) itemsProducts.get("items").toArray(new Item[itemsProducts.get("items").size()]);
		products = (Product[]) itemsProducts.get("products").toArray(new Product[itemsProducts.get("products").size()]);
		
		//PRECALCULATED DATA
		double calc = 0.0;
		
		for (Item item : items)
			calc +=item.volume;
		sumItemsVolumes = calc;
		
		// Starts at Double.MAX_VALUE, so an empty bin file leaves minBinVolume at that value.
		calc = Double.MAX_VALUE;
		for (BinType bint : binTypes)
			calc = Math.min(calc, bint.volume);
		minBinVolume = calc;
		
		//LOWER BOUND
		lowerBound = new LowerBound(this);
	}//Instance
	
	/**
	 * Delegates to the owning problem's solution set.
	 */
	public final Solution getBestSolution() {
		return problem.getSolution(this);
	}
	
	/**
	 * Linear scan by exact code; returns the first match, or null when no bin type has that code.
	 */
	public final BinType getBinType(String code) {
		for (BinType bin : binTypes)
			if (bin.code.equals(code))
				return bin;
		
		return null;
	}//getBinType
	
	/**
	 * Falls back to four zeros when no bound object is present.
	 */
	public final double[] getLowerBound() {
		if (lowerBound != null)
			return lowerBound.boundsForInstance();
		return new double[4];
	}//getLowerBound
	
	private final HashMap<String,String> readParams(String pathParams) {
		HashMap<String,String> output = new HashMap<>();
		BufferedReader reader;
		String line;
		String[] params;
		
		try {
			reader = new BufferedReader(new FileReader(pathParams));
			line = reader.readLine();
			
			while (line != null) {
				// Each line is split on '='. The value part is read only for a known key, so blank
				// or unknown lines never index a missing element.
				params = line.split("=");
				
				switch (params[0]) {
				case MAX_DENSITY:
				case MAX_ROWS_PER_LAYER:
				case MAX_ITEMS_PER_ROW:
				case TOL_ITEM_PRODUCT_DEMANDS:
				case TOL_LAYER_SIZE:
				case TOL_ROW_SIZE:
				case TOL_ITEM_SIZE:
				case MAX_WEIGHT_ABOVE_ITEM:
					output.put(params[0], params[1]);
					break;
				// An unknown key is logged and skipped; a repeated known key overwrites the
				// earlier value.
				default:
					Log.print(String.format("Invalid parameter %s in file %s\n", params[0], pathParams));
				}
				
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException excep) {
			Log.print(excep.toString());
			excep.printStackTrace();
			System.exit(-1);
		}

		// Runs only with assertions enabled, and checks that all eight distinct keys were found.
		assert (output.size() == 8);
		
		return output;
	}//readParams
	
	private final HashMap<String,ArrayList> readBinTypes(String pathBins) {
		final ArrayList<BinType> binTypes = new ArrayList<>();
		
		try {
			BufferedReader reader;
			String line;
			String[] binData;
			
			String code;
			int id = 0;
			int length;
			int width;
			int height;
			double maxWeight;
			
			reader = new BufferedReader(new FileReader(pathBins));
			line = reader.readLine();
			// The second read discards the header row, so the loop starts at the first data row.
			line = reader.readLine();
			
			while (line != null) {
				// Fields are separated by ';'. Only the code is trimmed, so a numeric field with
				// surrounding spaces makes parseInt throw.
				binData = line.split(";");
				
				code = binData[0].trim();
				
				length = Integer.parseInt(binData[1]);
				width = Integer.parseInt(binData[2]);
				height = Integer.parseInt(binData[3]);
				
				maxWeight = Double.parseDouble(binData[4]);
				
				binTypes.add(new BinType(
						id++,
						this,
						code,
						length,
						width,
						height,
						maxWeight
						));
				
				line = reader.readLine();
			}
			
			reader.close();
		} catch (IOException excep) {
			Log.print(excep.toString());
			excep.printStackTrace();
			System.exit(-1);
		}
		
		// Wraps the list in a map under "binTypes", which the constructor reads back.
		return new HashMap<String, ArrayList>() {
			{
				put("binTypes", binTypes);
			}
		};
		
	}//readBins
	
	private final HashMap<String,ArrayList> readItemsProducts(String pathItems) {
		final ArrayList<Item> items = new ArrayList<>();
		final ArrayList<Product> products = new ArrayList<>();
		// Parallel to products: entry p collects the ids of the items whose product id is p.
		final ArrayList<ArrayList<Integer>> itemsIdProduct = new ArrayList<>();
		
		try {
			BufferedReader reader;
			String line;
			String[] itemData;
			
			String code;
			int length;
			int width;
			int height;
			double weight;
			Material material;
			Orientation orientation;
			
			String productCode;
			Product product;
			
			reader = new BufferedReader(new FileReader(pathItems));
			line = reader.readLine();
			line = reader.readLine();
			
			HashMap<String, Product> productsHT = new HashMap<String, Product>();
			
			while (line != null) {
				itemData = line.split(";");
				
				code = itemData[0].trim();
				
				length = Integer.parseInt(itemData[1]);
				width = Integer.parseInt(itemData[2]);
				height = Integer.parseInt(itemData[3]);
				weight = Double.parseDouble(itemData[4]);
				
				material = Material.get(itemData[5].trim());
				orientation = Orientation.get(itemData[6].trim());
				
				productCode = itemData[7].trim();
				
				
				// A product is created the first time its code appears, taking the next list index
				// as its id. For example, rows with products A, B, A give A id 0 and B id 1, with
				// item lists [0, 2] and [1].
				if (productsHT.containsKey(productCode)) {
					product = productsHT.get(productCode);
				} else {//product not found
					product = new Product(this, products.size(), productCode);
					products.add(product);
					productsHT.put(product.code, product);
					itemsIdProduct.add(new ArrayList<Integer>());
				}//else
				
				Item item = new Item(items.size(), this, code, length, width, height, weight, material, orientation, product);
				items.add(item);
				// Works because every product gets its id-list entry at the moment it is created.
				itemsIdProduct.get(product.id).add(item.id);
				
				line = reader.readLine();
			}//while
			
			// Item lists are handed over only after the whole file is read. Product.get cannot be
			// used yet, because instance.items is assigned only after this method returns.
			for (Product prod : products)
				prod.setItems(itemsIdProduct.get(prod.id));
			
			reader.close();
			
		} catch (IOException excep) {
			Log.print(excep.toString());
			excep.printStackTrace();
			System.exit(-1);
		}//try/catch
		
		return new HashMap<String, ArrayList>() {
			{
				put("items", items);
				put("products", products);
			}
		};
		
	}//readItems
	
	//PUBLIC METHODS
	
	@Override
	public final String toString() {
		return name;
	}
}
