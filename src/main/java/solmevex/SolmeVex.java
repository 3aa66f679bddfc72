package solmevex;

import org.json.JSONArray;
import org.json.JSONTokener;
import solmevex.data.FloatRectangle;
import solmevex.data.PartialTexColor;
import solmevex.data.StringArrayList;
import solmevex.data.TextureRectangle;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A .ds script, read from its source or from a .cds that {@link DarkCompiler} wrote.
 */
public class SolmeVex {

	private static final String STR = "(\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\")";
	private static final String HEX = "#(\\p{XDigit}{6}(?:\\p{XDigit}{2})?)";
	private static final String COL = HEX+"\\s*->\\s*"+HEX;
	private static final String NUM = "\\s*([^,()\\s]+)\\s*";
	private static final String RECT = "rectX256\\("+NUM+","+NUM+","+NUM+","+NUM+"\\)";
	/** Each statement form, a space standing for any white space, in the order tried, and its line. */
	private static final Map<Pattern, Function<Matcher, DarkLine>> FORMS = new LinkedHashMap<>();

	static {
		form("(name|description|icon) "+STR, m -> line(DarkFunction.valueOf(m.group(1).toUpperCase()), string(m.group(2))));
		form("authors (\\[.*\\])", m -> line(DarkFunction.AUTHORS, strings(m.group(1))));
		form("id (\\S+)", m -> line(DarkFunction.ID, m.group(1)));
		form("bid (\\S+)", m -> line(DarkFunction.BROWSER_ID, UUID.fromString(m.group(1))));
		form("version (-?\\d+)", m -> line(DarkFunction.VERSION, Integer.parseInt(m.group(1))));
		form("include sources", m -> line(DarkFunction.INCLUDE_SOURCES, null));
		form("(include|exclude) (.+?)", m -> new DarkLine(DarkFunction.valueOf(m.group(1).toUpperCase()), m.group(2), null));
		form("(text )?color "+COL, m -> line(m.group(1) == null ? DarkFunction.COLOR : DarkFunction.TEXT_COLOR, colors(m, 2)));
		form("text transform in (\\S+)", m -> line(DarkFunction.TEXT_GUI, m.group(1)));
		form("require mod "+STR, m -> line(DarkFunction.MOD_DEPENDENCY, strings("["+m.group(1)+"]")));
		form("require mods (\\[.*\\])", m -> line(DarkFunction.MOD_DEPENDENCY, strings(m.group(1))));
		form("in "+STR+" (exclude|include) "+RECT,
				m -> line(DarkFunction.valueOf("AREA_"+m.group(2).toUpperCase()), new TextureRectangle(string(m.group(1)), rect(m, 3))));
		form("in "+STR+" color "+COL, m -> line(DarkFunction.PARTIAL_TEX_COL,
				new PartialTexColor(string(m.group(1)), new FloatRectangle(0, 0, 1, 1), colors(m, 2))));
		form("in "+RECT+" of "+STR+" color "+COL, m -> line(DarkFunction.PARTIAL_TEX_COL,
				new PartialTexColor(string(m.group(5)), rect(m, 1), colors(m, 6))));
	}

	private final File file;
	public final AtomicReference<List<DarkLine>> code = new AtomicReference<>(List.of());
	@Getter
	private ModifyContext context;

	public SolmeVex(File file) {
		this.file = file;
	}

