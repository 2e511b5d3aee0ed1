package lab.proj.chaos.vio;

import java.nio.ByteBuffer;

/**
 * ビット操作をまとめたユーティリティ。
 */
public class ColorFormatter {

	/**
	 * Four-byte scratch buffer reused by every getRGB call; ByteBuffer defaults to big-endian, so
	 * the first byte put becomes the top byte of the int.
	 */
	static ByteBuffer RGBconverter = ByteBuffer.allocate(4);

	/**
	 * 整数値RGBを分解したバイトのセット。
	 */
	public static class RGBBytes {

		/** 赤要素の輝度値 **/
		public byte R;

		/** 緑要素の輝度値 **/
		public byte G;

		/** 青要素の輝度値 **/
		public byte B;

		public RGBBytes(byte r, byte g, byte b) {
			R = r;
			G = g;
			B = b;
		}

		/**
		 * 16進数種のカラーコードとして出力する。
		 * 
		 * @return カラーコード形式の文字列
		 */
		public String repr() {
			// %02X on a negative byte prints its unsigned value, so (byte) -1 gives "FF" and every
			// component is exactly two digits.
			return "#" + String.format("%02X", R) + String.format("%02X", G) + String.format("%02X", B);
		}
	}

	/**
	 * Construct 32 bit RGB color from 3 bytes.
	 * 
	 * @param r
	 *            Red element
	 * @param g
	 *            Green element
	 * @param b
	 *            Blue element
	 * @return RGB integer
	 */
	public static int getRGB(byte r, byte g, byte b) {
		ColorFormatter.RGBconverter.position(0);
		// Alpha 0xFF goes in the top byte, so r=0x12, g=0x34, b=0x56 packs to 0xFF123456.
		ColorFormatter.RGBconverter.put((byte) 0xff).put(r).put(g).put(b).position(0);
		return ColorFormatter.RGBconverter.getInt();
	}

	/**
	 * Inverse of getRGB that drops alpha: 0xFF123456 gives R=0x12, G=0x34, B=0x56.
	 */
	public static RGBBytes getBytes(int rgb) {
		int mask = 0xFF;
		return new RGBBytes((byte) ((rgb >> 16) & mask), (byte) ((rgb >> 8) & mask), (byte) (rgb & mask));
	}
}
