/*
 * Runs the SDK login check for the activity only while OnePiece2dx.isShowCheckLogin is set, then
 * clears it.
 */
package com.caldaza.op;

import android.util.Log;

class CheckLoginTask implements Runnable {
	final OnePiece2dx activity;
	CheckLoginTask(OnePiece2dx activity) { this.activity = activity; }
	public void run() {

		Log.i(activity.TAG, " Print By jdoe ---- mobCheckLogin");

		if(OnePiece2dx.isShowCheckLogin){
			OnePiece2dx.caldaZaSDK.checkLogin();
			OnePiece2dx.isShowCheckLogin = false;
		}
		
	}
  }
