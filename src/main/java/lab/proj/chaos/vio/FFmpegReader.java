/*
 * Decodes frames from the first video stream of a media file with FFmpeg and converts each one to
 * a packed pixel format, RGB24 unless another is given. open() builds the format context, the
 * decoder and the scaler, in that order. sweep() counts video packets into nFrame. getFrame(int)
 * and copyRGBFrame(int, target) seek when needed, feed packets to the decoder, receive one frame,
 * scale it into the shared FrameDataBuffer and copy it out without row padding. frameIndex is the
 * shared position: -1 until open() and after close(), otherwise the frame the next load should
 * yield.
 */
package lab.proj.chaos.vio;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;

public class FFmpegReader implements FFmpegConstants {

	private static final boolean DEBUG = false;

	static {
		// Runs when the class loads; a failure is only printed, so the class still loads.
		try {
			FFmpegInitializer.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hooks for sweepUnsafe: started() before reading, grabbed() once per video packet with the
	 * zero-based count so far, and finished() with the total. Each is a no-op, so a subclass
	 * overrides only the ones it needs.
	 */
	public static class SweepCallback {

		public void started() {
			// nop
		}

		public void grabbed(int frameNumber) {
			// nop
		}

		public void finished(int frameNumber) {
			// nop
		}

	}

	/**
	 * Hands each pixel to the inherited byte array, the image and the NPY writer.
	 */
	public static class DebugCopyTarget extends DefaultByteCopyTarget {

		/**
		 * Each setPixel call writes the pixel to the inherited byte array, to an image and to an
		 * NPY writer.
		 */
		BufferedImage img = null;

		NPYWriter npy = null;

		public DebugCopyTarget(int width, int height) {
			super(width, height);
			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			npy = new NPYWriter(0, width, height);
		}

		@Override
		public void setPixel(int x, int y, byte r, byte g, byte b) {
			super.setPixel(x, y, r, g, b);
			img.setRGB(x, y, ColorFormatter.getRGB(r, g, b));
			// The NPY writer gets no coordinates, so it depends on copyRGBto visiting pixels row
			// by row, left to right.
			npy.writeRGB(r, g, b);
		}

		public BufferedImage toImage() {
			return img;
		}

		public NPYWriter toNPY() {
			return npy;
		}
	}

	/** 入力ファイル名 **/
	String filePath = null;

	/** 出力ピクセルフォーマット (ffmpegのAV_PIX_FMT_* は 2: RGB24) **/
	int pixelFormat;

	/** FFmpegのメインオブジェクト **/
	avformat.AVFormatContext formatContext = null;

	/** 動画ストリーム抽出オブジェクト **/
	avformat.AVStream videoStream = null;

	/** デコーダのコーデック文脈 **/
	avcodec.AVCodecContext codecContext = null;

	/** フレーム抽出中に使う中間フレームデータ **/
	avcodec.AVPacket bufferedPacket = null;

	/** パーサ用バッファ中に中間フレームデータが存在する場合 true **/
	boolean buffered = false;

	/** ピクセルフォーマット変換 (ffmpegのAV_PIX_FMT_* は 2: RGB24) **/
	swscale.SwsContext conversionContext = null;

	/** デコードされたフレームの書き込み先 **/
	FrameDataBuffer frameBuffer = null;

	/** ストリームのフレーム総数。枯渇させてない場合はゼロ以下の初期値になる点に注意 **/
	int nFrame = -1;

	/** 読み取りカウント、あるいはシーク先インデックス **/
	int frameIndex = -1;

	/** 画像幅 **/
	int frameWidth = -1;

	/** 画像高 **/
	int frameHeight = -1;

	/** 画素データ1行分のデータ長 **/
	IntPointer lineSize = null;

	/** フレーム当たりのバイト数推定値 **/
	int bufsiz = -1;

	/** 動作検証用 **/
	BufferedImage testimage = null;

	/** 動作検証用 **/
	NPYWriter testnpy = null;

	ByteBuffer error = ByteBuffer.allocateDirect(256);

	/**
	 * Only stores the arguments; nothing is opened until open(). FrameDataBuffer.copyRGBto reads
	 * three bytes per pixel from one plane, so pixelFormat has to be a packed 3-byte format.
	 */
	public FFmpegReader(String filePath, int pixelFormat) {
		this.filePath = filePath;
		this.pixelFormat = pixelFormat;
	}

	public FFmpegReader(String path) {
		this(path, avutil.AV_PIX_FMT_RGB24);
	}

	public int getWidth() {
		return frameWidth;
	}

	public int getHeight() {
		return frameHeight;
	}

	/**
	 * Stays -1 until sweep() has run, and again after close().
	 */
	public int getFrameCount() {
		return nFrame;
	}

	public void close() throws Exception {
		// The lock is the avcodec class object, so it is shared by every reader instance: FFmpeg
		// calls from different readers never overlap.
		synchronized (org.bytedeco.javacpp.avcodec.class) {
			this.closeUnsafe();
		}
	}

	/**
	 * Each resource is freed only when its field is non-null and the field is then cleared, so
	 * close() before open() or a second close() skips the frees and only resets the fields.
	 */
	private void closeUnsafe() throws Exception {
		if (formatContext != null) {
			org.bytedeco.javacpp.avformat.avformat_close_input(formatContext);
			formatContext = null;
		}
		// The stream belongs to formatContext and was released by avformat_close_input above.
		videoStream = null; // disown
		if (codecContext != null) {
			org.bytedeco.javacpp.avcodec.avcodec_free_context(codecContext);
			codecContext = null;
		}
		if (conversionContext != null) {
			org.bytedeco.javacpp.swscale.sws_freeContext(conversionContext);
			conversionContext = null;
		}
		if (bufferedPacket != null) {
			org.bytedeco.javacpp.avcodec.av_packet_unref(bufferedPacket);
			bufferedPacket = null;
		}
		if (frameBuffer != null) {
			frameBuffer.free();
		}
		frameBuffer = null;

		// These -1 values make ensureIndex and the other checks treat the reader as not open.
		nFrame = -1;
		frameIndex = -1;
		frameWidth = -1;
		frameHeight = -1;
		lineSize = null;
		bufsiz = -1;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	public void open() throws Exception {
		synchronized (org.bytedeco.javacpp.avcodec.class) {
			this.openUnsafe();
		}
	}

	/** 入力を開き、デコードと変換に必要なオブジェクトを初期化する **/
	private void openUnsafe() throws Exception {
		formatContext = FFmpegReader.openFormatContext(filePath);
		videoStream = FFmpegReader.findFirstStream(formatContext, filePath);
		codecContext = FFmpegReader.openCodecContext(videoStream);
		conversionContext = FFmpegReader.createPixelConversionContext(codecContext, pixelFormat);
		frameBuffer = new FrameDataBuffer(codecContext, pixelFormat);
		bufferedPacket = new avcodec.AVPacket();
		buffered = false;
		frameWidth = codecContext.width();
		frameHeight = codecContext.height();
		// One stride for a packed 3-byte row, for example 1920 pixels wide gives 5760 bytes.
		lineSize = new IntPointer(new int[] { frameWidth * 3, 0, 0 });
		// Setting frameIndex to 0 marks the reader as open and positioned at the first frame.
		frameIndex = 0;
	}

	/**
	 * メインオブジェクトを作り、ファイル系の設定をする。
	 */
	protected static avformat.AVFormatContext openFormatContext(String path) throws Exception {
		// Wraps a null pointer, so avformat_open_input allocates the context itself and fills in
		// this wrapper.
		avformat.AVFormatContext context = new avformat.AVFormatContext(null);
		int openResult;
		if ((openResult = avformat.avformat_open_input(context, path, null, (avutil.AVDictionary) null)) != 0) {
			throw new Exception(
					"avformat_open_input() error " + openResult + ": Could not open input \"" + path + "\". (Has setFormat() been called?)");
		}
		return context;
	}

	/**
	 * 動画ストリームがあるか調べる。
	 */
	protected static avformat.AVStream findFirstStream(avformat.AVFormatContext context, String path) throws Exception {
		assert (context != null) : "FFmpegReader error: call findFirstStream() only after openFormatContext()";
		int findResult;
		// Reads ahead into the input so that each stream's codec parameters are filled in before
		// they are inspected.
		if ((findResult = avformat.avformat_find_stream_info(context, (PointerPointer) null)) < 0) {
			throw new Exception("avformat_find_stream_info() error " + findResult + ": Could not find stream information.");
		}
		int streamCount = context.nb_streams();
		// Only the first video stream is returned; audio and other streams are passed over.
		for (int i = 0; i < streamCount; i++) {
			avformat.AVStream stream = context.streams(i);
			if (stream.codecpar().codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
				return stream;
			}
		}
		throw new Exception("Did not find a video stream inside \"" + path + "\" .");
	}

	/**
	 * コーデック設定。
	 */
	protected static avcodec.AVCodecContext openCodecContext(avformat.AVStream stream) throws Exception {
		assert (stream != null) : "FFmpegReader error: call openCodecContext() only after findFirstStream()";
		avcodec.AVCodecParameters parameters = stream.codecpar();
		avcodec.AVCodec codec = null;
		if ((codec = avcodec.avcodec_find_decoder(parameters.codec_id())) == null) {
			throw new Exception("avcodec_find_decoder() error: Unsupported video format or codec not found: " + parameters.codec_id() + ".");
		}
		avcodec.AVCodecContext context = null;
		if ((context = avcodec.avcodec_alloc_context3(codec)) == null) {
			throw new Exception("avcodec_alloc_context3() error: Could not allocate video decoding context.");
		}
		int paramsResult;
		// Copies width, height, pixel format and the other stream settings into the decoder
		// context. On failure the context is freed before throwing, so no context is left behind.
		if ((paramsResult = avcodec.avcodec_parameters_to_context(context, parameters)) < 0) {
			avcodec.avcodec_free_context(context);
			throw new Exception("avcodec_parameters_to_context() error: Could not copy the video stream parameters.");
		}
		int openResult;
		if ((openResult = avcodec.avcodec_open2(context, codec, (avutil.AVDictionary) null)) < 0) {
			avcodec.avcodec_free_context(context);
			throw new Exception("avcodec_open2() error " + openResult + ": Could not open video codec.");
		}
		return context;
	}

	protected static swscale.SwsContext createPixelConversionContext(avcodec.AVCodecContext context, int targetFormat) throws Exception {
		assert (context != null) : "call createPixelConversionContext() only after openCodecContext()";
		int pixFmt = context.pix_fmt();
		int width = context.width();
		int height = context.height();
		swscale.SwsContext scaleContext;
		// Source and destination have the same width and height, so only the pixel format changes
		// and nothing is resized.
		if ((scaleContext = swscale.sws_getContext(width, height, pixFmt, width, height, targetFormat, swscale.SWS_BILINEAR, null, null, (DoublePointer) null)) == null) {
			throw new Exception("sws_getContext() failed.");
		}
		return scaleContext;
	}

	/**
	 * Seek frame from the first frame.
	 * 
	 * @param frameNumber
	 *            First frame is 0.
	 * @throws Exception
	 */
	public void seek(int frameNumber) throws Exception {
		synchronized (avcodec.class) {
			this.seekUnsafe(frameNumber);
		}
	}

	/**
	 * The parameter shadows the field. Until sweep() has counted the frames, nFrame is -1, so a
	 * seek to any frame other than the current one throws here.
	 */
	private void seekUnsafe(int frameIndex) throws Exception {
		if (this.videoStream == null) {
			throw new Exception("call open() before calling seek().");
		}
		if (frameIndex == this.frameIndex) {
			return; // noop
		} else if (frameIndex >= nFrame) {
			throw new ArrayIndexOutOfBoundsException("exceeded the number of frames: " + nFrame + " ≤ " + frameIndex);
		}
		int seekResult;
		// AVSEEK_FLAG_FRAME makes the target a frame number; BACKWARD picks a position at or
		// before it; ANY allows that position to be a non-key frame.
		if ((seekResult = avformat.av_seek_frame(formatContext, videoStream.index(), frameIndex,
				avformat.AVSEEK_FLAG_BACKWARD | avformat.AVSEEK_FLAG_ANY | avformat.AVSEEK_FLAG_FRAME)) < 0) {
			throw new Exception("av_seek_frame() error " + seekResult + ": could not seek to frame " + frameIndex + ".");
		}
		// The decoder's queued frames and any held packet belong to the old position. Both are
		// dropped so that the next push reads from the new one.
		avcodec.avcodec_flush_buffers(codecContext);
		if (buffered) {
			avcodec.av_packet_unref(bufferedPacket);
			buffered = false;
		}
		this.frameIndex = frameIndex;
	}

	/**
	 * Reads for a single frame.
	 * 
	 * @throws Exception
	 */
	protected void loadSingleFrame() throws Exception {
		synchronized (avcodec.class) {
			this.loadSingleFrameUnsafe();
		}
	}

	/**
	 * Allocates a temporary frame, fills the decoder through pushPacketsUnsafe, receives one
	 * decoded frame, then scales it into frameBuffer. The frame is freed on every path, whether
	 * decoding fails or succeeds.
	 */
	protected void loadSingleFrameUnsafe() throws Exception {
		assert (this.videoStream != null) : "call open() before calling read().";
		avutil.AVFrame frame = null;
		if ((frame = avutil.av_frame_alloc()) == null) {
			throw new Exception("failed to allocate memory for a frame.");
		}
		try {
			this.pushPacketsUnsafe();
			int receiveResult = avcodec.avcodec_receive_frame(codecContext, frame);
			// pushPacketsUnsafe leaves buffered false only after av_read_frame reports end of
			// input, so EAGAIN without a held packet means the decoder must be drained.
			if (receiveResult == AVERROR_EAGAIN && !buffered) {
				// The input is used up: an empty packet makes the decoder give out the frames it holds.
				avcodec.avcodec_send_packet(codecContext, null);
				receiveResult = avcodec.avcodec_receive_frame(codecContext, frame);
			}
			switch (receiveResult) {
			case 0:
				// was able to decode
				break;
			case AVERROR_BLOCKED:
				throw new Exception("buffer not available. could not find frame #" + frameIndex);
			case AVERROR_EOF:
				throw new Exception("reached EOF. could not find frame #" + frameIndex);
			default:
				throw new Exception("avcodec_receive_frame() error " + receiveResult + ": decoding failed at frame #" + frameIndex);
			}
		} catch (Exception e) {
			// The frame is freed on every failed push or receive before rethrowing.
			avutil.av_frame_free(frame);
			throw e;
		}

		// went through a successful decoding
		++frameIndex;

		try {
			int scaleResult;
			// Converts every row, from 0 to frameHeight, into frameBuffer's planes. sws_scale
			// returns the output height, so zero or less means nothing was written.
			if ((scaleResult = swscale.sws_scale(conversionContext, frame.data(), frame.linesize(), 0, frameHeight, frameBuffer.wrapper.data(),
					frameBuffer.wrapper.linesize())) <= 0) {
				throw new Exception("sws_scale() error " + scaleResult + ": failed to acquire a frame.");
			}
		} catch (Exception e) {
			throw e;
		} finally { // always free, with the decoded pixel buffers
			avutil.av_frame_free(frame);
		}
	}

	/**
	 * 動画ストリームから独自バッファに移す。
	 * 
	 * @throws Exception
	 */
	protected void pushPacketsUnsafe() throws Exception {
		boolean packetFollows = true;
		while (packetFollows) {
			if (!buffered) { // need more packets
				int readResult;
				switch (readResult = avformat.av_read_frame(formatContext, bufferedPacket)) {
				case 0:
					break;
				case AVERROR_EOF:
					// At end of input the packet loop stops with nothing buffered; the decoder is
					// drained once it has no frame left to give.
					return;
				default:
					throw new Exception("av_read_frame() error " + readResult + ": failed to decode frame #" + frameIndex);
				}
				// Packets from other streams are released at once and the loop reads again.
				if (bufferedPacket.stream_index() != videoStream.index()) {
					avcodec.av_packet_unref(bufferedPacket);
					continue;
				}
				buffered = true;
			}

			// pushing the packet
			// stop once the decoder reports EAGAIN
			int sendResult;
			// On 0 the decoder holds its own reference, so the packet is released and the next
			// pass reads a fresh one.
			switch (sendResult = avcodec.avcodec_send_packet(codecContext, bufferedPacket)) {
			case 0:
				// succeeded
				avcodec.av_packet_unref(bufferedPacket);
				buffered = false;
				break;
			case AVERROR_BLOCKED:
			case AVERROR_EAGAIN:
				// Buffer filled.
				packetFollows = false;
				break;
			// On any other error the packet is dropped, so it is not resent on the next call.
			default:
				avcodec.av_packet_unref(bufferedPacket);
				buffered = false;
				throw new Exception("avcodec_send_packet() error" + sendResult + ": failed to decode frame #" + frameIndex);
			}
		}
	}

	/**
	 * The frame-count check only applies once sweep() has set nFrame above zero. For example, with
	 * nFrame 100, frame 100 throws and frame 99 passes.
	 */
	private void ensureIndex(int frameNumber) throws Exception {
		// frameIndex is -1 until open() and after close().
		if (frameIndex < 0) {
			throw new Exception("call open() before calling getFrame().");
		} else if (nFrame > 0 && frameNumber >= nFrame) {
			throw new ArrayIndexOutOfBoundsException("exceeded the number of frames: " + nFrame + " ≤ " + frameNumber);
		}
	}

	/**
	 * Get a byte array taken from the last loaded frame.
	 */
	public byte[] getFrame() {
		ByteCopyTarget target = new DefaultByteCopyTarget(frameWidth, frameHeight);
		frameBuffer.copyRGBto(target);
		return target.toArray();
	}

	/**
	 * Reads a frame at the given number and return its data.
	 * 
	 * @param frameNumber
	 *            First frame is 0.
	 * @return The frame data with no padding.
	 * @throws Exception
	 */
	public byte[] getFrame(int frameNumber) throws Exception {
		synchronized (org.bytedeco.javacpp.avcodec.class) {
			return this.getFrameUnsafe(frameNumber);
		}
	}

	/**
	 * 指定フレームを読み込み、その画素データを返す。
	 * 
	 * @return 解凍された画素データ
	 */
	protected byte[] getFrameUnsafe(int frameNumber) throws Exception {
		ensureIndex(frameNumber);
		// A seek happens only when the requested frame is not the next one, so reading frames in
		// order avoids seeking.
		if (frameNumber != frameIndex) {
			this.seekUnsafe(frameNumber);
		}
		this.loadSingleFrameUnsafe();
		return getFrame();
	}

	/**
	 * Copies the last loaded frame into the given target in RGB format.
	 */
	public void copyRGBFrame(RGBCopyTarget target) {
		// Copies only; no lock is taken and nothing is decoded.
		frameBuffer.copyRGBto(target);
	}

	public void copyRGBFrame(int frameNumber, RGBCopyTarget target) throws Exception {
		synchronized (org.bytedeco.javacpp.avcodec.class) {
			copyRGBFrameUnsafe(frameNumber, target);
		}
	}

	/**
	 * Takes no lock of its own; copyRGBFrame calls it while holding the avcodec class lock.
	 */
	public void copyRGBFrameUnsafe(int frameNumber, RGBCopyTarget target) throws Exception {
		ensureIndex(frameNumber);
		if (frameNumber != frameIndex) {
			this.seekUnsafe(frameNumber);
		}
		this.loadSingleFrameUnsafe();
		this.copyRGBFrame(target);
	}

	/**
	 * Sweeps the stream to obtain only the number of total frame.
	 * 
	 * @throws Exception
	 */
	public void sweep(SweepCallback callback) throws Exception {
		synchronized (org.bytedeco.javacpp.avcodec.class) {
			this.sweepUnsafe(callback);
		}
	}

	/**
	 * Counts video packets rather than decoded frames, treating each packet as one frame. It
	 * leaves the read position at the end with frameIndex equal to nFrame, so the next getFrame(k)
	 * with k below nFrame seeks back.
	 */
	protected void sweepUnsafe(SweepCallback callback) throws Exception {
		if (videoStream == null) {
			throw new Exception("call open() before calling sweep().");
		}
		// Counts video packets over the whole stream, leaving the read position at the end. After
		// earlier reads it first returns to frame 0.
		int seekResult;
		// This seek omits AVSEEK_FLAG_ANY, so it lands on a key frame at or before frame 0.
		if (frameIndex != 0 && (seekResult = avformat.av_seek_frame(formatContext, videoStream.index(), 0, avformat.AVSEEK_FLAG_BACKWARD | avformat.AVSEEK_FLAG_FRAME)) < 0) {
			throw new Exception("av_seek_frame() error " + seekResult + ": could not return to frame 0.");
		}
		nFrame = 0;
		avcodec.AVPacket packet = new avcodec.AVPacket();
		int readResult;

		if (callback != null) {
			callback.started();
		}

		// Any nonzero result ends the loop, whether it is end of input or a read error.
		while ((readResult = avformat.av_read_frame(formatContext, packet)) == 0) {
			try {
				if (packet.stream_index() == videoStream.index()) {
					if (callback != null) {
						callback.grabbed(nFrame);
					}
					// grabbed gets the count before the increment: three video packets give
					// grabbed(0), grabbed(1), grabbed(2), then finished(3), and frameIndex ends at
					// 3.
					frameIndex = ++nFrame;
				}
			} finally {
				// Releasing the packet after every read lets the same packet object be refilled by
				// the next av_read_frame.
				avcodec.av_packet_unref(packet);
			}
		}

		if (callback != null) {
			callback.finished(nFrame);
		}
	}

	public static void showUsage() {
		System.err.println("usage: FFmpegReader <inputfile> <framenumber>");
	}

	/**
	 * Opens the file, sweeps it so that nFrame is known (seeking needs it), decodes the requested
	 * frame and always closes the reader. The frame data is not used further.
	 */
	public static void main(String[] args) {
		if (args.length < 2) {
			showUsage();
			System.exit(-1);
		}

		FFmpegReader reader = new FFmpegReader(args[0]);
		int frameNumber = -1;
		try {
			frameNumber = Integer.parseInt(args[1]);
		} catch (NumberFormatException e) {
			System.err.println("***could not parse as frame number: " + args[1]);
			showUsage();
			System.exit(-1);
		}
		try {
			reader.open();
			reader.sweep(new SweepCallback() {

				@Override
				public void finished(int frameCount) {
					System.err.println("finished sweeping " + frameCount + " frames.");
				}
			});
			reader.getFrame(frameNumber);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
