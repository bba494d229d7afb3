/*
 * Picks an index in [0, n) at random with a bias toward low indices. The constructor builds, for
 * every n from 2 to size, a row of cumulative probabilities from weights 1/(j+1)^p or 1/e^(j+1).
 * select draws one uniform number and scans the row for n until the draw falls at or under a
 * cumulative value. The rows are built once, so select may only be called with n up to the size
 * given.
 */
package garnebex.useful;

import java.util.Random;

/**
 * Provides a probability-based selector class. Given a stable size for an entire cycle of usage, it statically allocates a distribution for the probabilities of selection and provides a
 * simple stochastic function for selecting an index from a given range [0,n).
 */
public final class Roulette {

  /**
   * Enumeration representing the different types of biases available.
   */
  public static enum Bias {
    LINEAR, POLY_2, POLY_3, POLY_4, EXPONENTIAL
  }

  private double[][] cumulative;
  private Random     random;
  private int        size;

  /**
   * Initializes a new instance of a roulette, using a Random provided.
   * @param rand the Random instance to use in selections.
   * @param n    the maximum size to account for.
   * @param bias the type of bias to use for prioritizing selections.
   */
  public Roulette(Random rand, int n, Bias bias) {
    this.random = rand;
    this.size = n;

    // Row i serves select(i + 2), so it holds i + 2 entries, one for each selectable index.
    cumulative = new double[size - 1][];

    for (int i = 0; i < size - 1; ++i) {
      cumulative[i] = new double[i + 2];

      switch (bias) {
        case LINEAR:
          for (int j = 0; j < cumulative[i].length; ++j) {
            cumulative[i][j] = 1.0 / (1 + j);
          }
          break;

        case POLY_2:
          for (int j = 0; j < cumulative[i].length; ++j) {
            cumulative[i][j] = 1.0 / Math.pow(1 + j, 2);
          }
          break;

        case POLY_3:
          for (int j = 0; j < cumulative[i].length; ++j) {
            cumulative[i][j] = 1.0 / Math.pow(1 + j, 3);
          }
          break;

        case POLY_4:
          for (int j = 0; j < cumulative[i].length; ++j) {
            cumulative[i][j] = 1.0 / Math.pow(1 + j, 4);
          }
          break;

        case EXPONENTIAL:
          for (int j = 0; j < cumulative[i].length; ++j) {
            cumulative[i][j] = 1.0 / Math.exp(1 + j);
          }
          break;

        default:
          break;
      }
    }

    for (int i = 0; i < size - 1; ++i) {
      double sum = 0;

      for (int j = 0; j < cumulative[i].length; ++j) {
        sum += cumulative[i][j];
      }

      for (int j = 0; j < cumulative[i].length; ++j) {
        cumulative[i][j] = cumulative[i][j] / sum;
      }

      // Prefix sums stop before the last entry, which is then set to Double.MAX_VALUE, so the scan
      // in select always stops at the last index even if rounding leaves the sum just under 1.
      // With LINEAR and n = 3, the weights 1, 0.5 and 0.333 normalize to 0.545, 0.273 and 0.182,
      // giving the row 0.545, 0.818, MAX.
      for (int j = 1; j < cumulative[i].length - 1; ++j) {
        cumulative[i][j] += cumulative[i][j - 1];
      }

      cumulative[i][cumulative[i].length - 1] = Double.MAX_VALUE;
    }
  }

  /**
   * Selects a random index from 0 to n-1 using the provided Random instance and internal probability distribution.
   * @param n The maximum index to select.
   * @return An index from 0 to n-1
   */
  public final int select(int n) {
    // With zero or one choice there is nothing to draw, so 0 is returned without using the random
    // source.
    if (n <= 1) {
      return 0;
    }

    final int row = n - 2;

    double check = random.nextDouble();

    int k = 0;
    // For the LINEAR row above, a draw of 0.7 passes 0.545 and stops at 0.818, so 1 is returned.
    while (k < n) {
      if (check <= cumulative[row][k]) {
        break;
      }

      ++k;
    }

    return k;
  }
}
