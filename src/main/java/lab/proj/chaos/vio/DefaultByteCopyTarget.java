/*
 * Stores RGB pixels in one byte array sized width × height × 3, laid out row by row with three
 * bytes per pixel and no row padding.
 */
package lab.proj.chaos.vio;

/**
 * {@link #setPixel} 書き込み先を1次元バイト配列のRGB配列へ指定するもの。
 */
public class DefaultByteCopyTarget implements ByteCopyTarget {

	byte[] target;

	int width;

	int height;

	public DefaultByteCopyTarget(int width, int height) {
		this.width = width;
		this.height = height;
		this.target = new byte[width * height * 3];
	}

	@Override
	public void setPixel(int x, int y, byte r, byte g, byte b) {
		// Each pixel takes three bytes, so in a 4-pixel-wide image pixel (1, 2) starts at (2 × 4 +
		// 1) × 3 = 27.
		int index = (y * width + x) * 3;
		target[index++] = r;
		target[index++] = g;
		target[index++] = b;
	}

	@Override
	public byte[] toArray() {
		return target;
	}

}
