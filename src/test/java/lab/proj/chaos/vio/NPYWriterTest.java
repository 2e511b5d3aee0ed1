/*
 * Checks the bytes NPYWriter produces: the NPY magic and version, a header padded to a 16-byte
 * boundary, the shape it declares, and the pixels after it.
 */
package lab.proj.chaos.vio;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class NPYWriterTest {

	/** Checks magic, header length and padding, and returns the header text. */
	static String header(byte[] npy) {
		assertArrayEquals(new byte[] { (byte) 0x93, 'N', 'U', 'M', 'P', 'Y', 1, 0 }, Arrays.copyOf(npy, 8));
		// The header length is a little-endian 16-bit number stored after the 8 magic bytes.
		int length = (npy[8] & 0xff) | (npy[9] & 0xff) << 8;
		// The magic, the length field and the header end on a multiple of 16 bytes.
		assertEquals(0, (10 + length) % 16);
		String header = new String(npy, 10, length);
		assertTrue(header.endsWith(" "));
		return header.trim();
	}

	@Test
	public void writesHeaderAndPixels() {
		NPYWriter npy = new NPYWriter(2, 4, 3);
		npy.writeRGB((byte) 1, (byte) 2, (byte) -1);
		byte[] bytes = npy.getBytes();
		// The arguments (2, 4, 3) give the shape (2, 3, 4, 3): the last two arguments trade
		// places, and the 3 channels come last.
		assertEquals("{'descr': 'B', 'fortran_order': False, 'shape': (2, 3, 4, 3), }", header(bytes));
		// The byte -1 is stored as it is; read as the unsigned type 'B', it is 255.
		assertArrayEquals(new byte[] { 1, 2, -1 }, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));

		npy.reset();
		// reset drops the three pixel bytes and keeps the header.
		assertEquals(bytes.length - 3, npy.getBytes().length);
	}

	@Test
	public void leavesFramesOutOfTheShapeWhenNotPositive() {
		// A frame count of 0 leaves the leading dimension out.
		assertEquals("{'descr': 'B', 'fortran_order': False, 'shape': (3, 4, 3), }", header(new NPYWriter(0, 4, 3).getBytes()));
	}
}
