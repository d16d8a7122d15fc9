/*
 * Hosts the Cocos2d-x game activity and bridges the native game library to Android services and
 * the CaldaZa SDK. onCreate stores the instance in the static actInstance, builds the wake lock,
 * sensor manager and SDK, registers an install receiver and registers with GCM. onResume and
 * onPause take and give
 * back those resources, and a finishing pause tears down the SDK, the receiver and GCM. Native
 * code reaches Java through static helpers such as clipBoardCopy, getDeviceID and getInfoVer,
 * which need onCreate to have set actInstance first. Results go back to the game through OPJ2CUtil
 * calls from the login, notification, payment and accelerometer callbacks, with login data read
 * from the sp_caldaza preferences.
 */
package com.caldaza.op;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;

import com.octopus.OnePiece2dx.util.OPJ2CUtil;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

import vn.caldaza.CaldaZaSDK;
import vn.caldaza.fragments.FragmentLogin;
import vn.caldaza.fragments.FragmentPayment;
import vn.caldaza.service.InstallReferrerReceiver;
import vn.caldaza.service.NotificationService;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class OnePiece2dx extends Cocos2dxActivity  implements SensorEventListener
{

	static{
        // Loads the native game library when the class is first initialised, before any instance
        // exists or any native call into Java can run.
        System.loadLibrary("game");
    }

      
    /////////////////////////////////////////////////////////////////////////////////////////  
    //////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////
    ///// FIELD
     
    static TDGAAccount account;
    /**
     * Set in onCreate and read by the static helpers and the clipboard handler; calling those
     * before onCreate finds it null.
     */
    public static Activity actInstance;
    /**
     * Acquired on every onResume and released in every onPause; each acquire needs a matching
     * release before the lock is let go.
     */
    public static PowerManager.WakeLock mWakeLock;
    /**
     * Static so onPause and onDestroy share one reference; whichever runs first unregisters it and
     * sets it to null, so the other skips it.
     */
    private static InstallReferrerReceiver receiver;
    /**
     * Read and cleared by CheckLoginTask, so checkLogin runs at most once while this stays false.
     */
    static Boolean isShowCheckLogin = true;
    /**
     * Shake threshold in m/s² compared against each accelerometer axis; listenToSensor overwrites
     * it from native code, and onSensorChanged resets values outside 0..30 to 14.
     */
    public static int sensorValue=29;//摇一摇的ver
    

    
    /*
     * CaldaZa implement 
     */
    protected static CaldaZaSDK caldaZaSDK = null; 
    protected static String mAreaId = "test_area_id";
    protected static String mRoleId = "test_role_id";
    protected static String mAreaName = "test_area_name";
    protected static String mRoleName = "test_role_name"; 

    /**
     * Bound to the looper of the thread that initialises this class, so handleMessage always runs
     * there, whatever thread called clipBoardCopy.
     */
    static Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
          // Only message code 0 is handled; any other code is ignored.
          switch (msg.what) {
          case 0:
      // The text arrives under the bundle key "key", as packed by clipBoardCopy.
      String copydata = msg.getData().getString("key");
               ClipboardManager copy = (ClipboardManager) actInstance
                  .getSystemService(actInstance.CLIPBOARD_SERVICE);
               copy.setText(copydata);
            break;
          }
        }
      };
    
	/**
	 * Starts empty and is returned unchanged by getGcmRegId; nothing in this class assigns it.
	 */
	private String gcmRegId = "";
	String TAG = "OnePiece";
	
