package lab.proj.chaos.vio;

import org.bytedeco.javacpp.avformat;

/**
 * Prepares FFmpeg before any file is opened: FFmpeg 3.4 finds no muxer, demuxer or codec until
 * they are registered.
 */
public class FFmpegInitializer {

	/**
	 * Registers all formats and codecs; calling it again does no harm.
	 */
	public static void run() throws Exception {
		avformat.av_register_all();
	}

}
