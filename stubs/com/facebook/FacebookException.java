/*
 * Stand-in for the Facebook SDK 3 error type (see Session).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
