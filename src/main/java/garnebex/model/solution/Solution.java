/*
 * Holds one packing of an instance's items: bins contain stacks, layers, rows and item
 * allocations. Allocations sit in an array indexed by item id, with nItems counting filled slots.
 * Bins sit in a list that is re-sorted with Bin::compare and renumbered by position, so index 0 is
 * the first bin. The inner SolutionIO reads and writes the hierarchy as five semicolon-separated
 * CSV files. Reading must go bins, stacks, layers, rows, items, because each file names its
 * parents by their index in the list filled by the previous step.
 */
package garnebex.model.solution;

import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.useful.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Solution {
	
	public final Instance instance;
	public String name = "";
	public Date date = new Date();
	/**
	 * Slot i holds the allocation for instance item i, or null while that item is unplaced; the
	 * length is fixed at construction to the instance's item count.
	 */
	public final ItemAlloc[] items;
	/**
	 * Re-sorted by Bin::compare in add and computeObj, so a bin's id normally equals its index
	 * here.
	 */
	public final ArrayList<Bin> bins = new ArrayList<>();
	public long runTimeMillis;
	/**
	 * Number allocated items
	 */
	private int nItems = 0;
	/**
	 * Reset whenever computeObj runs on an incomplete solution, so its values only mean something
	 * once every item is allocated.
	 */
	private Objective obj = new Objective();
	/**
	 * Changed only by validate and clear; adding or removing allocations keeps the previous
	 * verdict.
	 */
	private boolean valid = true;
	/**
	 * Shares this solution's items and bins, and holds the flat lists used for reading, writing
	 * and renumbering.
	 */
	private SolutionIO io = new SolutionIO(this);
	
	public Solution(Instance instance) {
		this.instance = instance;
		items = new ItemAlloc[instance.items.length];
	}
	
	/**
	 * Loads the CSV files in dir; read computes the objective but validity is not checked here.
	 */
	public Solution(Instance instance, String dir) {
		this(instance);
		this.read(dir);
	}
	
	/**
	 * The name is set after reading; validate then sets the valid flag for the loaded data.
	 */
	public Solution(Instance instance, String dir, String name) {
		this(instance, dir);
		this.name = name;
		this.validate();
	}
	
	/**
	 * Builds a new Bin from each source bin through copyFrom, then recomputes the objective.
	 */
	public Solution(Solution solution) {
		this(solution.instance);
		this.copyFrom(solution);
	}
	
	/**
	 * The id set here is provisional: after every nested allocation is registered, all bins are
	 * re-sorted and renumbered by position. For example, with two bins present a new bin first
	 * gets id 2, but if Bin::compare puts it first it ends with id 0 and zero set to true.
	 */
	public void add(Bin bin) {
		bin.id = this.bins.size();
		bin.solution = this;
		this.bins.add(bin);
		for (Stack s : bin)
			for (Layer l : s)
				for (Row r : l)
					for (ItemAlloc i : r)
						this.add(i);
		/*
		 * bins were included, now we sort them and mark the first one as zero-bin
		 */
		this.bins.sort(Bin::compare);
		// Every bin's zero flag is rewritten, not just the new first one, because the former first
		// bin may have moved down and must lose the flag.
		for (int i = 0; i < this.bins.size(); ++i) {
			this.bins.get(i).id = i;
			this.bins.get(i).zero = (i == 0);
		}
	}
	
	/**
	 * The count grows only when the slot was empty, so re-adding the same allocation does not
	 * count it twice. The asserts forbid a different allocation for an occupied id; without
	 * assertions, the later one replaces the earlier without a count change.
	 */
	public void add(ItemAlloc item) {
		assert item != null;
		assert this.items[item.getId()] == null || item == this.items[item.getId()];
		// Guards null input when assertions are disabled.
		if (item == null)
			return;
		if (this.items[item.getId()] == null)
			++this.nItems;
		this.items[item.getId()] = item;
		item.solution = this;
	}
	
	/**
	 * Returns to the empty state used by read and copyFrom; name and date are kept.
	 */
	public void clear() {
		for (int i = 0; i < this.items.length; ++i)
			this.items[i] = null;
		this.getObj().reset();
		this.runTimeMillis = 0L;
		this.valid = true;
		this.bins.clear();
		this.nItems = 0;
	}
	
	public int compareTo(Objective objective) {
		return this.getObj().compareTo(objective);
	}
	
	/**
	 * An incomplete solution only gets its objective reset. Otherwise bins are refreshed, sorted
	 * and renumbered, and four values go to Objective.set: slack, bin 0's getVolume, the summed
	 * bin lengths and the summed gravCenterX values.
	 */
	public void computeObj(boolean countProducts) {
		if (!this.isComplete()) {
			this.obj.reset();
			return;
		}
		/*
		 * updateData bins, countProducts is optional
		 */
		this.bins.forEach(b -> b.updateData(countProducts));
		/*
		 * sort bins
		 */
		this.bins.sort(Bin::compare);
		/*
		 * update ids
		 */
		for (int i = 0; i < this.bins.size(); ++i)
			this.bins.get(i).id = i;
		/*
		 * slack calculation, we ignore bin 0
		 */
		double slack = 0.;
		// Starting at 1 leaves out bin 0. For example, bins at positions 0, 1 and 2 whose types
		// have volumes 10, 20 and 30 give slack 50.
		for (int i = 1; i < this.bins.size(); ++i)
			slack += this.bins.get(i).getBinType().volume;
		/*
		 * length and center of gravity sums
		 */
		double distCenter = 0., gravCenter = 0.;
		for (Bin b : this.bins)
			distCenter += b.getLength();
		for (Bin b : this.bins)
			gravCenter += b.gravCenterX;
		/*
		 * setup objective
		 */
		this.obj.set(slack, this.bins.get(0).getVolume(), distCenter, gravCenter);
		/*
		 * countProducts is optional
		 */
		if (countProducts)
			for (Bin b : this.bins)
				b.countProducts();
	}
	
	/**
	 * Clearing first drops any previous bins and items; each new bin goes through add, which
	 * registers its allocations and re-sorts the list.
	 */
	public void copyFrom(Solution solution) {
		this.clear();
		for (Bin bin : solution.bins)
			this.add(new Bin(bin));
		this.computeObj(true);
	}
	
	/**
	 * True when the slot for this item id is filled; an id outside the array length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean contains(Item item) {
		if (this.items[item.id] != null)
			return true;
		return false;
	}
	
	public boolean contains(ItemAlloc item) {
		if (this.items[item.getId()] != null)
			return true;
		return false;
	}
	
	/**
	 * A valid solution always orders before an invalid one, whatever the objectives; only when
	 * both flags match is the objective comparison used.
	 */
	public int compareTo(Solution o) {
		if (valid != o.valid)
			if (valid)
				return -1;
			else
				return 1;
		return this.getObj().compareTo(o.getObj());
	}
	
	public Objective getObj() {
		return this.obj;
	}
	
	public int getnItems() {
		return this.nItems;
	}
	
	/**
	 * Relies on nItems staying in step with the number of filled slots in items.
	 */
	public boolean isComplete() {
		if (this.nItems == this.instance.items.length)
			return true;
		return false;
	}
	
	public boolean isValid() {
		return this.valid;
	}
	
	/**
	 * Once io.read returns, parsed bins already contain their stacks, layers, rows and items.
	 * add(bin) therefore registers every nested allocation, and the second loop re-adds the same
	 * objects without raising the count. date comes from the last-modified time of bins.csv.
	 */
	public void read(String dir) {
		this.clear();
		this.io.read(dir);
		this.date = this.io.date;
		for (Bin bin : this.io.bins)
			this.add(bin);
		for (ItemAlloc i : this.io.itemsAlloc)
			this.add(i);
		this.computeObj(true);
	}
	
	/**
	 * Each of the bin's item slots is emptied before the bin leaves the list; the remaining bins
	 * keep their ids until the next add or computeObj renumbers them.
	 */
	public void remove(Bin bin) {
		bin.solution = null;
		for (ItemAlloc i : bin.items())
			this.remove(i);
		this.bins.remove(bin);
	}
	
	/**
	 * Empties the slot and lowers the count by one when it was filled, so removing an item twice
	 * counts it once; the allocation's own solution reference is left as it was.
	 */
	public void remove(ItemAlloc item) {
		if (this.items[item.getId()] != null)
			--this.nItems;
		this.items[item.getId()] = null;
	}
	
	@Override
	public String toString() {
		// Columns: name, bin count with the matching word, the four objective parts, the date as
		// day/month hour:minute in parentheses, and "*inf" when invalid.
		return String.format("%-20s %4d %-10s %7.2f | %6.2f | %6.0f | %6.0f %30s %15s", this.name, this.bins.size(),
				this.bins.size() == 1 ? "bin" : "bins", this.getObj().get(0), this.getObj().get(1),
				this.getObj().get(2), this.getObj().get(3),
				"(" + new SimpleDateFormat("dd/MM HH:mm").format(this.date) + ")", this.valid ? "" : "*inf");
	}
	
	public boolean validate() {
		return this.validate(false);
	}
	
	/**
	 * computeObj and updateIds run first, so the checks see the current ordering and numbering.
	 * The checks are C5 (every item packed) and C7 (bin 0 first by Bin::compare), combined with
	 * each bin's own validation. No check stops early, so verbose mode reports every violation.
	 */
	public boolean validate(boolean verbose) {
		this.computeObj(true);
		this.updateIds();
		boolean valid = true;
		Log.Output out = verbose ? Log.Output.STDOUT : Log.Output.NONE;
		/*
		 * C5 validation
		 */
		if (this.nItems < this.items.length) {
			Log.printTo(out, "C5  violated in solution  : %d items were not allocated",
					this.items.length - this.nItems);
			valid = false;
		}
		// An item counts as packed only if its slot is filled and its solution reference points
		// back to this solution.
		for (int id = 0; id < this.items.length; ++id)
			if (this.items[id] == null || this.items[id].solution != this) {
				Log.printTo(out, "C5  violated in solution  : item %d is not packed", id);
				valid = false;
			}
		/*
		 * C7 validation
		 */
		ArrayList<Bin> sortedBins = new ArrayList<>(this.bins);
		sortedBins.sort(Bin::compare);
		// The sort works on a copy, so the list order is untouched; C7 fails when the first bin by
		// Bin::compare does not carry id 0.
		if (!sortedBins.isEmpty() && sortedBins.get(0).id != 0) {
			Log.printTo(out, "C7  violated in solution  : bin 0 is NOT the bin with smallest volume");
			valid = false;
		}
		// Using &= instead of && still calls validate on every bin after a failure, so each bin
		// prints its own messages.
		for (Bin bin : this.bins)
			valid &= bin.validate(verbose);
		this.valid = valid;
		return valid;
	}
	
	public void updateIds() {
		this.io.updateIds();
	}
	
	/**
	 * Bins are sorted before io.write flattens them, so the ids written to bins.csv follow
	 * Bin::compare order.
	 */
	public void write(String dir) {
		this.computeObj(true);
		this.bins.sort(Bin::compare);
		this.io.write(dir);
	}
	
	/**
	 * Flat lists whose index equals the element id. While reading, a child finds its parent with
	 * get(parentId) on the list filled by the previous file.
	 */
	class SolutionIO {
		
		public ItemAlloc[] itemsAlloc;
		public ArrayList<Bin> bins;
		public ArrayList<Layer> layers;
		public ArrayList<Row> rows;
		public ArrayList<Stack> stacks;
		public Date date;
		private final Solution solution;
		
		public SolutionIO(Solution solution) {
			this.solution = solution;
		}
		
		public void read(String dir) {
			this.initialize();
			char f;
			// Adds a trailing separator when missing: "out" becomes "out/", while "out/" and
			// "out\" stay as given. An empty string throws from charAt.
			dir = ((f = dir.charAt(dir.length() - 1)) == '/' || f == '\\') ? dir : dir + '/';
			this.readBins(dir + "bins.csv");
			this.readStacks(dir + "stacks.csv");
			this.readLayers(dir + "layers.csv");
			this.readRows(dir + "rows.csv");
			this.readItems(dir + "items.csv");
			this.date = new Date(new File(dir + "bins.csv").lastModified());
		}
		
		public void write(String dir) {
			char f;
			dir = ((f = dir.charAt(dir.length() - 1)) == '/' || f == '\\') ? dir : dir + '/';
			File file = new File(dir);
			// mkdir creates only the last path element, so when a parent directory is missing
			// nothing is written.
			if (file.exists() || file.mkdir()) {
				/*
				 * ids are updated here
				 */
				this.updateIds();
				this.writeBins(dir + "bins.csv");
				this.writeItems(dir + "items.csv");
				this.writeLayers(dir + "layers.csv");
				this.writeRows(dir + "rows.csv");
				this.writeStacks(dir + "stacks.csv");
			}
		}
		
		/**
		 * Fills only the IO array; the solution's item count is not touched here.
		 */
		private void add(ItemAlloc item) {
			item.solution = this.solution;
			this.itemsAlloc[item.getId()] = item;
		}
		
		/**
		 * Ids come from the list size, so each bin's id is its list index; the other add methods
		 * follow the same rule for their lists.
		 */
		private void add(Bin bin) {
			bin.id = this.bins.size();
			bin.solution = this.solution;
			this.bins.add(bin);
		}
		
		private void add(Layer layer) {
			layer.id = this.layers.size();
			layer.solution = this.solution;
			this.layers.add(layer);
		}
		
		private void add(Row row) {
			row.id = this.rows.size();
			row.solution = this.solution;
			this.rows.add(row);
		}
		
		private void add(Stack stack) {
			stack.id = this.stacks.size();
			stack.solution = this.solution;
			this.stacks.add(stack);
		}
		
		/**
		 * Replaces all lists, discarding anything from an earlier read or renumbering.
		 */
		private void initialize() {
			this.itemsAlloc = new ItemAlloc[this.solution.items.length];
			this.bins = new ArrayList<>();
			this.layers = new ArrayList<>();
			this.rows = new ArrayList<>();
			this.stacks = new ArrayList<>();
		}
		
		/**
		 * Post-order walk over solution.bins: a row gets its id after its items are indexed, a
		 * layer after its rows, a stack after its layers and a bin last. Stack, layer and row ids
		 * therefore run across all bins in traversal order.
		 */
		private void updateIds() {
			this.initialize();
			for (Bin b : this.solution.bins) {
				for (Stack s : b) {
					for (Layer l : s) {
						for (Row r : l) {
							for (ItemAlloc i : r) {
								if (i != null)
									this.itemsAlloc[i.getId()] = i;
							}
							this.add(r);
						}
						this.add(l);
					}
					this.add(s);
				}
				this.add(b);
			}
		}
		
		private void readBins(String dir) {
			String[] line_dat;
			String line;
			ArrayList<Bin> bins = new ArrayList<>();
			try {
				BufferedReader bf = new BufferedReader(new FileReader(dir));
				// The first line is a header and is skipped; each later line is "id;bin type
				// code".
				bf.readLine();
				line = bf.readLine();
				while (line != null) {
					line_dat = line.split(";");
					int id = Integer.parseInt(line_dat[0]);
					String binCode = line_dat[1].trim();
					Bin bin = new Bin(this.solution.instance.getBinType(binCode));
					bin.id = id;
					bins.add(bin);
					line = bf.readLine();
				}
				bf.close();
			} catch (IOException ex) {
				// An IO error is logged and reading goes on with what was parsed; a malformed
				// number throws NumberFormatException, which is not caught here.
				Log.print(ex.getMessage());
			}
			// Sorting by the file id before add renumbers bins by position, so stack lines can
			// find their bin with bins.get(binId).
			bins.sort((b1, b2) -> Integer.compare(b1.id, b2.id));
			for (Bin bin : bins)
				add(bin);
		}
		
		private void readItems(String dir) {
			String[] line_dat;
			String line;
			try {
				BufferedReader bf = new BufferedReader(new FileReader(dir));
				bf.readLine();
				line = bf.readLine();
				while (line != null) {
					line_dat = line.split(";");
					int itemId = Integer.parseInt(line_dat[0]);
					int rowId = Integer.parseInt(line_dat[1]);
					int x0 = Integer.parseInt(line_dat[2]);
					int y0 = Integer.parseInt(line_dat[3]);
					int z0 = Integer.parseInt(line_dat[4]);
					int xE = Integer.parseInt(line_dat[5]);
					int yE = Integer.parseInt(line_dat[6]);
					int zE = Integer.parseInt(line_dat[7]);
					// File coordinates are absolute, while an allocation stores offsets from its
					// row's start. rotate is called when the x extent is smaller than the y
					// extent: x0=0, xE=400, y0=0, yE=1200 gives 400 < 1200.
					ItemAlloc aux = new ItemAlloc(this.solution.instance.items[itemId]);
					aux.row = this.rows.get(rowId);
					if (xE - x0 < yE - y0)
						aux.rotate();
					aux.setX(x0 - aux.row.getX0());
					aux.setY(y0 - aux.row.getY0());
					aux.setZ(z0 - aux.row.getZ0());
					// The row must be set before the offsets are computed and the allocation is
					// added to the row; the asserts then check that absolute coordinates
					// round-trip exactly.
					aux.row.addLengthWise(aux);
					this.add(aux);
					assert aux.getX0() == x0 : String
							.format("wrong x0 while reading solution: %d != %d", aux.getX0(), x0);
					assert aux.getY0() == y0 : String
							.format("wrong y0 while reading solution: %d != %d", aux.getY0(), y0);
					assert aux.getZ0() == z0 : String
							.format("wrong z0 while reading solution: %d != %d", aux.getZ0(), z0);
					assert aux.getXE() == xE : String
							.format("wrong xE while reading solution: %d != %d", aux.getXE(), xE);
					assert aux.getYE() == yE : String
							.format("wrong yE while reading solution: %d != %d", aux.getYE(), yE);
					assert aux.getZE() == zE : String
							.format("wrong zE while reading solution: %d != %d", aux.getZE(), zE);
					line = bf.readLine();
				}
				bf.close();
			} catch (IOException ex) {
				Log.print(ex.getMessage());
			}
		}
		
		private void readLayers(String dir) {
			String[] line_dat;
			String line;
			ArrayList<Layer> layers = new ArrayList<>();
			try {
				BufferedReader bf = new BufferedReader(new FileReader(dir));
				bf.readLine();
				line = bf.readLine();
				while (line != null) {
					line_dat = line.split(";");
					int layerId = Integer.parseInt(line_dat[0]);
					int stackId = Integer.parseInt(line_dat[1]);
					int x0 = Integer.parseInt(line_dat[2]);
					int y0 = Integer.parseInt(line_dat[3]);
					int z0 = Integer.parseInt(line_dat[4]);
					// end coordinates are parsed but not used
					Integer.parseInt(line_dat[5]);
					Integer.parseInt(line_dat[6]);
					Integer.parseInt(line_dat[7]);
					// The top flag is stored as 1 for true; any other number reads as false.
					boolean top = Integer.parseInt(line_dat[8]) == 1;
					Layer layer = new Layer(Solution.this.instance);
					layer.id = layerId;
					layer.stack = this.stacks.get(stackId);
					// Layer coordinates are stored relative to the parent stack found by its file
					// index.
					layer.x = x0 - layer.stack.getX0();
					layer.y = y0 - layer.stack.getY0();
					layer.z = z0 - layer.stack.getZ0();
					layer.top = top;
					layers.add(layer);
					assert layer.getX0() == x0 : String
							.format("wrong x0 while reading solution: %d != %d", layer.getX0(), x0);
					assert layer.getY0() == y0 : String
							.format("wrong y0 while reading solution: %d != %d", layer.getY0(), y0);
					assert layer.getZ0() == z0 : String
							.format("wrong z0 while reading solution: %d != %d", layer.getZ0(), z0);
					line = bf.readLine();
				}
				bf.close();
			} catch (IOException ex) {
				Log.print(ex.getMessage());
			}
			layers.sort((l1, l2) -> Integer.compare(l1.id, l2.id));
			// Layers join their stack in ascending id order, so a stack's layer order follows the
			// file ids.
			for (Layer layer : layers) {
				this.add(layer);
				layer.stack.add(layer);
			}
		}
		
		private void readRows(String dir) {
			String[] line_dat;
			String line;
			ArrayList<Row> rows = new ArrayList<>();
			try {
				BufferedReader bf = new BufferedReader(new FileReader(dir));
				bf.readLine();
				line = bf.readLine();
				while (line != null) {
					line_dat = line.split(";");
					int rowId = Integer.parseInt(line_dat[0]);
					int layerId = Integer.parseInt(line_dat[1]);
					int x0 = Integer.parseInt(line_dat[2]);
					int y0 = Integer.parseInt(line_dat[3]);
					int z0 = Integer.parseInt(line_dat[4]);
					// end coordinates are parsed but not used
					Integer.parseInt(line_dat[5]);
					Integer.parseInt(line_dat[6]);
					Integer.parseInt(line_dat[7]);
					Row r = new Row(Solution.this.instance);
					r.id = rowId;
					r.layer = this.layers.get(layerId);
					// Row coordinates are stored relative to the parent layer, which must already
					// be in layers from readLayers.
					r.x = x0 - r.layer.getX0();
					r.y = y0 - r.layer.getY0();
					r.z = z0 - r.layer.getZ0();
					rows.add(r);
					assert r.getX0() == x0 : String
							.format("wrong x0 while reading solution: %d != %d", r.getX0(), x0);
					assert r.getY0() == y0 : String
							.format("wrong y0 while reading solution: %d != %d", r.getY0(), y0);
					assert r.getZ0() == z0 : String
							.format("wrong z0 while reading solution: %d != %d", r.getZ0(), z0);
					line = bf.readLine();
				}
				bf.close();
			} catch (IOException ex) {
				Log.print(ex.getMessage());
			}
			rows.sort((r1, r2) -> Integer.compare(r1.id, r2.id));
			for (Row row : rows) {
				this.add(row);
				row.layer.add(row);
			}
		}
		
		private void readStacks(String dir) {
			String[] line_dat;
			String line;
			ArrayList<Stack> stacks = new ArrayList<>();
			try {
				BufferedReader bf = new BufferedReader(new FileReader(dir));
				bf.readLine();
				line = bf.readLine();
				while (line != null) {
					line_dat = line.split(";");
					int stackId = Integer.parseInt(line_dat[0]);
					int binId = Integer.parseInt(line_dat[1]);
					int x0 = Integer.parseInt(line_dat[2]);
					int y0 = Integer.parseInt(line_dat[3]);
					int z0 = Integer.parseInt(line_dat[4]);
					// end coordinates are parsed but not used
					Integer.parseInt(line_dat[5]);
					Integer.parseInt(line_dat[6]);
					Integer.parseInt(line_dat[7]);
					Stack s = new Stack(Solution.this.instance);
					s.id = stackId;
					s.bin = this.bins.get(binId);
					// Unlike layers and rows, stacks keep absolute coordinates, with no offset
					// from the bin.
					s.x = x0;
					s.y = y0;
					s.z = z0;
					stacks.add(s);
					assert s.getX0() == x0 : String
							.format("wrong x0 while reading solution: %d != %d", s.getX0(), x0);
					assert s.getY0() == y0 : String
							.format("wrong y0 while reading solution: %d != %d", s.getY0(), y0);
					assert s.getZ0() == z0 : String
							.format("wrong z0 while reading solution: %d != %d", s.getZ0(), z0);
					line = bf.readLine();
				}
				bf.close();
			} catch (IOException ex) {
				Log.print(ex.getMessage());
			}
			stacks.sort((s1, s2) -> Integer.compare(s1.id, s2.id));
			for (Stack stack : stacks) {
				this.add(stack);
				stack.bin.add(stack);
			}
		}
		
		private void writeBins(String dir) {
			PrintWriter out;
			try {
				out = new PrintWriter(new BufferedWriter(new FileWriter(dir)));
				// Lines end with CRLF; the header matches the line the readers skip.
				out.printf("id bin;bin type\r\n");
				for (Bin bin : this.bins)
					out.printf("%d;%s\r\n", bin.id, bin.getBinType().code);
				out.close();
			} catch (IOException ex) {
				Log.print(ex.getMessage());
			}
		}
		
		private void writeItems(String dir) {
			PrintWriter out;
			try {
				out = new PrintWriter(new BufferedWriter(new FileWriter(dir)));
				out.printf("id item;id row;xO;yO;zO;xE;yE;zE\r\n");
				// Null slots are skipped; the row id written is the one assigned by updateIds just
				// before.
				for (ItemAlloc aux : this.itemsAlloc)
					if (aux != null)
						out.printf("%d;%d;%d;%d;%d;%d;%d;%d\r\n", aux.getId(), aux.row.id,
								aux.getX0(), aux.getY0(), aux.getZ0(), aux.getXE(), aux.getYE(), aux.getZE());
				out.close();
			} catch (IOException ex) {
				Log.print(ex.getMessage());
			}
		}
		
		private void writeLayers(String dir) {
			PrintWriter out;
			try {
				out = new PrintWriter(new BufferedWriter(new FileWriter(dir)));
				// The top flag is written as 1 or 0, the form readLayers parses.
				out.printf("id layer;id stack;xO;yO;zO;xE;yE;zE;flag top\r\n");
				for (Layer aux : this.layers) {
					out.printf("%d;%d;%d;%d;%d;%d;%d;%d;%d\r\n", aux.id, aux.stack.id,
							aux.getX0(), aux.getY0(), aux.getZ0(), aux.getXE(), aux.getYE(), aux.getZE(),
							aux.top ? 1 : 0);
				}
				out.close();
			} catch (IOException ex) {
				Log.print(ex.getMessage());
			}
		}
		
		private void writeRows(String dir) {
			PrintWriter out;
			try {
				out = new PrintWriter(new BufferedWriter(new FileWriter(dir)));
				out.printf("id row;id layer;xO;yO;zO;xE;yE;zE\r\n");
				for (Row aux : this.rows) {
					out.printf("%d;%d;%d;%d;%d;%d;%d;%d\r\n", aux.id, aux.layer.id, aux.getX0(),
							aux.getY0(), aux.getZ0(), aux.getXE(), aux.getYE(), aux.getZE());
				}
				out.close();
			} catch (IOException ex) {
				Log.print(ex.getMessage());
			}
		}
		
		private void writeStacks(String dir) {
			PrintWriter out;
			try {
				out = new PrintWriter(new BufferedWriter(new FileWriter(dir)));
				out.printf("id stack;id bin;xO;yO;zO;xE;yE;zE\r\n");
				for (Stack aux : this.stacks) {
					// The zE column is filled from the height field instead of getZE; readStacks
					// parses that column but does not use it.
					out.printf("%d;%d;%d;%d;%d;%d;%d;%d\r\n", aux.id, aux.bin.id, aux.getX0(),
							aux.getY0(), aux.getZ0(), aux.getXE(), aux.getYE(), aux.height);
				}
				out.close();
			} catch (IOException ex) {
				Log.print(ex.getMessage());
			}
		}
	}
}
