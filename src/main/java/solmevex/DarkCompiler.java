/*
 * Writes a parsed script's lines to a DataOutputStream and reads them back. Each value is written
 * by its runtime type but read by its function, so both sides must keep the same field order for
 * every function. compile neither gzips nor closes the stream. SolmeVex.parse opens .cds files
 * through gzip, so the caller has to wrap this output in gzip for parse to read it.
 */
package solmevex;

import solmevex.SolmeVex.DarkLine;
import solmevex.data.FloatRectangle;
import solmevex.data.PartialTexColor;
import solmevex.data.StringArrayList;
import solmevex.data.TextureRectangle;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Writes script lines as binary: their count, then each one's function, context ("" for none) and value.
 */
public class DarkCompiler {

	/**
	 * A script holding only "version 3;" gives int 1, byte 3 (VERSION's ordinal), an empty UTF
	 * string (two zero bytes), then int 3.
	 */
	public static void compile(SolmeVex dark, OutputStream output) throws IOException {
		DataOutputStream out = new DataOutputStream(output);
		out.writeInt(dark.code.get().size());
		for(DarkLine dl: dark.code.get()) {
			out.writeByte(dl.function.ordinal());
			// Writing "" for null keeps the record readable, since writeUTF needs a string, and
			// read turns "" back into null.
			out.writeUTF(dl.context == null ? "" : dl.context);
			write(out, dl.data);
		}
		out.flush();
	}

	/**
	 * A value of any other type writes no bytes, such as the null data of include, exclude and
	 * include sources lines; read's default case likewise reads none for them.
	 */
	private static void write(DataOutputStream out, Object data) throws IOException {
		if(data instanceof String || data instanceof UUID) {
			out.writeUTF(data.toString());
		} else if(data instanceof Integer i) {
			out.writeInt(i);
		} else if(data instanceof Point p) {
			out.writeInt(p.x);
			out.writeInt(p.y);
		} else if(data instanceof StringArrayList list) {
			out.writeInt(list.size());
			for(String s: list) {
				out.writeUTF(s);
			}
		} else if(data instanceof FloatRectangle r) {
			out.writeFloat(r.x1);
			out.writeFloat(r.y1);
			out.writeFloat(r.w);
			out.writeFloat(r.h);
		} else if(data instanceof TextureRectangle t) {
			write(out, t.tex);
			write(out, t.rect);
		} else if(data instanceof PartialTexColor ptc) {
			write(out, ptc.path);
			write(out, ptc.rect);
			write(out, ptc.color);
		}
	}

	/**
	 * Reads back the lines that {@link #compile} wrote.
	 */
	static List<DarkLine> read(DataInputStream in) throws IOException {
		List<DarkLine> lines = new ArrayList<>();
		for(int n = in.readInt(); n > 0; n--) {
			// The byte indexes DarkFunction.values(), so reordering that enum changes what every
			// stored file means.
			SolmeVex.DarkFunction function = SolmeVex.DarkFunction.values()[in.readByte()];
			String context = in.readUTF();
			Object data = switch(function) {
			case ID, NAME, ICON, DESCRIPTION, TEXT_GUI -> in.readUTF();
			case COLOR, TEXT_COLOR -> readPoint(in);
			case VERSION -> in.readInt();
			case AUTHORS, MOD_DEPENDENCY -> readList(in);
			case BROWSER_ID -> UUID.fromString(in.readUTF());
			case AREA_EXCLUDE, AREA_INCLUDE -> new TextureRectangle(in.readUTF(), readRect(in));
			case PARTIAL_TEX_COL -> new PartialTexColor(in.readUTF(), readRect(in), readPoint(in));
			default -> null;
			};
			lines.add(new DarkLine(function, context.isEmpty() ? null : context, data));
		}
		return lines;
	}

	private static StringArrayList readList(DataInputStream in) throws IOException {
		StringArrayList list = new StringArrayList();
		for(int i = in.readInt(); i > 0; i--) {
			list.add(in.readUTF());
		}
		return list;
	}

	private static Point readPoint(DataInputStream in) throws IOException {
		return new Point(in.readInt(), in.readInt());
	}

	private static FloatRectangle readRect(DataInputStream in) throws IOException {
		return new FloatRectangle(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
	}

}
