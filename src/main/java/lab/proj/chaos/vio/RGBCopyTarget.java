/*
 * Declares a CopyTarget that can also return its values as an int array.
 */
package lab.proj.chaos.vio;

public interface RGBCopyTarget extends CopyTarget {
	public int[] toArray();
}
