/*
 * Checks that FrameDataBuffer pads each RGB row and that copying in and out skips that padding.
 */
package lab.proj.chaos.vio;

import static org.junit.Assert.*;

import org.bytedeco.javacpp.avutil;
import org.junit.Test;

public class FrameDataBufferTest {

	@Test
	public void skipsTheRowPadding() throws Exception {
		// 10 RGB pixels are 30 bytes, padded to a 32-byte row.
		FrameDataBuffer buffer = new FrameDataBuffer(avutil.AV_PIX_FMT_RGB24, 10, 2);
		byte[] pixels = new byte[60];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (byte) (i + 1);
		}
		buffer.copyRGBfrom(pixels);
		// Two rows of 32 bytes make 64.
		assertEquals(64, buffer.size);
		// Index 32 starts row 1 and holds pixels[30], whose value is 31, so row 0's bytes 30 and
		// 31 are padding.
		assertEquals(31, buffer.data.get(32));

		DefaultByteCopyTarget target = new DefaultByteCopyTarget(10, 2);
		buffer.copyRGBto(target);
		assertArrayEquals(pixels, target.toArray());
		buffer.free();
	}
}
