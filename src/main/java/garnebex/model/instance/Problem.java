/*
 * Loads either a set of instances or a single instance from a directory and owns their solution
 * set. When list_instances.csv exists, each name listed in it becomes a subdirectory instance, but
 * only if its three input files exist. The names are sorted and numbered in that order. Otherwise
 * the directory itself must contain the three files and becomes the only instance. The solution
 * set is created after all instances exist. Lookups by index and by name, and iteration, work on
 * the loaded instances.
 */
package garnebex.model.instance;

import garnebex.model.solution.Solution;
import garnebex.model.solution.SolutionsSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;

public final class Problem implements Iterable<Instance> {
	/**
	 * Taken when the object is constructed, so it marks when loading began.
	 */
	public final long startTimeMillis = System.currentTimeMillis();
	public final String path;
	public final List<Instance> instances = new ArrayList<>();
	public final Map<String, Instance> instancesMap = new HashMap<>();
	
	private final SolutionsSet solutions;
	
	public Problem(final String path) throws IOException {
		String newPath = (path.charAt(path.length()-1) == '/' || path.charAt(path.length()-1) == '\\') ? path : path + "/";
		Instance i;
		
		this.path = newPath;
		// Listed names without all three files are skipped without any message.
		if (new File(newPath + "list_instances.csv").exists()) {//if exits file list_instances.csv
			BufferedReader file = new BufferedReader(new FileReader(newPath + "list_instances.csv"));
			
			List<String> names = new ArrayList<>();
			String name = file.readLine();
			
			while (name != null) {				
				if(new File(newPath+name+"/input_bin.csv").exists() &&
					new File(newPath+name+"/input_items.csv").exists() &&
					new File(newPath+name+"/parameters.txt").exists())
					names.add(name);
				
				name = file.readLine();
			}
			file.close();
			
			// Sorting is lexicographic, so ids follow that order rather than the file order. For
			// example, b, a10 and a2 get the ids 2, 0 and 1.
			Collections.sort(names, (a, b) -> a.compareTo(b));
			
			for (String instanceName : names) {
				i = new Instance(instances.size(), this, newPath + instanceName, instanceName);
				instances.add(i);
				// If the list repeats a name, both instances are kept in the list, but the map
				// holds only the later one.
				instancesMap.put(i.name, i);
			}
		} else {//if doesn't exit file list_instances.csv
			if (new File(newPath+"input_bin.csv").exists() &&
				new File(newPath+"input_items.csv").exists() &&
				new File(newPath+"parameters.txt").exists()) {
				// Strips the trailing separator, then keeps the text after the last '/' or '\'.
				// For example, "data/inst1/" becomes "inst1".
				String instanceName = newPath.substring(0, newPath.length() - 1);	//Path without the last character
				instanceName = instanceName.substring(Math.max(instanceName.lastIndexOf('/'), instanceName.lastIndexOf('\\')) + 1);
				i = new Instance(instances.size(), this, newPath, instanceName);
				instances.add(i);
				instancesMap.put(i.name, i);
			} else {
				// Thrown when there is neither a list file nor a complete set of files for a
				// single instance.
				throw new IOException();
			}
		}
		
		//Initialized at the end
		solutions = new SolutionsSet(this);
	}//Problem

	//PUBLIC METHODS
	
	 public final Instance get(final int i) {
		 return instances.get(i);
	 }
	 
	 /**
	  * Returns null for a name that was not loaded.
	  */
	 public final Instance get(final String name) {
		return instancesMap.get(name);
	 }
	 
	public final double[] getLowerBound(Instance instance) {
		return instance.getLowerBound();
	}

	public final double[] getLowerBound(int index) {
		return instances.get(index).getLowerBound();
	}
	
	public final Solution getSolution(final Instance instance) {
		return solutions.get(instance);
	}
	
	public final Solution getSolution(final int idInstance) {
		return solutions.get(idInstance);
	}
	
	/**
	 * Passes the candidate to the solution set, which decides whether it replaces the stored one.
	 */
	public final boolean updateSolution(Solution currentSolution, String where) {
		return solutions.updateSolution(currentSolution, where);
	}
	
	public final int size() {
		return instances.size();
	}
	
	@Override
	public final Iterator<Instance> iterator() {
		return instances.iterator();
	}
	
	@Override
	public final void forEach(Consumer<? super Instance> consumer) {
		instances.forEach(consumer);
	}
	
	@Override
	public final Spliterator<Instance> spliterator() {
		return instances.spliterator();
	}
}
