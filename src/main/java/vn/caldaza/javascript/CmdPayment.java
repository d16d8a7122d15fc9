/*
 * Declares a public class with no fields or methods.
 */
package vn.caldaza.javascript;

public class CmdPayment {
}
