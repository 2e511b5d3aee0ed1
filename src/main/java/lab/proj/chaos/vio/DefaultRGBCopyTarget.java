/*
 * Stores pixels as one packed int per pixel in a row-major array of width × height entries, filled
 * through setPixel.
 */
package lab.proj.chaos.vio;

/**
 * {@link #setPixel} 書き込み先を1次元整数配列のRGB配列へ指定するもの。
 */
public class DefaultRGBCopyTarget implements RGBCopyTarget {

	int[] target;

	int width;

	int height;

	public DefaultRGBCopyTarget(int width, int height) {
		this.width = width;
		this.height = height;
		this.target = new int[width * height];
	}

	@Override
	public void setPixel(int x, int y, byte r, byte g, byte b) {
		int index = y * this.width + x;
		// getRGB puts 0xFF in the top byte, so r=0x12, g=0x34, b=0x56 is stored as 0xFF123456.
		this.target[index] = ColorFormatter.getRGB(r, g, b);
	}

	@Override
	public int[] toArray() {
		// Returns the backing array itself, so later setPixel calls show through in it.
		return this.target;
	}

}
