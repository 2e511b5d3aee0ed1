/*
 * Tests FFmpegReader against small videos written by H264WriterTest: a sweep that counts frames
 * through its callback, random reads by index, RGB copies, the command-line entry point and its
 * errors. Each reader must be opened before frames are read, and is closed at the end.
 */
package lab.proj.chaos.vio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FFmpegReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sweepsAndReadsFrames() throws Exception {
		// Raw video (codec ID 14) holds only key frames, so every frame can be sought.
		String path = H264WriterTest.writeVideo(tmp.newFile("v.avi"), 14, 20);
		FFmpegReader reader = new FFmpegReader(path);
		reader.open();
		final List<String> calls = new ArrayList<String>();
		reader.sweep(new FFmpegReader.SweepCallback() {
			public void started() {
				calls.add("started");
			}

			public void grabbed(int n) {
				calls.add("grabbed " + n);
			}

			public void finished(int count) {
				calls.add("finished " + count);
			}
		});
		// The callback hears started before any grab, and grabs are numbered from 0.
		assertEquals("[started, grabbed 0, grabbed 1, grabbed 2]", calls.subList(0, 4).toString());
		assertEquals("finished 20", calls.get(calls.size() - 1));
		assertEquals(20, reader.getFrameCount());
		assertEquals(H264WriterTest.W, reader.getWidth());
		assertEquals(H264WriterTest.H, reader.getHeight());

		// The indices go backwards, repeat a frame, step forward and return to 0, so each read
		// must seek rather than rely on the decoding order.
		for (int i : new int[] { 19, 5, 5, 6, 0 }) {
			H264WriterTest.assertFrame(i, reader.getFrame(i));
		}
		// A null callback is accepted.
		reader.sweep(null); // after reads, it still counts from frame 0
		assertEquals(20, reader.getFrameCount());
		DefaultRGBCopyTarget argb = new DefaultRGBCopyTarget(reader.getWidth(), reader.getHeight());
		reader.copyRGBFrame(1, argb);
		ColorFormatter.RGBBytes c = ColorFormatter.getBytes(argb.toArray()[0]);
		// The ARGB copy sets the alpha byte to full.
		assertEquals(0xFF000000, argb.toArray()[0] & 0xFF000000);
		H264WriterTest.assertFrame(1, new byte[] { c.R, c.G, c.B });

		FFmpegReader.DebugCopyTarget debug = new FFmpegReader.DebugCopyTarget(reader.getWidth(), reader.getHeight());
		// The frame buffer still holds frame 1, the frame that copyRGBFrame decoded last.
		reader.frameBuffer.copyRGBto(debug);
		H264WriterTest.assertFrame(1, debug.toArray());
		reader.close();
	}

	@Test
	public void mainPrintsTheFrameCount() throws Exception {
		String path = H264WriterTest.writeVideo(tmp.newFile("v.avi"), 28, 4);
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on, so everything main prints reaches the captured bytes.
		System.setErr(new PrintStream(printed, true));
		try {
			FFmpegReader.main(new String[] { path, "0" });
		} finally {
			// The real stderr is restored even if main throws, so later tests still print
			// normally.
			System.setErr(err);
		}
		assertTrue(printed.toString(), printed.toString().contains("finished sweeping 4 frames."));
		// main must report no exception in its output, even though the sweep finished.
		assertFalse(printed.toString(), printed.toString().contains("Exception"));
	}

	@Test
	public void refusesMissingFilesUnopenedReadersAndFramesPastTheEnd() throws Exception {
		FFmpegReader missing = new FFmpegReader(tmp.getRoot() + "/missing.avi");
		try {
			missing.open();
			fail("a missing file was opened");
		} catch (Exception expected) {
			// The open error names the FFmpeg call that failed.
			assertTrue(expected.getMessage().startsWith("avformat_open_input() error"));
		}

		FFmpegReader reader = new FFmpegReader(H264WriterTest.writeVideo(tmp.newFile("v.avi"), 28, 4));
		try {
			reader.getFrame(0);
			fail("a frame was read before open()");
		} catch (Exception expected) {
			// Reading before open() fails with a message that tells the caller to call it.
			assertTrue(expected.getMessage().startsWith("call open()"));
		}
		reader.open();
		reader.sweep(null);
		try {
			// Four frames have indices 0 to 3, so 4 is one past the end.
			reader.getFrame(4);
			fail("a frame past the end was read");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		reader.close();
	}
}
