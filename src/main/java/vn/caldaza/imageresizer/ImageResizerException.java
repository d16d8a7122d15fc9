/*
 * A checked exception, built with or without a detail message, which callers must catch or
 * declare.
 */
package vn.caldaza.imageresizer;

public class ImageResizerException extends Exception {

	private static final long serialVersionUID = 1262011614025164641L;

	public ImageResizerException(String detailMessage) {
		super(detailMessage);
	}

	public ImageResizerException() {
	}

}
