package solmevex.data;

import java.awt.Point;

import lombok.AllArgsConstructor;

/**
 * A colour swap within a rectangle of one texture; color.x is the colour replaced by color.y.
 */
@AllArgsConstructor
public class PartialTexColor {
	public final String path;
	public final FloatRectangle rect;
	public final Point color;
}
