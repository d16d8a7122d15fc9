/*
 * Posts a status-bar notification whose title is the game name and whose text is the intent's
 * "message" extra; tapping it opens OnePiece2dx. The game-name string id serves as both request
 * code and notification id, so each new notification replaces the previous one.
 */
package com.caldaza.op;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver
{

	public static void main(String[] args) {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        CharSequence from = context.getString(R.string.app_Gamename);        
        //创建新的Notification 指定图标和状态栏提示   
        Notification notification = new Notification(R.drawable.icon, from, System.currentTimeMillis());   
        
        // Only auto-cancel is set, so the notification disappears when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;   
        
        //点击时发出的意图   
        Intent notificationIntent = new Intent(context, OnePiece2dx.class);   
        PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_Gamename, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);   
        
        // The intent must carry extras; a missing "message" leaves the text null.
        String strMsg = intent.getExtras().getString("message");
        System.out.println(" Print By jdoe ---- Notification str = " + strMsg);
        
        //执行Notification  
        notification.setLatestEventInfo(context, from, strMsg, contentIntent);
        nm.notify(R.string.app_Gamename, notification);
	}
}
