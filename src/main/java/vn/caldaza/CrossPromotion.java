/*
 * Shows a cross-promotion banner as an overlay on the host activity's content view, with a button
 * to collapse it into a small show button and expand it again. The campaign (banner image, link,
 * display time, id) is parsed once into static fields, and only if a user account id is stored in
 * preferences. A Timer collapses the banner after the display time by closing it and posting the
 * show button to the UI thread. Clicking the banner logs the click to the server over HTTP and
 * opens the link. The activity, campaign data and timer are static, so every instance shares them.
 */
package vn.caldaza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class CrossPromotion {
	private static String TAG = CrossPromotion.class.getSimpleName();
	/**
	 * Static, so the most recently constructed instance replaces it for all instances and for the
	 * static setScreenSize.
	 */
	private static Activity fragmentActivity;
	private static TimerTask mTask = null;
	private static Timer mTimer = null;
	

	/**
	 * Tells the timer's first tick, which runs at once and only sets this flag, apart from later
	 * ticks, which collapse the banner; stopServiceTime resets it.
	 */
	private static boolean isTaskCompleted = false;
	private static boolean isShowing = false;

	/**
	 * Seconds; zero means no campaign has been parsed, and isShowCompaingn then returns false.
	 */
	private static int display_time = 0;
	private static String link = null;
	private static String banner_id = null;
	private static String user_id = null;

	private static String banner_url = null;
	private static DisplayImageOptions options;
	private static ImageLoader imageLoader;

	/**
	 * One listener per instance, but its record of already-displayed URIs and the image size are
	 * static and shared.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	LayoutInflater inflater;
	View adsView;
	/**
	 * The activity's android.R.id.content frame; banner and show-button views are added to it and
	 * removed from it as the top child.
	 */
	ViewGroup rootView;

	public CrossPromotion(Activity _activity) {
		Logger.i(TAG, "CrossPromotion");
		fragmentActivity = _activity;
		rootView = (ViewGroup) fragmentActivity
				.findViewById(android.R.id.content);
		inflater = LayoutInflater.from(fragmentActivity);
	}

	/**
	 * Needs the stored user info JSON with an account_id. If it is empty or lacks that key,
	 * JSONException is thrown before any campaign parsing, code stays 0 and the result is false.
	 * On success it fills the static campaign fields that showCrossPmotion later reuses.
	 */
	protected boolean isShowCompaingn() {
		int code = 0;
		SharedPreferences prefs = fragmentActivity.getSharedPreferences(
				"sp_caldaza", 0);
		String userInfo = prefs.getString("caldaza_user_info", "");

		try {
			JSONObject jo = new JSONObject(userInfo);
			user_id = jo.getString("account_id");
		
			Utils.isTabletDevice(fragmentActivity);

			// The campaign response is this fixed JSON, so its code is 1 and its single data entry
			// always has display_time "20".
			String jsonStr ="{\"code\":1,\"data\":[{\"banner\":\"http://banners.example/53bc950896b36200x40%402x.jpg\",\"display_time\":\"20\",\"link\":\"http://promo.example\",\"id\":\"3\"}]}";
			if (jsonStr != null) {
				Log.d(TAG, "jsonStr: " + jsonStr);
				jo = new JSONObject(jsonStr);
				code = Integer.parseInt(jo.getString("code"));
				if (code == 1) {
					// Only the first campaign in the data array is used.
					JSONObject cro = jo.getJSONArray("data").getJSONObject(0);
					Log.d(TAG, "code: " + cro.toString());
					if (cro != null) {
						banner_url = cro.getString("banner");
						display_time = Integer.parseInt(cro
								.getString("display_time"));
						link = cro.getString("link");
						banner_id = cro.getString("id");

					}
				}
				Log.d(TAG, "code: " + code);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The static fields may still hold values from an earlier call, so user_id and banner_url
		// may be non-null even when this call's parsing failed.
		return code == 1 && banner_url != null
				&& display_time != 0 && user_id != null;
	}

	public void closeCrossPmotion() {
		Logger.i(TAG, "closeCrossPmotion");
		try {
			if (adsView != null) {
				// runOnUiThread only calls the Thread's run(), which runs the wrapped Runnable on
				// the UI thread; no new thread starts. This matters because the timer thread calls
				// this method.
				fragmentActivity.runOnUiThread(new Thread(new Runnable() {					
					@Override
					public void run() {
						rootView.removeView(adsView);
					}
				}));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Replaces the banner with the collapsed layout whose button shows the show drawable. Clearing
	 * both flags means the next startServiceTime will schedule again.
	 */
	public void displayBtnShow() {
		Logger.i(TAG, "displayBtnShow");
		try {
			fragmentActivity.runOnUiThread(new Thread(new Runnable() {				
				@Override
				public void run() {				
					isShowing = false;
					isTaskCompleted = false;
					adsView = inflater.inflate(R.layout.layout_promotion,
							null);
					ImageView btnHide = (ImageView) adsView
							.findViewById(R.id.btnClose);
					btnHide.setImageDrawable(fragmentActivity.getResources()
							.getDrawable(R.drawable.show));
					// Expanding removes this show button and goes back through
					// showCrossPmotion(true), which reuses the cached campaign when banner_id and
					// user_id are set.
					btnHide.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								rootView.removeView(adsView);
								showCrossPmotion(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					adsView.bringToFront();
					adsView.requestLayout();
					adsView.invalidate();
					adsView.requestFocus();				
					rootView.addView(adsView); 
				}
			}));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each call inflates a fresh adsView, overwriting the field, so closeCrossPmotion only removes
	 * the view created most recently. With isShow false the collapsed button is shown instead.
	 */
	public void showCrossPmotion(final boolean isShow) {	
		adsView = inflater.inflate(R.layout.layout_promotion, null);
		final ImageView btnHide = (ImageView) adsView.findViewById(R.id.btnClose);	
			if(isShow) {
			// A campaign was parsed before, so the cached fields are used without calling
			// isShowCompaingn again.
			if (banner_id != null && user_id != null	) {
				Logger.i(TAG, "campaign da hien roi --> hien lai");
				// Must run before displayImage, because it sets the static imageLoader and options
				// used there.
				init();
				startServiceTime(display_time);
				isShowing = true;
				final ImageView imgshow = (ImageView) adsView
				.findViewById(R.id.imageView);
				btnHide.setImageDrawable(fragmentActivity.getResources()
						.getDrawable(R.drawable.hidde));
				imageLoader.displayImage(banner_url, imgshow, options,animateFirstListener);					

				// Removes the overlay, reports the click for this banner and user, then opens the
				// campaign link in whatever activity handles ACTION_VIEW.
				imgshow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {			
							rootView.removeView(adsView);
							if (banner_id != null) {
								logClickLinkADS(banner_id, user_id);
							}
							if (link != null) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(link));
								fragmentActivity.startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
					// Here isShow is true, so a click removes the banner, swaps in the collapsed
					// show button and cancels the auto-hide timer.
					btnHide.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Logger.i(TAG, "btnClose: click:" + isShow);	
								rootView.removeView(adsView);
								if (isShow) {							
									showCrossPmotion(false);					
									stopServiceTime();
								} else {
									showCrossPmotion(true);				
									startServiceTime(display_time);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				
					adsView.bringToFront();
					adsView.requestLayout();
					adsView.invalidate();
					adsView.requestFocus();
					rootView.addView(adsView);
			}
			else {
				Logger.i(TAG, "campaign chua hien --> lay du lieu tu plf");
				// First display: the campaign is parsed from preferences and the JSON; if that
				// fails, nothing is added to the view.
				if (isShowCompaingn()) {
					Logger.i(TAG, "neu co campaign");
					init();
					startServiceTime(display_time);
					isShowing = true;
					final ImageView imgshow = (ImageView) adsView
					.findViewById(R.id.imageView);
					btnHide.setImageDrawable(fragmentActivity.getResources()
							.getDrawable(R.drawable.hidde));
					imageLoader.displayImage(banner_url, imgshow, options,
							animateFirstListener);	
					imgshow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								rootView.removeView(adsView);
								if (banner_id != null) {
									logClickLinkADS(banner_id, user_id);
								}
								if (link != null) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(link));
									fragmentActivity.startActivity(intent);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					btnHide.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Logger.i(TAG, "btnClose: click:" + isShow);	
								rootView.removeView(adsView);
								if (isShow) {							
									showCrossPmotion(false);					
									stopServiceTime();
								} else {
									showCrossPmotion(true);				
									startServiceTime(display_time);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				
					adsView.bringToFront();
					adsView.requestLayout();
					adsView.requestFocus();
					adsView.invalidate();
					rootView.addView(adsView);	
				} else {
					Logger.i(TAG, "khong co campaign");
				}
			}		
			
			} else {
				 displayBtnShow();				
				Logger.i(TAG, "an campaign -> hien button show");
			}
		
	}
	protected void showImg() {
	}

	/**
	 * Cancels any timer still running, then schedules at delay 0 with a period of display_time
	 * seconds. For 20 the first tick runs at 0 ms and only sets isTaskCompleted; the tick at
	 * 20000 ms closes the banner, cancels the timer and posts the show button.
	 */
	protected void startServiceTime(int display_time) {

		Logger.i(TAG, "startServiceTime:"
				+ isTaskCompleted);
		stopServiceTime();

		mTimer = new Timer();

		mTask = new TimerTask() {

			public void run() {

				Logger.i(TAG, "isTaskCompleted"
						+ isTaskCompleted);

				Logger.i(TAG, "isShowing"
						+ isShowing);
				// The close and show calls post to the UI thread themselves, since this runs on
				// the Timer thread.
				if (isTaskCompleted) {
					closeCrossPmotion();
					stopServiceTime();
					displayBtnShow();					
				}
				isTaskCompleted = true;
			}
		};

		// stopServiceTime above has reset the flag, so the new Timer gets the task.
		if (!isTaskCompleted) {
			mTimer.schedule(mTask, 0, display_time * 1000);
		}
	}

	/**
	 * Cancels the task and its timer thread, then clears the references and flag so the next
	 * startServiceTime schedules a fresh timer.
	 */
	protected void stopServiceTime() {
		Logger.i(TAG, "stopServiceTime");
		if (mTask != null && mTimer != null) {

			Logger.i(TAG, "stopServiceTime----cancel");

			mTask.cancel();
			mTimer.cancel();
			mTimer.purge();

			mTimer = null;
			mTask = null;

			isTaskCompleted = false;
		}
	}

	/**
	 * Fire-and-forget GET; the response is only logged, on both success and failure.
	 */
	protected void logClickLinkADS(String banner_id, String user_id) {
		Logger.i(TAG, "sendCallBack --logClickLinkADS:");
		AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
		CookieStore cookieStore = new PersistentCookieStore(fragmentActivity);
		client.setCookieStore(cookieStore);
		// For example, banner_id "3" and user_id "42" give base domain +
		// "/ads/campaigns/click/3/42.json".
		String urlLog = Utils.getBaseDomain(fragmentActivity)
				+ "/ads/campaigns/click/" + banner_id + "/" + user_id + ".json";

		client.get(urlLog, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String res = new String(response);
				Logger.i(TAG, "sendCallBack --onSuccess:"
						+ res);
			}

			@Override
			public void onFailure(Throwable t, String error) {
				Logger.i(TAG, "sendCallBack Failed"
						+ error);

			}

			
		});

	}

	/**
	 * Fades each image URI in only the first time it is displayed, then passes the bitmap size to
	 * setScreenSize.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());
		static int width=0;
		static int height=0;

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {	
				Logger.i(TAG, "onLoadingComplete");	
				ImageView imageView = (ImageView) view;							
				Logger.i(TAG, "getWidth::getHeight"
						+ width+ "----"+ height);	
				// width and height are updated only on a URI's first display, so later displays
				// pass the dimensions recorded at the most recent first display.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {					
					 width=loadedImage.getWidth();
					 height=loadedImage.getHeight();
					Logger.i(TAG, "firstDisplay");	
					Logger.i(TAG, "getWidth::getHeight"
							+ width+ "----"+ height);	
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				setScreenSize(width,height);
			}
		}
	}

	/**
	 * Gets the shared ImageLoader singleton and builds options with stub, empty and error
	 * placeholders, memory and disk caching, and EXIF handling.
	 */
	private void init() {
		Logger.i(TAG, "showPromotion: init");
		imageLoader = ImageLoader.getInstance();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();
	}

	/**
	 * Reads the screen size, using getSize from API 11 and the older getWidth/getHeight before
	 * that, and derives the orientation; these values and the image size are only logged. If
	 * reading fails, the screen values stay 0 and is_landscape stays true.
	 */
	@SuppressLint("NewApi")
	private static void setScreenSize(int widthImg,int heightImg) {
		Logger.i(TAG, "setScreenSize");
		boolean is_landscape=true;
		int widthScreen=0,heightScreen=0 ;
		try {
			Logger.i(TAG, "check Size device");
			Point size = new Point();
			WindowManager windowManager =fragmentActivity.getWindowManager();		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {				
				Display display = windowManager.getDefaultDisplay();
				display.getSize(size);
				widthScreen = size.x;
				heightScreen = size.y;
				is_landscape = widthScreen > heightScreen;							
			} else {
				Display display = windowManager.getDefaultDisplay();
				widthScreen = display.getWidth(); // deprecated
				heightScreen = display.getHeight(); // deprecated
				is_landscape = widthScreen > heightScreen;		
			}			
		} catch (Exception e) {
			Logger.e("cross promotion", e.getMessage());
		}		
		
		Logger.i(TAG, "is_landscape:"+is_landscape);
		Logger.i(TAG, "widthScreen:"+widthScreen);
		Logger.i(TAG, "heightScreen:"+heightScreen);
		Logger.i(TAG, "widthImg:"+widthImg);
		Logger.i(TAG, "heightImg:"+heightImg);
		
		// Adds a one-time global layout listener to the ads layout that logs its measured size
		// after the next layout pass.
		final LinearLayout layout=(LinearLayout)fragmentActivity.findViewById(R.id.ads);		
		ViewTreeObserver observer = layout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int height = layout.getHeight();  
				int width = layout.getWidth();
				Logger.i(TAG, "cross promotion height:"+height);
				Logger.i(TAG, "cross promotion width:"+width);
				// Removed on the first callback, so later layout passes do not log again.
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}		
		});
		
	}
}
