/*
 * Shared settings and return codes; FFmpegReader and FrameDataBuffer implement this interface so
 * they can use the names without qualifying them.
 */
package lab.proj.chaos.vio;

public interface FFmpegConstants {

	/**
	 * メモリアライメント。
	 */
	public static final int DEFAULT_LINESIZE = 32;
	public static final int DEFAULT_BIT_RATE = 4823337;
	public static final int DEFAULT_FPS = 25;
	public static final int DEFAULT_GOP_SIZE = 12;
	public static final int DEFAULT_Q_MIN = 0;
	public static final int DEFAULT_Q_MAX = 51;
	public static final String DEFAULT_PRESET_X264 = "slow";
	public static final String DEFAULT_TUNE_X264 = "animation";

	/**
	 * Error codes that the reader compares against FFmpeg return values to tell a full decoder, a
	 * blocked call and end of input apart.
	 */
	public static final int AVERROR_EAGAIN = -11;
	public static final int AVERROR_EOF = -541478725;
	public static final int AVERROR_BLOCKED = -35;

}
