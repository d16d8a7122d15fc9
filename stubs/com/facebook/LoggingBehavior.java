/*
 * Stand-in for the Facebook SDK 3 logging behaviours (see Session); the project imports it and
 * uses none of them.
 */
package com.facebook;

public enum LoggingBehavior {
}
