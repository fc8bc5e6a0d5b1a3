/*
 * Starts the market's authentication activity as soon as it is constructed, then turns the
 * matching result into a success or failure call on WMWActivity.
 */
package jp.co.evtetec.apps.paid_b.wmwaterapp;

import android.app.Activity;
import android.content.Intent;

/**
 * Asks the Disney Market to authenticate the member, and boots the game only when it answers OK.
 */
public class WMWDisneyBootView {
	static final String ACTION_AUTH = "com.evtetec.wmw_int.intent.action.AUTH";
	static final int REQUEST_AUTH = 1;

	private WMWActivity _activity;

	public WMWDisneyBootView(WMWActivity activity) {
		_activity = activity;
		_activity.startActivityForResult(new Intent(ACTION_AUTH), REQUEST_AUTH);
	}

	public void onIntentResultReceived(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored, so the activity can pass every result
		// here.
		if (requestCode != REQUEST_AUTH) {
			return;
		}
		// Every code other than RESULT_OK, including RESULT_CANCELED, counts as a failure.
		if (resultCode == Activity.RESULT_OK) {
			_activity.onDisneyBootSucceeded();
		} else {
			_activity.onDisneyBootFailed();
		}
	}
}
