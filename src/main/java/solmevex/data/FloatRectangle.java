package solmevex.data;

import lombok.AllArgsConstructor;

/**
 * A rectangle in fractions of a texture, 0..1.
 */
@AllArgsConstructor
public class FloatRectangle {
	public final float x1, y1, w, h;
}
