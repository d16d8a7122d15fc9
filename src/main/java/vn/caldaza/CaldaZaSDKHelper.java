/*
 * Sets up shared SDK services for a host Activity and builds a list of purchasable items. Callers
 * run the static setup steps at start-up. initImageLoader configures the global ImageLoader
 * singleton, sharedPreferencesConfig copies the app key and domain constants into the sp_caldaza
 * preferences file, and createStoragPath picks and creates the SDK folder and records its path in
 * Constants.STORAGE_PATH. getListItem parses an inline JSON string into ItemEntry objects.
 */
package vn.caldaza;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.entry.ItemEntry;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;

public class CaldaZaSDKHelper {
	private static String TAG = CaldaZaSDKHelper.class.getSimpleName();

	@SuppressWarnings("deprecation")
	public static void initImageLoader(Activity mActivity) {
		Logger.i(TAG, "initImageLoader");
		// Thread priority is NORM_PRIORITY - 2, which is 3. The memory cache is capped at 2 MB and
		// holds weak references, so bitmaps can be reclaimed under memory pressure. Disc cache
		// files are named by the MD5 of the image URI, and queued loads run first-in first-out.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mActivity).threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCache(new WeakMemoryCache())
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();

		// The singleton must be initialised here before any display call uses it.
		ImageLoader.getInstance().init(config);
	}

	public static void sharedPreferencesConfig(Activity mActivity) {
		Logger.i(TAG, "sharedPreferencesConfig");
		SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
				"sp_caldaza", Context.MODE_PRIVATE);
		try {
			// Each key is written with its own edit and a synchronous commit, so all three values
			// are on disk when the method returns; any exception is only printed.
			sharedPreferences.edit()
					.putString("app_key", Constants.APP_KEY_GAME)
					.commit();
			sharedPreferences.edit()
					.putString("caldaza_domain", Constants.DOMAIN_NAME)
					.commit();
			sharedPreferences
					.edit()
					.putString("caldaza_base_url_domain",
							Constants.BASE_URL_DOMAIN).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void createStoragPath(Activity mActivity) {
		Logger.i(TAG, "createStoragPath");
		String state = Environment.getExternalStorageState();

		// When external storage isn't mounted, for example when it is read-only or removed, the
		// path falls back to the app's private cache directory.
		if (state.equals(Environment.MEDIA_MOUNTED))
			Constants.STORAGE_PATH = Environment.getExternalStorageDirectory()
					+ "/SDK";
		else
			Constants.STORAGE_PATH = mActivity.getCacheDir().getPath() + "/SDK";

		File storagePath = new File(Constants.STORAGE_PATH);
		// mkdir creates only the final SDK level, so the parent directory must already exist.
		if (!storagePath.exists())
			storagePath.mkdir();
	}

	public static List<ItemEntry> getListItem(Context context) {
		List<ItemEntry> rowItems = new ArrayList<ItemEntry>();
		String urlString = "/1/8/1";
		Log.d(TAG, "urlString: " + urlString);

		try {
			String jsonStr = "{\"listItem\":[{\"id\": \"1\",\"title\": \"Item 1$\",\"thumb\": \"thumb1\",\"summary\": \"Ban se nhan duoc 100 xu\"},{\"id\": \"2\",\"title\": \"Item 5$\",\"thumb\": \"thumb2\",\"summary\": \"Ban se nhan duoc 500 xu\"},{\"id\": \"3\",\"title\": \"Item 10$\",\"thumb\": \"thumb2\",\"summary\": \"Ban se nhan duoc 1000 xu\"},{\"id\": \"4\",\"title\": \"Item 50$\",\"thumb\": \"thumb2\",\"summary\": \"Ban se nhan duoc 5000 xu\"},{\"id\": \"5\",\"title\": \"Item 100$\",\"thumb\": \"thumb2\",\"summary\": \"Ban se nhan duoc 10000 xu\"},{\"id\": \"6\",\"title\": \"Item 200$\",\"thumb\": \"thumb2\",\"summary\": \"Ban se nhan duoc 20000 xu\"}],\"error\": \"false\"}";

			if (jsonStr != null) {
				Log.d(TAG, "jsonStr: " + jsonStr);
				JSONObject jsonObject = new JSONObject(jsonStr);
				String error = jsonObject.getString("error");
				// An error field equal to "true" makes the method return null rather than an empty
				// list, so callers must check for null.
				if (error.equals("true")) {
					Log.d(TAG, "error: " + error);
					rowItems = null;
				} else {
					String listItem = jsonObject.getString("listItem");
					JSONArray json = new JSONArray(listItem);
					for (int i = 0; i < json.length(); i++) {
						JSONObject job = json.getJSONObject(i);

						String id = job.getString("id");
						String title = job.getString("title");
						String thumb = job.getString("thumb");
						String desc = job.getString("summary");
						Log.d(TAG, "job :" + id + " ---title:" + title
								+ " ---thumb:" + thumb);
						// An id that isn't an integer throws NumberFormatException, which the
						// JSONException handler does not catch.
						ItemEntry item = new ItemEntry(Integer.valueOf(id),
								thumb, title, desc);
						rowItems.add(item);
					}
				}
			}

		} catch (JSONException e) {
			// On malformed JSON, the items parsed before the failure are still returned.
			e.printStackTrace();

		}
		return rowItems;
	}

}
