/*
 * Wraps an lcdui Image, built either blank or from an ARGB pixel array through static factories.
 */
import javax.microedition.lcdui.Image;

public final class ImageWrapper {
	Image image;

	public static ImageWrapper createBlank(int width, int height) {
		return new ImageWrapper(Image.createImage(width, height));
	}

	public static ImageWrapper createFromRgb(int[] rgb, int width, int height, boolean processAlpha) {
		return new ImageWrapper(Image.createRGBImage(rgb, width, height, processAlpha));
	}

	private ImageWrapper(Image image) {
		this.image = image;
	}

	/**
	 * Leaves image null until code sets the field directly.
	 */
	public ImageWrapper() {
	}
}
