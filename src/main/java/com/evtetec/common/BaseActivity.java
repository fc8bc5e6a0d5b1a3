/*
 * Declares three native hooks with no Java body, so resume, pause and back-key behaviour lives
 * wholly in the loaded engine library.
 */
package com.evtetec.common;

import android.app.Activity;

/**
 * Holds the game view; the game calls go to the native engine.
 */
public class BaseActivity extends Activity {
	protected WMWView _view;

	protected native void onGameResume();

	protected native void onGamePause();

	protected native void backKeyPressed();
}
