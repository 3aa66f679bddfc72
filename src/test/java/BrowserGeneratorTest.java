import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solmevex.DarkDecompiler;
import solmevex.SolmeVex;
import solmevex.data.MD5;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class BrowserGeneratorTest {

	/** Every statement form, as the decompiler prints it. */
	static final String SRC = """
			exclude b*;
			include *;
			include sources;
			color #FF0000 -> #00FF00;
			text color #112233 -> #ABCDEF;
			text transform in c;
			version 3;
			id red;
			bid 00000000-0000-0000-0000-000000000abc;
			name "Red; team";
			description "d";
			icon "i";
			authors ["Ann","Bo"];
			require mod "core";
			require mods ["x","y"];
			require mods [];
			in "t" exclude rectX256(0, 0, 64, 32.5);
			in "t" include rectX256(1, 2, 3, 4);
			in "t" color #80FFFFFF -> #00000000;
			in rectX256(0, 0, 128, 256) of "t" color #ABCDEF -> #123456;
			""";

	@TempDir
	Path dir;

	/** Runs the generator on three good scripts, a copy, one without bid, one without name listed before a good one with its bid. */
	Path generate() throws Exception {
		Path scripts = dir.resolve("scripts");
		// On a second call the folder already exists, so the scripts are left as they were and
		// only the generator runs again.
		if(Files.notExists(scripts)) {
			Files.createDirectory(scripts);
			// "abc;" occurs only on the bid line, so these copies differ from SRC in their bid
			// alone.
			String e = SRC.replace("abc;", "abe;");
			String[] ds = {SRC, SRC.replace("abc;", "abd;"), SRC, SRC.replaceFirst("bid .*", ""), e, e};
			for(int i = 0; i < ds.length; i++) {
				Files.writeString(scripts.resolve((char)('a'+i)+".ds"), ds[i]);
			}
			// listFiles gives no fixed order, so whichever of e.ds and f.ds comes first loses its
			// name line; ".*" stops at the newline, so only that line goes, and the other file
			// keeps bid abe.
			Files.writeString(scripts.toFile().listFiles((d, n) -> n.matches("[ef].ds"))[0].toPath(), e.replaceFirst("name .*", ""));
		}
		// The working directory is dir, so the generator finds scripts and writes index.json
		// there; any exit code but 0 fails the test.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"),
				"BrowserGenerator").directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
		return scripts;
	}

	@Test
	void indexesScriptsFolder() throws Exception {
		Path scripts = generate();
		String index = Files.readString(dir.resolve("index.json"));
		JSONArray arr = new JSONArray(index);
		assertEquals(3, arr.length());
		for(int i = 0; i < 3; i++) {
			JSONObject obj = arr.getJSONObject(i);
			assertEquals(9, obj.length());
			assertEquals(MD5.getMD5Checksum(scripts.resolve(obj.getString("file")).toFile()), obj.getString("md5"));
			// The list joins "core", then "x" and "y", and the empty list adds nothing, in
			// statement order.
			assertEquals("[\"core\",\"x\",\"y\"]", obj.getJSONArray("deps").toString());
		}
		// A second run over unchanged scripts must give byte-identical output.
		generate();
		assertEquals(index, Files.readString(dir.resolve("index.json")));
	}

	@Test
	void decompilesGeneratedCds() throws Exception {
		SolmeVex ds = new SolmeVex(generate().resolve("a.cds").toFile());
		ds.parse(true, null, null);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		DarkDecompiler.decompile(ds, text);
		// Equality, including the text block's final newline, needs every line and its order kept
		// through the .cds.
		assertEquals(SRC, text.toString());
	}

}
