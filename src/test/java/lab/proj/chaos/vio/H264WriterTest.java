/*
 * Tests H264Writer by writing solid-colour frames from images and from byte arrays, then reading
 * them back with FFmpegReader. It also provides the helpers that build and check those frames,
 * which FFmpegReaderTest reuses. It checks that frames and images of the wrong size are refused,
 * and runs the demo main over PNG files.
 */
package lab.proj.chaos.vio;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class H264WriterTest {

	/**
	 * Width and height of every test frame; FFmpegReaderTest checks the reader's size against
	 * them.
	 */
	static final int W = 64, H = 48;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Frame i of a test video: one colour, told apart by red (ones) and green (tens). */
	static int colour(int i) {
		// For example, frame 23 gives red 75, green 50 and blue 128. Below frame 100 no channel
		// passes 225, so no value overflows a byte.
		return ColorFormatter.getRGB((byte) (i % 10 * 25), (byte) (i / 10 * 25), (byte) 128);
	}

	static byte[] frameBytes(int i) {
		DefaultByteCopyTarget target = new DefaultByteCopyTarget(W, H);
		ColorFormatter.RGBBytes c = ColorFormatter.getBytes(colour(i));
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				target.setPixel(x, y, c.R, c.G, c.B);
			}
		}
		return target.toArray();
	}

	/** Checks the first and the last pixel against colour(i), within a tolerance for lossy coding. */
	static void assertFrame(int i, byte[] rgb) {
		ColorFormatter.RGBBytes c = ColorFormatter.getBytes(colour(i));
		// Index 0 is the first pixel, and length - 3 is the start of the last pixel.
		for (int at : new int[] { 0, rgb.length - 3 }) {
			// Masking with 0xff compares the bytes as unsigned values 0 to 255, within a
			// difference of 10.
			assertEquals("red of frame " + i, c.R & 0xff, rgb[at] & 0xff, 10);
			assertEquals("green of frame " + i, c.G & 0xff, rgb[at + 1] & 0xff, 10);
			assertEquals("blue of frame " + i, c.B & 0xff, rgb[at + 2] & 0xff, 10);
		}
	}

	static String writeVideo(File file, int codecID, int frames) throws Exception {
		// The codec ID passes straight to the writer, so callers choose the encoding.
		H264Writer writer = new H264Writer(file.getPath(), W, H, codecID);
		for (int i = 0; i < frames; i++) {
			writer.write(frameBytes(i));
		}
		writer.close();
		return file.getPath();
	}

	@Test
	public void writesImagesAndBytesThatReadBack() throws Exception {
		String path = tmp.newFile("v.avi").getPath();
		// No codec ID is given here, unlike writeVideo.
		H264Writer writer = new H264Writer(path, W, H);
		// Past 60 frames the encoder's look-ahead is full and it refuses frames until drained.
		for (int i = 0; i < 100; i++) {
			// Even frames go in as images and odd frames as raw bytes, so both write paths feed
			// one stream.
			if (i % 2 == 0) {
				BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < H; y++) {
					for (int x = 0; x < W; x++) {
						image.setRGB(x, y, colour(i));
					}
				}
				writer.write(image);
			} else {
				writer.write(frameBytes(i));
			}
		}
		writer.close();

		FFmpegReader reader = new FFmpegReader(path);
		reader.open();
		for (int i = 0; i < 100; i++) {
			// Every one of the 100 frames is read back in order and checked.
			assertFrame(i, reader.getFrame(i));
		}
		reader.close();
		// The reader is reopened before the sweep, and the sweep must still count all 100 frames.
		reader.open();
		reader.sweep(null);
		assertEquals(100, reader.getFrameCount());
		reader.close();
	}

	@Test
	public void refusesWrongSizes() throws Exception {
		H264Writer writer = new H264Writer(tmp.newFile("v.avi").getPath(), W, H);
		try {
			// The image is two pixels too wide.
			writer.write(new BufferedImage(W + 2, H, BufferedImage.TYPE_INT_RGB));
			fail("an image of the wrong size was written");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith("invalid image dimensions"));
		}
		try {
			// The array is one byte short of W * H * 3.
			writer.write(new byte[W * H * 3 - 1]);
			fail("a byte array of the wrong length was written");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith("invalid number of pixel bytes"));
		}
		writer.close();
	}

	@Test
	public void demoWritesThePngsOfTest() throws Exception {
		// Surefire runs in the build folder, so test/ and out.avi land there.
		File dir = new File("test");
		dir.mkdirs();
		// Old files are deleted so that only the five PNGs below are in the folder.
		for (File old : dir.listFiles()) {
			old.delete();
		}
		for (int i = 0; i < 5; i++) {
			BufferedImage image = new BufferedImage(1000, 900, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 900; y++) {
				for (int x = 0; x < 1000; x++) {
					image.setRGB(x, y, colour(i));
				}
			}
			// The files are named f000.png to f004.png.
			ImageIO.write(image, "png", new File(dir, "f00" + i + ".png"));
		}
		// With no arguments, main must turn the PNGs in test/ into out.avi, as the reads below
		// check.
		H264Writer.main(new String[0]);

		FFmpegReader reader = new FFmpegReader("out.avi");
		reader.open();
		reader.sweep(null);
		assertEquals(5, reader.getFrameCount());
		assertEquals(1000, reader.getWidth());
		for (int i = 0; i < 5; i++) {
			assertFrame(i, reader.getFrame(i));
		}
		reader.close();
	}
}
