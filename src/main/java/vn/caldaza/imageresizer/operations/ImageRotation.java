/*
 * Names three clockwise rotations and two flips. inDegrees maps CW_90, CW_180 and CW_270 to 90,
 * 180 and 270, and maps both flips, or null, to 0.
 */
package vn.caldaza.imageresizer.operations;

public enum ImageRotation {
	CW_90, CW_180, CW_270, FLIP_HORIZONTAL, FLIP_VERTICAL;

	public static int inDegrees(ImageRotation rotation) {
		return rotation == CW_90 ? 90 : rotation == CW_180 ? 180
				: rotation == CW_270 ? 270 : rotation == FLIP_HORIZONTAL ? 0
						: rotation == FLIP_VERTICAL ? 0 : 0;
	}
}
