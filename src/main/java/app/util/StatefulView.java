/*
 * Contract for an object that reports its current state as an int array.
 */
package app.util;

public interface StatefulView {

  int[] getState();
}
