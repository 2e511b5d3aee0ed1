package lab.proj.chaos.vio;

/**
 * 型 {@code byte} でアクセスされる整数型画素値配列にアクセスするためのAPI。
 */
public interface ByteCopyTarget extends CopyTarget {

	/**
	 * Returns the entire RGB values as an array of bytes.
	 * 
	 * @return Entire RGB pixels as an interleaved array.
	 */
	public byte[] toArray();

	
}
