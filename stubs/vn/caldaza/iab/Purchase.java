/*
 * Stand-in for the Google Play billing helper's purchase (see IabHelper); none is ever made.
 */
package vn.caldaza.iab;

public class Purchase {
}
