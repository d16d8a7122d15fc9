/*
 * Stand-in for the Facebook SDK 3 settings (see Session); the project imports it and calls none of
 * it.
 */
package com.facebook;

public final class Settings {
}
