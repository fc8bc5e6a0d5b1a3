/*
 * Game activity that first shows a boot view and, once that view reports success, swaps in the
 * native game view and starts the FMOD audio device. The lifecycle callbacks share three flags to
 * decide when the game runs: isRunning (between onResume and onPause), hasFocus (window focus) and
 * gamePaused. The game resumes only when it is both running and focused, and it pauses when either
 * of those turns false. Checks on gamePaused keep onGameResume and onGamePause from repeating.
 * While booting, _view is null and the callbacks skip view and audio work. The activity also
 * answers device, locale, network and install-id queries.
 */
package jp.co.evtetec.apps.paid_b.wmwaterapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evtetec.common.BaseActivity;
import com.evtetec.common.WMWView;

import java.util.Locale;
import java.util.UUID;

import org.fmod.FMODAudioDevice;

public class WMWActivity extends BaseActivity implements SensorEventListener {
	static final int MENU_TOP = 0;
	static final int MENU_Membership = 1;
	static final int MENU_Help = 2;

	private static final boolean DISNEY_BASE_APP_ENABLED = true;
	public static boolean register = true;

	private static final String PREFS_INSTALLATION_ID = "installationId";

	private String installationId;

	private WMWDisneyBootView _disneyBootView;
	private boolean isRunning = false;
	private boolean hasFocus = false;
	private boolean gamePaused = true;

	private Handler _handler = new MessageHandler();
	private Thread _uiThread = Thread.currentThread();
	private FMODAudioDevice _audioDevice = new FMODAudioDevice();

	/**
	 * Returned by getPackageName and used for the version lookup and the game view, so these see
	 * this name rather than the installed package's own name.
	 */
	private String _activityPackageName = "jp.co.evtetec.apps.paid_b.wmwaterapp";

	static {
		// Loads the native FMOD library when the class loads, before any instance creates its
		// FMODAudioDevice.
		System.loadLibrary("fmodex");
	}

	/**
	 * Runs on the thread that created the activity and finishes the activity when a message's obj
	 * is a FinishActivityArgs. Messages with a null obj are ignored.
	 */
	private class MessageHandler extends Handler {
		public void handleMessage(Message msg) {
			if (null == msg.obj)
				return;

			if (msg.obj instanceof FinishActivityArgs) {
				WMWActivity.this.finish();
			}
		}
	}

	private static class FinishActivityArgs {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get or create the installation ID
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		installationId = sharedPrefs.getString(PREFS_INSTALLATION_ID, "");
		// getString defaults to "", so an empty value means no id has been stored yet.
		// getPreferences is scoped to this activity class.
		if (installationId.length() == 0) {
			installationId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(PREFS_INSTALLATION_ID, installationId);
			editor.commit();
		}
		// The no-title feature has to be requested before a content view is set, which happens
		// only later in switchToGameView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		switchToDisneyBootView();
	}

	private void switchToDisneyBootView() {
		_disneyBootView = new WMWDisneyBootView(this);

		// Keeping _view null while booting makes every lifecycle callback skip game and audio
		// work.
		_view = null;
	}

	private void switchToGameView() {
		_disneyBootView = null;

		_view = new WMWView(this,_activityPackageName);

		// 作成した _view をビュー階層に追加する。
		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(_view);

		RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT );
		setContentView(layout, layout_param);
	}

	/**
	 * Builds the game view, then starts audio through onStartBody, which needs _view to be set. If
	 * the activity is already resumed and focused, the game resumes at once, because the focus and
	 * resume callbacks may have fired while _view was still null.
	 */
	public void onDisneyBootSucceeded() {
		switchToGameView();
		onStartBody();

		if (hasFocus && isRunning) {
			gamePaused = false;
			onGameResume();
		}
	}

	public void onDisneyBootFailed() {
		finish();
	}

	private void onStartBody() {
		if (_view != null) {
			_audioDevice.start();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		this.hasFocus = hasFocus;

		if (this._view != null) {
			// Example: focus returns while the activity is resumed and the game is paused, so the
			// game resumes. Focus lost while resumed and playing pauses it. Losing focus after
			// onPause does nothing here, since isRunning is already false.
			if (hasFocus && isRunning && gamePaused) {
				gamePaused = false;
				onGameResume();
			}
			if (!hasFocus && isRunning && !gamePaused) {
				gamePaused = true;
				onGamePause();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.onStartBody();
	}

    @Override
	protected void onResume() {
        super.onResume();
		// isRunning is set before the check below, so the resume test sees it.
		isRunning = true;

		if (this._view != null) {
			_view.onResume();
			_audioDevice.start();

			if (hasFocus && isRunning && gamePaused) {
				gamePaused = false;
				onGameResume();
			}
		}
    }

    @Override
	protected void onPause() {
        super.onPause();
		isRunning = false;

		if (this._view != null) {
			_view.onPause();
			_audioDevice.stop();

			// Pauses whether or not the window has focus, because the activity is leaving the
			// foreground.
			if (!gamePaused) {
				gamePaused = true;
				onGamePause();
			}
		}
    }

	@Override
    protected void onStop() {
        super.onStop();
		if (this._view != null) {
			_audioDevice.stop();
		}
    }

	@Override
	protected void onDestroy() {
		Log.i("","************destroyed");
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed. In the game it goes to backKeyPressed, and during boot it finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this._view != null) {
				this.backKeyPressed();
			}
			if (this._disneyBootView != null) {
				onDisneyBootFailed();
			}
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key-up is also consumed, so the default back handling never runs.
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
    }

	public final String getInstallationId() {
		return installationId;
	}

	@Override
	public String getPackageName() {
		return _activityPackageName;
	}

	/**
	 * @return If networks connected or connecting to internet
	 */
	public boolean isConnectedToNetwork() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		// A null active network means there is no connection.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public String getAppVersion() {
		PackageManager pkgManager = getPackageManager();
		try {
			return pkgManager.getPackageInfo(_activityPackageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returned when no package with _activityPackageName is installed.
			return "Unknown";
		}
	}

	public int getDisplayWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public int getDisplayHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public float getDisplayWidthInMM() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: 1080 px at 420 xdpi is about 2.571 in, or about 65.3 mm.
		return metrics.widthPixels / metrics.xdpi * 25.4f; // convert inches to millimeters
	}

	public float getDisplayHeightInMM() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels / metrics.ydpi * 25.4f; // convert inches to millimeters
	}

	public String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public void openURL(String url) {
		// Uses a custom action string, and startActivity throws ActivityNotFoundException if
		// nothing handles it.
		Intent intent = new Intent("com.evtetec.wmw_int.intent.action.VIEW");
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	public void setDisplayPercent(final float percent) {
		// The resize runs on the UI thread because callers may be on another thread. _view must
		// already be set, which is only true after boot has succeeded.
		this.runOnUiThread(new Runnable() {
			public void run() {
				_view.setSizeAsPercentOfOriginal(percent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Activity results go only to the boot view, so once the game view replaces it they are
		// dropped.
		if (_disneyBootView != null) {
			_disneyBootView.onIntentResultReceived(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_TOP,   0, "ディズニーマーケット");
		menu.add(0, MENU_Membership,   0, "メンバー登録情報変更");
		menu.add(0, MENU_Help,   0, "ヘルプ");
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	public void logEvent(String category, String action) {
	}

	public void onSensorChanged(SensorEvent event) {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
