/*
 * An empty FragmentActivity subclass; its main method does nothing.
 */
package com.caldaza.op;

import android.support.v4.app.FragmentActivity;

public class CaldaZaLoginActivity extends FragmentActivity
{

	public static void main(String[] args) {
		
	}
	
}
