package solmevex.data;

import lombok.AllArgsConstructor;

/**
 * A rectangle of one texture.
 */
@AllArgsConstructor
public class TextureRectangle {
	public final String tex;
	public final FloatRectangle rect;
}
