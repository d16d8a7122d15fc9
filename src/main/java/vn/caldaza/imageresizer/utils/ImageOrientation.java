/*
 * Classifies a width and height as LANDSCAPE or PORTRAIT; a square such as 100x100 counts as
 * LANDSCAPE.
 */
package vn.caldaza.imageresizer.utils;

/**
 * Indicates the orientation of a rectangular area.
 */
public enum ImageOrientation {
	PORTRAIT, LANDSCAPE;

	public static ImageOrientation getOrientation(int width, int height) {
		return width >= height ? LANDSCAPE : PORTRAIT;
	}
}
