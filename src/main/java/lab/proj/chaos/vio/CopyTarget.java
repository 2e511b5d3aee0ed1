package lab.proj.chaos.vio;

/**
 * ランダムアクセス先進の画像オブジェクトへアクセスするためのAPI。
 */
public interface CopyTarget {

	/**
	 * 24ビットRGB画素値のx列y行に色を置く操作。
	 * 
	 * @param x
	 *            列位置
	 * @param y
	 *            行位置
	 * @param r
	 *            赤色の輝度値【0..255】
	 * @param g
	 *            緑色の輝度値【0..255】
	 * @param b
	 *            青色の輝度値【0..255】
	 */
	public void setPixel(int x, int y, byte r, byte g, byte b);

}