	/**
	 * Reads a .cds through gzip, else source in charset (UTF-8 when null); a statement it can't read
	 * throws when strict, else is reported on log (System.err when null) and skipped.
	 */
	public void parse(boolean strict, PrintStream log, Charset charset) throws IOException {
		List<DarkLine> lines = new ArrayList<>();
		if(file.getName().endsWith(".cds")) {
			try(DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(file)))) {
				lines = DarkCompiler.read(in);
			}
		} else {
			for(String statement: statements(Files.readString(file.toPath(), charset == null ? StandardCharsets.UTF_8 : charset))) {
				DarkLine dl = read(statement);
				if(dl != null) {
					lines.add(dl);
				} else if(strict) {
					throw new IOException("Unable to read statement in "+file+": "+statement);
				} else {
					(log == null ? System.err : log).println("Skipping unreadable statement in "+file+": "+statement);
				}
			}
		}
		code.set(lines);
		context = new ModifyContext(lines);
	}

	/**
	 * Splits source after each ';' outside quotes; a rest without one is a statement too.
	 */
	private static List<String> statements(String src) {
		List<String> statements = new ArrayList<>();
		boolean quoted = false;
		int start = 0;
		for(int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if(quoted && c == '\\') {
				i++;
			} else if(c == '"') {
				quoted = !quoted;
			} else if(c == ';' && !quoted) {
				statements.add(src.substring(start, i+1).trim());
				start = i+1;
			}
		}
		statements.add(src.substring(start).trim());
		statements.removeIf(String::isEmpty);
		return statements;
	}

	/**
	 * The line a statement gives, or null when it has no known form.
	 */
	private static DarkLine read(String statement) {
		for(Map.Entry<Pattern, Function<Matcher, DarkLine>> form: FORMS.entrySet()) {
			Matcher m = form.getKey().matcher(statement);
			if(m.matches()) {
				try {
					return form.getValue().apply(m);
				} catch(RuntimeException e) {
					return null;
				}
			}
		}
		return null;
	}

	private static void form(String regex, Function<Matcher, DarkLine> line) {
		FORMS.put(Pattern.compile(regex.replace(" ", "\\s+")+"\\s*;", Pattern.DOTALL), line);
	}

	private static DarkLine line(DarkFunction function, Object data) {
		return new DarkLine(function, null, data);
	}

	private static String string(String json) {
		return (String)new JSONTokener(json).nextValue();
	}

	private static StringArrayList strings(String json) {
		StringArrayList list = new StringArrayList();
		new JSONArray(json).forEach(s -> list.add((String)s));
		return list;
	}

	/**
	 * The two colours from group g on as ARGB; six hex digits are opaque.
	 */
	private static Point colors(Matcher m, int g) {
		return new Point(color(m.group(g)), color(m.group(g+1)));
	}

	private static int color(String hex) {
		int c = Integer.parseUnsignedInt(hex, 16);
		return hex.length() == 8 ? c : c | 0xFF000000;
	}

	/**
	 * The four numbers out of 256 from group g on, as fractions.
	 */
	private static FloatRectangle rect(Matcher m, int g) {
		float[] v = new float[4];
		for(int i = 0; i < 4; i++) {
			v[i] = Float.parseFloat(m.group(g+i))/256.0f;
		}
		return new FloatRectangle(v[0], v[1], v[2], v[3]);
	}

	public enum DarkFunction {
		EXCLUDE, INCLUDE, COLOR, VERSION, ID, NAME, AUTHORS, ICON, DESCRIPTION, AREA_EXCLUDE, AREA_INCLUDE,
		INCLUDE_SOURCES, BROWSER_ID, MOD_DEPENDENCY, TEXT_COLOR, TEXT_GUI, PARTIAL_TEX_COL
	}

	/**
	 * One statement: its function, the raw pattern of include and exclude, and its value.
	 */
	@AllArgsConstructor
	public static class DarkLine {
		public final DarkFunction function;
		public final String context;
		public final Object data;
	}

	/**
	 * What a script says of itself; each value is null when its statement is missing.
	 */
	@Getter
	public static class ModifyContext {
		private String id, name, description, icon;
		private UUID browserId;
		private StringArrayList dependencies, authors;

		private ModifyContext(List<DarkLine> lines) {
			for(DarkLine dl: lines) {
				switch(dl.function) {
				case ID -> id = (String)dl.data;
				case NAME -> name = (String)dl.data;
				case DESCRIPTION -> description = (String)dl.data;
				case ICON -> icon = (String)dl.data;
				case BROWSER_ID -> browserId = (UUID)dl.data;
				case AUTHORS -> authors = (StringArrayList)dl.data;
				case MOD_DEPENDENCY -> {
					if(dependencies == null) {
						dependencies = new StringArrayList();
					}
					dependencies.addAll((StringArrayList)dl.data);
				}
				}
			}
		}
	}

}