//////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	///////////////////////: INITIAL ALL 
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        actInstance = this; 
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // The dim wake lock keeps the screen from sleeping during play; it is created only here
        // and held between onResume and onPause.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "my tag");  

        // May be null, which is why onResume and onPause check it before use.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);   
        
    	// Field initialisers run before onCreate, so onLoginListener and notificationListener
    	// already exist when the SDK receives them.
    	caldaZaSDK = new CaldaZaSDK(this, onLoginListener);
    	caldaZaSDK.registerNotificationListener(notificationListener);
        
        
        // Must come before onResume, which calls CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);  
        
        //referral 
        String pn = getApplicationContext().getPackageName();
		// Listens for package added and install broadcasts, whose data is a package: URI; the
		// receiver is unregistered in a finishing onPause or in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		intentFilter.addAction("android.intent.action.PACKAGE_INSTALL");
		intentFilter.addDataScheme("package");
		receiver = new InstallReferrerReceiver();
		registerReceiver(receiver, intentFilter);
		new GCMIntentService(this).registerAtGCM();
		Logger.i(TAG, "onCreate"+pn);
		Logger.e(TAG, " FaceBook Application Id :" + getString(R.string.app_id));
		
    }
    
    /*
     * OTHER METHOD
     */
    public void mobSetUserConf (String gameAreaId, String areaName,String roleId,String roleName)
    {
    	mAreaId = gameAreaId;
    	mAreaName = areaName;
    	mRoleId = roleId;
    	mRoleName = roleName;
    	caldaZaSDK.setUserConfig(mAreaId, mAreaName, mRoleId, mRoleName);
    }
    
    public void caldaZaLogin()
    {
    	runOnUiThread(new Runnable() { public void run() { caldaZaSDK.login(); } });
    }
    public void mobCheckLogin()
    {
    	runOnUiThread(new CheckLoginTask(this));
    }
    public void caldaZaLogout()
    { 
    	caldaZaSDK.logout();
    }
    public void caldaZaDashBoard()
    { 
    	runOnUiThread(new Runnable() { public void run() { caldaZaSDK.dashboard(onLoginListener, onPayListener); } });
    }
    public void caldaZaGetNotiCount()
    {
    	caldaZaSDK.refreshNotificationService();
    }
    public void caldaZaPay()
    {
    	runOnUiThread(new Runnable() { public void run() { caldaZaSDK.payment(onLoginListener, onPayListener); } });
    }
    

    // CaldaZaSDK -> Login
    public String getUid() {
        
    	
    	// Reads the stored CaldaZa user JSON and pulls out account_id through OPJ2CUtil; with
    	// nothing stored, an empty string is parsed.
    	SharedPreferences mySharePreferences = getSharedPreferences("sp_caldaza", MODE_PRIVATE);
        String jstr = mySharePreferences.getString("caldaza_user_info", "");
        String rtnStr = OPJ2CUtil.getValByKey(jstr,"account_id");

        System.out.println(" Print By jdoe ---- java getUid:" + rtnStr);
        return rtnStr;
    }


    public String getUname() {
    	
       // Same lookup as getUid, but for the username key.
       SharedPreferences mySharePreferences = getSharedPreferences("sp_caldaza", MODE_PRIVATE);
       String jstr = mySharePreferences.getString("caldaza_user_info", "");
       String rtnStr =OPJ2CUtil.getValByKey(jstr,"username");

       System.out.println(" Print By jdoe ---- java getUname:" + rtnStr);
       
       return rtnStr;
    }
    

    /**
     * Packs the text into a code-0 message for handler, which writes the clipboard on its own
     * looper thread rather than the caller's.
     */
    public static void clipBoardCopy(String s)
    { 	
    	System.out.println("clipboardcopy");

    	Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("key", s);
        msg.setData(data);
        msg.what = 0;
        handler.sendMessage(msg);
    }
    
    public void AlixPayWeb(final String orderinfo){
    	// The order string is used directly as a URI, so it must be one that some activity can
    	// open.
    	openURL(orderinfo);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {

        System.out.println("onresume sensor");
    	getString(R.string.app_id);
        // Registers for accelerometer events at the normal rate on every resume; onPause and
        // onStop unregister the listener.
        if (mSensorManager != null) { 
            System.out.println("onresume sensor");
            mSensorManager.registerListener(this, mSensorManager   
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),   
                    SensorManager.SENSOR_DELAY_NORMAL);//注册sensor  
            
        } 
        // Paired with the release in onPause.
        mWakeLock.acquire();  
        
        CookieSyncManager.getInstance().startSync();

        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Logger.i(TAG, "onStart");
    }
    

  
    @Override
    protected void onStop() {
    	// Covers the finishing path, where onPause leaves the sensor listener registered.
    	mSensorManager.unregisterListener(this);  
        super.onStop();
    }
    

    @Override
    protected void onPause() { 
    	Logger.i(TAG, " onPause game");
    	super.onPause(); 
        // When finishing, the SDK, receiver and GCM are torn down and the wake lock released;
        // otherwise the sensor, wake lock and cookie sync are paused.
        if (isFinishing()) { 
        	mWakeLock.release();
        	caldaZaSDK.onDestroy();
        	if (receiver != null) {
        		unregisterReceiver(receiver);
        		receiver = null;
        	}
        	// A new GCMIntentService is built with this activity just to call gcmDestroy.
        	GCMIntentService gcmIntentService = new GCMIntentService(this);
			gcmIntentService.gcmDestroy();
		
        }    		     
        else { 
            if (mSensorManager != null) { 
                mSensorManager.unregisterListener(this);//取消注册 
                
        	}     
            mWakeLock.release();  
            
            CookieSyncManager.getInstance().stopSync();
            
        } 
    } 
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Results of what the SDK started, such as the Google+ share, go back to the SDK.
    	caldaZaSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected void onNewIntent(Intent intent) {
		Logger.i(TAG, "onNewIntent callll");
		// Every new intent delivered to this activity is handed to the SDK.
		caldaZaSDK.onNewIntent(intent);
	    super.onNewIntent(intent);
		
	}
    @Override
    protected void onDestroy () {
    	Logger.i(TAG, "onDestroy game");
    	super.onDestroy ();
    	// In a finishing onPause the SDK may already have been destroyed, so this can be its
    	// second onDestroy call.
    	caldaZaSDK.onDestroy();
    	// the receiver may already be unregistered in onPause when finishing
    	if (receiver != null) {
    		unregisterReceiver(receiver);
    		receiver = null;
    	}
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    { 
    	System.out.print(" Print By jdoe ---- zou zhe li me ???");
       boolean ret;
        // Back shows an exit confirmation instead of the default handling; returning true consumes
        // the event.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	 AlertDialog.Builder d = new AlertDialog.Builder(OnePiece2dx.actInstance);
             d.setIcon(android.R.drawable.ic_dialog_info);
             d.setTitle("Warning");
             d.setMessage("Are you sure to exit?");
         d.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   
                		caldaZaSDK.onDestroy();	
                 // Killing the process right after the SDK teardown means onPause, onStop and
                 // onDestroy are not reached.
                 android.os.Process.killProcess(android.os.Process.myPid());
                 	}
             });
            d.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                   //Do nothing
                }
            });
          
    		d.show();
    		    	
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    

    
    public static Object getInstance()
    {
    	// Typed as Object for native callers, who must cast it.
    	return actInstance;
    }
    public String getGcmRegId(){
    	return gcmRegId;
    }

    /**
     * Schedules one broadcast to LocalNotificationReceiver after times seconds with messageStr
     * under "message"; e.g. times 3600 fires about an hour later on the elapsed-time clock, which
     * does not wake the device.
     */
    public void localNotificationPush(long times,String messageStr) {
		Log.e(TAG, " Print By jdoe ---- java ---- localNotificationPush ---- " + times + "," + messageStr);


        Intent intent = new Intent(this.getApplicationContext(), LocalNotificationReceiver.class);
        Bundle bundle = new Bundle();  
	    bundle.putString("message",messageStr);  
	     intent.putExtras(bundle);  
        int requestCode = 0;
        // Request code 0 and the same receiver intent make every call match the same
        // PendingIntent, since extras are ignored in matching, so AlarmManager.set replaces any
        // earlier alarm; FLAG_UPDATE_CURRENT puts this call's message into it.
        PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long triggerAtTime = SystemClock.elapsedRealtime() + (times * 1000);
        AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime,pendIntent);
    }
    public void localNotificationCancel(){

		Log.e(TAG, " Print By jdoe ---- java ---- localNotificationCancel" );

        Intent intent = new Intent(this.getApplicationContext(), LocalNotificationReceiver.class);
        // The intent matches the one built in localNotificationPush, which is what lets cancel
        // find that alarm.
        PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarm.cancel(pendIntent);
    
    }
    
    public void openURL(String url){
    	Intent intent =   new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // If no activity handles the URI, startActivity throws ActivityNotFoundException.
        startActivity(intent);
        return;
    } 
    
    public static String getDeviceID() {
           
      TelephonyManager tm = (TelephonyManager) OnePiece2dx.actInstance.getSystemService(OnePiece2dx.actInstance.TELEPHONY_SERVICE); 

            String tmDevice, tmSerial, androidId; 
        // Concatenating with "" turns a null return into the text "null", so hashCode below never
        // meets null.
        tmDevice = "" + tm.getDeviceId(); 

        tmSerial = "" + tm.getSimSerialNumber(); 

        androidId = "" + android.provider.Settings.Secure.getString(OnePiece2dx.actInstance.getContentResolver(),

                                 android.provider.Settings.Secure.ANDROID_ID); 
       

        // The ANDROID_ID hash fills the high 64 bits; the device id hash shifted left 32 and ORed
        // with the SIM serial hash fills the low 64, giving the same UUID while these values stay
        // the same.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode()); 
        String uniqueId = deviceUuid.toString(); 
        Log.e(" Print By jdoe ", " getDeviceId 4 " + uniqueId);
        return uniqueId;
 }
    
    public static String getInfoVer(){
        // Reads the version name from the app_versionName string resource through the static
        // activity.
        String mystring=actInstance.getString(R.string.app_versionName); //your string which you defined inside resource
	     Log.e(" Print By jdoe ", " getInfoVer " + mystring);
	     return mystring;
	}
    
    
    /*
     * TendCloud
     */
    /* 
     * TDGA Codes 
     */ 
    public  void TDGA_init(String app_id,String channelsId){  
    	TalkingDataGA.init(this, app_id, channelsId);
    	}  
    public  void TDGA_setAccount(String accountId){
    	account = TDGAAccount.setAccount(accountId);
    	}  
    public  void TDGA_setAccountName(String accountName){
    	account.setAccountName(accountName);
    	}  
    public  void TDGA_setLevel(int level){
    	account.setLevel(level);
    	}  
    public   void TDGA_setGender(boolean gender){
    	account.setGender(gender ? TDGAAccount.Gender.MALE : TDGAAccount.Gender.FEMALE);
    	}  
    public  void TDGA_setAge(int age){
    	account.setAge(age);
    	}   
    public  void TDGA_setGameServer(String gameServer){
    	account.setGameServer(gameServer);
    	}  
    public  void TDGA_onChargeRequest(String orderId,String iapId,double currencyAmount,String currencyType,double virtualCurrencyAmount,String paymentType){
    	TDGAVirtualCurrency.onChargeRequest(orderId, iapId, currencyAmount, currencyType, virtualCurrencyAmount, paymentType);
    	}  
    public  void TDGA_onChargeSuccess(String orderId){
    	TDGAVirtualCurrency.onChargeSuccess(orderId);
    	}  
    public  void TDGA_onReward(double virtualCurrencyAmount,String reason){
    	TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
    	}
    public  void TDGA_onPurchase(String item, int itemNumber, double priceInVirtualCurrency){
    	TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
    	}  
    public  void TDGA_onUse(String item, int itemNumber){
    	TDGAItem.onUse(item, itemNumber);
    	}	 
    public  void TDGA_onBegin(String missionId){
    	TDGAMission.onBegin(missionId);
    	}  
    public  void TDGA_onCompleted(String missionId){
    	TDGAMission.onCompleted(missionId);
    	}  
    public  void TDGA_onFailed(String missionId,String cause){
    	TDGAMission.onFailed(missionId, cause);
    	}  
    public  void TDGA_onEventDictionary(String eventId,int number){
    	Map<String, Object> data = new HashMap<String, Object>();
    	data.put("number", number);
    	TalkingDataGA.onEvent(eventId, data);
    	}  
    public  void TDGA_onEvent(String eventId){
    	TalkingDataGA.onEvent(eventId, null);
    	}  
    
    
    
    
    /*
     * SENSOR 
     */
    private SensorManager mSensorManager=null;//感应器管理器  
    public void listenToSensor(){
    System.out.println("getvalueofsensorsong" + sensorValue);
  	// Takes the shake threshold from native code; onSensorChanged later resets values outside
  	// 0..30 to 14.
  	sensorValue = OPJ2CUtil.getValuesOfSensors();
    
    
    System.out.println("getvalueofsensorsong" + sensorValue);

    }
    @Override  
    public void onAccuracyChanged(Sensor sensor, int accuracy) {  
        
    }

     /**
      * On success, id and accessToken are only logged or ignored; the stored user JSON, the same
      * one getUid and getUname parse, is what goes to native code.
      */
     FragmentLogin.OnLoginListener onLoginListener = new FragmentLogin.OnLoginListener() {

         @Override
         public void onLoginSuccessful(String id, String accessToken) {
        	 
        	 SharedPreferences mySharePreferences = OnePiece2dx.this.getSharedPreferences("sp_caldaza", MODE_PRIVATE);
             System.out.println(mySharePreferences.getString("caldaza_user_info", ""));
             
             System.out.println(" Print By jdoe ---- id :" + id);

             final String rtnInfo = mySharePreferences.getString("caldaza_user_info", "");
             OPJ2CUtil.loginCallBack(rtnInfo);
             
         }

         @Override
         public void onLoginFailed() {
         	Utils.toast(OnePiece2dx.this, "Game Listener: Login failed");
         }
     };
     NotificationService.OnNotificationListener notificationListener = new NotificationService.OnNotificationListener(){

 		@Override
 		public void onCounter(int notificationNumb) {
 			Log.e(TAG, "notificationListener Add:"+notificationNumb);
 			// The count is passed to native code as a decimal string.
 			OPJ2CUtil.addNotificationNumb(String.valueOf(notificationNumb));
 		}
     	
     };
 	
 	FragmentPayment.OnPayServerSideListener onPayListener = new FragmentPayment.OnPayServerSideListener() {

 		@Override
 		public void onPaySuccessful(final String userId, final String orderId, final String orderProduct, String orderInfo,
 				String orderTime, final FragmentPayment.OnTransactInGameListener onTransactInGameListener) {
 			// A new thread is used so the wait below does not block the thread that called back.
 			new Thread(
	 			      new Runnable() {
	 				    @Override
	 				    public void run() {
	 				    	/*
	 				    	 * give gold to player here
	 				    	 */
	 				    	long iCurTime=System.currentTimeMillis(); 
	 				    	// Loops for about three seconds; started at time t, it leaves once
	 				    	// currentTimeMillis passes t + 3000.
	 				    	while(System.currentTimeMillis()-3000<iCurTime){
	 				    	}
	 				    	// The SDK is told the order finished before native code is given
	 				    	// orderId and orderProduct.
	 				    	onTransactInGameListener.onFinished(orderId);
	 				       OPJ2CUtil.mobBuySucc(orderId,orderProduct);
	 				    }
	 			      }
	 			).start();
 			
 		}

 		@Override
 		public void onPayFailed() {
 			Utils.toast(OnePiece2dx.this, "onPayFailed!!!!!!");
 		}
 		
 	};
	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();  
        //values[0]:X轴，values[1]：Y轴，values[2]：Z轴  
        float[] values = event.values;
		 if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			 // Resets thresholds outside 0..30 to 14 before comparing.
			 if(sensorValue > 30 ||sensorValue < 0 ){
				 sensorValue = 14;
			 }
			 // Any single axis beyond the threshold counts as a shake; lying flat, Z reads about
			 // 9.8, so a threshold of 14 needs extra force, while one below gravity matches on
			 // every event.
			 if ((Math.abs(values[0]) > sensorValue||Math.abs(values[1]) > sensorValue || Math.abs(values[2]) > sensorValue)) 
	            { 
	
	            	   // Each event that passes calls SensorCallBack, so one shake can fire it on
	            	   // several successive events.
	            	   System.out.println("bling bling !");
	                //发现敏感事件  
	                //这里是摇晃事件
	                   
	                   OPJ2CUtil.SensorCallBack();
	                   
	                 
	            } 
		 
		 }
	}
   
}
