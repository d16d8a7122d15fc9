/*
 * The CaldaZa platform's addresses and the SDK's shared constants. The host fields are plain
 * static fields, so a host (or a test) can point the SDK at another platform before the SDK starts;
 * CaldaZaSDKHelper.sharedPreferencesConfig copies them into the sp_caldaza preferences.
 */
package vn.caldaza.utils;

public class Constants {
	public static String APP_KEY_GAME = "op-android";
	public static String DOMAIN_NAME = "vps.host.example/plfbase";
	public static String BASE_URL_DOMAIN = "http://" + DOMAIN_NAME;
	public static String URL_WEBSOCKET_NTF = "ws://vps.host.example:8887/ntf";
	public static String USERAGENT_DEFAULT = "CaldaZaSDK/1.0 (Android)";
	public static final String TRUE = "TRUE";
	public static final String FALSE = "FALSE";
	public static String STORAGE_PATH = "";
}
