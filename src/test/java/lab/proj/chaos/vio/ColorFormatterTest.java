/*
 * Checks that ColorFormatter packs three bytes into an opaque ARGB int and unpacks them again.
 */
package lab.proj.chaos.vio;

import static org.junit.Assert.*;

import org.junit.Test;

public class ColorFormatterTest {

	@Test
	public void packsAndUnpacksARGB() {
		int argb = ColorFormatter.getRGB((byte) 0x12, (byte) 0xF4, (byte) 0x56);
		// Alpha becomes FF, and 0xF4, negative as a Java byte, stays out of the red bits.
		assertEquals(0xFF12F456, argb);
		ColorFormatter.RGBBytes bytes = ColorFormatter.getBytes(argb);
		assertEquals((byte) 0x12, bytes.R);
		assertEquals((byte) 0xF4, bytes.G);
		assertEquals((byte) 0x56, bytes.B);
		assertEquals("#12F456", bytes.repr());
	}
}
