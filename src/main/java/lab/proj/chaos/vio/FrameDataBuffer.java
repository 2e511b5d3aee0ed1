/*
 * Owns one av_malloc'd pixel buffer laid out as an AVFrame of the given format and size, with each
 * row aligned to DEFAULT_LINESIZE bytes. FFmpegReader uses wrapper as the sws_scale destination.
 * copyRGBto reads the buffer out into a CopyTarget, and copyRGBfrom fills it from a packed array;
 * both skip the row padding. free() releases the buffer and the frame.
 */
package lab.proj.chaos.vio;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;

/**
 * 1フレーム分の情報バッファ。
 */
public class FrameDataBuffer implements FFmpegConstants {

	static {
		try {
			FFmpegInitializer.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** フレーム情報 **/
	public avutil.AVFrame wrapper = null;

	/** 画素の生データバッファ **/
	public BytePointer data = null;

	/** アライメントを考慮した1フレームあたりの占有領域 **/
	public int size;

	/** 出力ピクセルフォーマット (ffmpegのAV_PIX_FMT_* は 2: RGB24) **/
	public int format;

	public int width;
	public int height;

	public FrameDataBuffer(avcodec.AVCodecContext context, int format) throws Exception {
		this.format = format;
		this.width = context.width();
		this.height = context.height();
		prepareBuffer();
	}

	public FrameDataBuffer(avcodec.AVCodecContext context) throws Exception {
		this.format = context.pix_fmt();
		this.width = context.width();
		this.height = context.height();
		prepareBuffer();
	}

	public FrameDataBuffer(int format, int width, int height) throws Exception {
		this.format = format;
		this.width = width;
		this.height = height;
		prepareBuffer();
	}

	protected void prepareBuffer() throws Exception {
		// With 32-byte alignment, a 100-pixel RGB24 row of 300 bytes is padded to 320, so the size
		// is 320 × height.
		if (((size = avutil.av_image_get_buffer_size(format, width, height, DEFAULT_LINESIZE)) < 0)) {
			throw new Exception("avpicture_get_size() error " + size + ": Could not estimate frame size.");
		}
		data = new BytePointer(avutil.av_malloc(size));
		try {
			if ((wrapper = avutil.av_frame_alloc()) == null) {
				throw new Exception("failed to allocate memory for a frame.");
			}
			int fillResult;
			// Points wrapper's plane pointers and strides into data using the same alignment. The
			// call returns the bytes needed, so zero or less is a failure.
			if ((fillResult = avutil.av_image_fill_arrays(wrapper.data(), wrapper.linesize(), data, format, width, height, DEFAULT_LINESIZE)) <= 0) {
				throw new Exception("av_image_fill_arrays() error: failed to allocate frame buffer.");
			}
		} catch (Exception e) {
			// free() handles a wrapper that is still null, so partial allocations are released
			// before rethrowing.
			free();
			throw e;
		}
		wrapper.width(width);
		wrapper.height(height);
		wrapper.format(format);
	}

	/**
	 * bs must hold width × height × 3 bytes with no padding. Only the first plane's stride is
	 * used, so this holds only for packed 3-byte formats.
	 */
	public void copyRGBfrom(byte[] bs) {
		int srcIndex = 0;
		int dstIndex = 0;
		int offset = 0;
		int stride = wrapper.linesize().get();
		int rem;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				data.put(dstIndex++, bs[srcIndex++]);
				data.put(dstIndex++, bs[srcIndex++]);
				data.put(dstIndex++, bs[srcIndex++]);
			}
			// With width 100 and stride 320, a row ends at dstIndex 300, rem is 300, and 20 bytes
			// are skipped to reach 320. A row that ends exactly on a stride boundary skips
			// nothing.
			if ((rem = dstIndex % stride) != 0) {
				dstIndex += stride - rem;
			}
		}
	}

	public void copyRGBto(CopyTarget target) {
		int srcIndex = 0;
		int dstIndex = 0;
		int stride = wrapper.linesize().get();
		int rem;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// Java evaluates the arguments left to right, so r, g and b come from three
				// consecutive bytes in order. Pixels are visited row-major.
				target.setPixel(col, row, data.get(srcIndex++), data.get(srcIndex++), data.get(srcIndex++));
			}
			if ((rem = srcIndex % stride) != 0) {
				srcIndex += stride - rem;
			}
		}
	}

	/**
	 * Clears each field after freeing it, so a second call skips it.
	 */
	public void free() {
		if (wrapper != null) {
			avutil.av_free(wrapper);
			wrapper = null;
		}
		if (data != null) {
			avutil.av_free(data);
			data = null;
		}
	}

}
