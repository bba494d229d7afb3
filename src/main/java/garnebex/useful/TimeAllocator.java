/*
 * Splits a total time budget among the instances of a problem once, at construction, and serves
 * each share by instance id. After 150 is kept back per instance, one third of the rest is divided
 * equally. Another third goes by each instance's share of total item volume, and the last third by
 * its share of the item count.
 */
package garnebex.useful;

import garnebex.model.instance.Instance;
import garnebex.model.instance.Item;
import garnebex.model.instance.Problem;

/**
 * Utility class for allocating time to instances of a problem.
 */
public final class TimeAllocator {

  private long[]  budgets;
  private Problem problem;

  /**
   * Initializes a new instance of the TimeAllocator class, and allocates internally the time for each of the instance in a given problem.
   * @param problem the problem to allocate time for.
   * @param budget  the total computational time to allocate.
   */
  public TimeAllocator(Problem problem, long budget) {
    this.problem = problem;
    allocate(budget);
  }

  /**
   * Gets the number of milliseconds corresponding to the time budgeted for the given instance.
   */
  public final long getBudget(final Instance instance) {
    // Instance ids index budgets directly, so they must lie in [0, problem.size()).
    return this.budgets[instance.id];
  }

  /*
   * Allocates an equal amount of computational time for each instance in a problem and then in proportion to the volume and the number of its items.
   */
  private void allocate(long totalTimeLimit) {
    // If the per-instance reserve uses up the whole budget, every instance gets 0.
    long maxTimeLimit = totalTimeLimit - (150 * problem.size());

    budgets = new long[problem.size()];

    double totalItems = 0, totalVolume = 0;

    double[] items = new double[problem.size()], volume = new double[problem.size()];

    for (final Instance instance : problem) {
      for (final Item item : instance.items) {
        volume[instance.id] += item.getVolume();
      }

      items[instance.id] = instance.items.length;
      totalItems += items[instance.id];
      totalVolume += volume[instance.id];
    }

    // For example, with 3 instances a budget of 3450 leaves 3000, so each third is 1000. An
    // instance with half the volume and a third of the items gets 333 + 500 + 333 = 1166. Each
    // term is truncated to long, so the shares can add up to slightly less than the remaining
    // total.
    for (int i = 0; i < budgets.length; i++) {
      // We allocate 33% of the time equally, then 33% to volume and the rest to number of items.
      budgets[i] = (maxTimeLimit <= 0) ? 0 : ((long) ((maxTimeLimit / 3l) / (double) problem.size()) + (long) (maxTimeLimit / 3l * volume[i] / totalVolume) + (long) (maxTimeLimit / 3l * items[i] / totalItems));
    }
  }
}
