/*
 * Turns a parsed SolmeVex program back into script text, writing one statement per entry of its
 * code list. The function of each line picks the statement form. Strings go through
 * JSONStringer.valueToString, so they print quoted and escaped. Colours and texture rectangles are
 * reformatted by the two helpers.
 */
package solmevex;

import solmevex.data.PartialTexColor;
import solmevex.data.StringArrayList;
import solmevex.data.TextureRectangle;
import org.json.JSONStringer;

import java.awt.Point;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DarkDecompiler {
	
	public static void decompile(SolmeVex dark, OutputStream output) throws IOException {
		// The PrintStream is never closed, so the caller keeps ownership of output.
		PrintStream ps = new PrintStream(output);
		for(SolmeVex.DarkLine dl: dark.code.get()) {
			switch(dl.function) {
			case EXCLUDE:
				ps.println("exclude "+dl.context+";");
			break;
			case INCLUDE:
				ps.println("include "+dl.context+";");
			break;
			case COLOR:
				Point cols = (Point)dl.data;
				ps.println("color #"+stripColor(cols.x)+" -> #"+stripColor(cols.y)+";");
			break;
			case VERSION:
				ps.println("version "+dl.data+";");
			break;
			case ID:
				ps.println("id "+dl.data+";");
			break;
			case NAME:
				ps.println("name "+JSONStringer.valueToString(dl.data)+";");
			break;
			case AUTHORS:
				ps.println("authors "+JSONStringer.valueToString(dl.data)+";");
			break;
			case ICON:
				ps.println("icon "+JSONStringer.valueToString(dl.data)+";");
			break;
			case DESCRIPTION:
				ps.println("description "+JSONStringer.valueToString(dl.data)+";");
			break;
			case AREA_EXCLUDE:
				TextureRectangle rect = (TextureRectangle)dl.data;
				// Rectangles are held as fractions of the texture and printed in 1/256 units: x1 =
				// 0.25 prints as 64.
				ps.println("in "+JSONStringer.valueToString(rect.tex)+" exclude rectX256("
						+dts(rect.rect.x1*256.0f)+", "+dts(rect.rect.y1*256.0f)+", "
						+dts(rect.rect.w*256.0f)+", "+dts(rect.rect.h*256.0f)+");");
			break;
			case AREA_INCLUDE:
				rect = (TextureRectangle)dl.data;
				ps.println("in "+JSONStringer.valueToString(rect.tex)+" include rectX256("
						+dts(rect.rect.x1*256.0f)+", "+dts(rect.rect.y1*256.0f)+", "
						+dts(rect.rect.w*256.0f)+", "+dts(rect.rect.h*256.0f)+");");
			break;
			case INCLUDE_SOURCES:
				ps.println("include sources;");
			break;
			case BROWSER_ID:
				ps.println("bid "+dl.data+";");
			break;
			case MOD_DEPENDENCY:
				StringArrayList data = (StringArrayList)dl.data;
				// A single mod uses the singular form with a plain string, e.g. require mod "a";
				// any other count prints a JSON array.
				if(data.size() != 1) {
					ps.println("require mods "+JSONStringer.valueToString(data)+";");
				} else {
					ps.println("require mod "+JSONStringer.valueToString(data.get(0))+";");
				}
			break;
			case TEXT_COLOR:
				cols = (Point)dl.data;
				ps.println("text color #"+stripColor(cols.x)+" -> #"+stripColor(cols.y)+";");
			break;
			case TEXT_GUI:
				ps.println("text transform in "+dl.data+";");
			break;
			case PARTIAL_TEX_COL:
				PartialTexColor ptc = (PartialTexColor)dl.data;
				// A rectangle covering the whole texture (0, 0, 1, 1) is printed in the short form
				// without rectX256.
				if(ptc.rect.x1 == 0.0f && ptc.rect.y1 == 0.0f &&
						ptc.rect.w == 1.0f && ptc.rect.h == 1.0f) {
					ps.println("in "+JSONStringer.valueToString(ptc.path)+" color #"+
									stripColor(ptc.color.x)+" -> #"+stripColor(ptc.color.y)+";");
				} else {
					ps.println("in rectX256("
							+dts(ptc.rect.x1*256.0f)+", "+dts(ptc.rect.y1*256.0f)+", "
							+dts(ptc.rect.w*256.0f)+", "+dts(ptc.rect.h*256.0f)+") of "+
							JSONStringer.valueToString(ptc.path)+" color #"+
									stripColor(ptc.color.x)+" -> #"+stripColor(ptc.color.y)+";");
				}
			break;
			// Functions with no case here produce no output.
			default:
			break;
			}
		}
	}
	
	/**
	 * Eight hex digits; an opaque colour loses its alpha byte, so 0xFF112233 prints as "112233".
	 */
	private static String stripColor(int col) {
		// Negative ints print in two's complement, so an opaque colour starts with FF; 0x80112233
		// keeps all eight digits.
		String c = String.format("%08X", col);
		if(c.startsWith("FF")) {
			c = c.substring(2);
		}
		return c;
	}
	
	private static String dts(double src) {
		// Whole numbers lose their ".0": 128.0 prints as 128, while 37.5 stays unchanged.
		String s = ""+src;
		if(s.endsWith(".0")) {
			s = s.substring(0, s.length()-2);
		}
		return s;
	}

}
