/*
 * Checks that strict parsing throws on a bad statement, while lenient parsing logs and skips it.
 */
package solmevex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SolmeVexTest {

	@Test
	void strictThrowsAndLenientSkips(@TempDir Path dir) throws IOException {
		// The escaped quote keeps ";b" inside the string, so there are three statements; "bid
		// nope" fails in UUID.fromString, and the name has no closing ';', which every form needs.
		SolmeVex ds = new SolmeVex(Files.writeString(dir.resolve("s.ds"), "color #80112233 -> #445566; bid nope; name \"a\\\";b\"").toFile());
		assertTrue(assertThrows(IOException.class, () -> ds.parse(true, null, null)).getMessage().contains("bid nope;"));
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ds.parse(false, new PrintStream(log, true), null);
		assertEquals(1, ds.code.get().size());
		// Eight digits keep their 0x80 alpha, while six get 0xFF.
		assertEquals(new Point(0x80112233, 0xFF445566), ds.code.get().get(0).data);
		assertTrue(log.toString().contains("name \"a\\\";b\""));
	}

}
