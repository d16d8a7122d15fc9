package vn.caldaza.imageresizer.operations;

/**
 * Used to specify the desired image resizing behaviour.
 */
public enum ResizeMode {

	/**
	 * Fixes either the width or the height of the resulting image (depending on
	 * the aspect ratio) in order to fit both dimensions into the specified
	 * layout parameters.
	 */
	AUTOMATIC,

	/**
	 * The width of the resulting image is going to be equal to
	 * <code>LayoutParams.width</code>, and the height is going to be adjusted to
	 * keep the aspect ratio intact.
	 */
	FIT_TO_WIDTH,

	/**
	 * The height of the resulting image is going to be equal to
	 * <code>LayoutParams.height</code>, and the width is going to be adjusted
	 * to keep the aspect ratio intact.
	 */
	FIT_TO_HEIGHT,

	/**
	 * The width and the height of the resulting image are going to be equal to
	 * the sizes specified in <code>LayoutParams</code>.
	 */
	FIT_EXACT
}
