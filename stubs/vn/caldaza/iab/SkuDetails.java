/*
 * Stand-in for the Google Play billing helper's item details (see IabHelper); none are listed.
 */
package vn.caldaza.iab;

public class SkuDetails {
}
