/*
 * Base class for the game tests. Before each test it starts the platform server and the device,
 * resets the game's static state, and builds a game activity that has been through setup. After
 * each test it stops the server. Subclasses read the shared server, app, game and prefs fields.
 */
package com.caldaza.op;

import android.app.Application;
import android.content.SharedPreferences;

import com.octopus.OnePiece2dx.util.OPJ2CUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import platform.PlatformServer;

/** A game started against the platform stand-in, on a device with the keystore and permissions. */
public abstract class PlatformTest {
	PlatformServer server;
	Application app;
	ActivityController<OnePiece2dx> controller;
	OnePiece2dx game;
	SharedPreferences prefs;

	@Before
	public void startGame() throws Exception {
		server = Start.platform();
		app = Start.device();
		// These static flags and fields would survive from one test to the next in the same JVM,
		// so they are reset before the activity is built.
		OnePiece2dx.isShowCheckLogin = true;
		OPJ2CUtil.loginInfo = OPJ2CUtil.notificationNumb = OPJ2CUtil.boughtOrderId = OPJ2CUtil.boughtProduct = null;
		controller = Robolectric.buildActivity(OnePiece2dx.class).setup();
		game = controller.get();
		// The "sp_caldaza" preferences hold the session values the tests check. Mode 0 is
		// MODE_PRIVATE.
		prefs = app.getSharedPreferences("sp_caldaza", 0);
	}

	@After
	public void stopPlatform() throws Exception {
		server.stop();
	}
}
