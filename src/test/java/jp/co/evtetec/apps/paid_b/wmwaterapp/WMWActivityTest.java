/*
 * Robolectric tests for WMWActivity's boot through market authentication, its lifecycle and focus
 * handling, back key, engine queries, URL opening, display scaling and options menu. Shadows
 * replace BaseActivity's native hooks with a static call log and supply a surface holder that
 * remembers setFixedSize. bootedGame and gameView are shared helpers, also used by WMWRendererTest
 * and WMWViewTest.
 */
package jp.co.evtetec.apps.paid_b.wmwaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.evtetec.common.BaseActivity;
import com.evtetec.common.WMWView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WMWActivityTest.ShadowBaseActivity.class, WMWActivityTest.ShadowHolderGLSurfaceView.class })
public class WMWActivityTest {
	/** Records the calls that reach the native engine. */
	@Implements(BaseActivity.class)
	public static class ShadowBaseActivity extends ShadowActivity {
		/**
		 * The log is static and shared across activities, so it is cleared before each test.
		 */
		static List<String> calls = new ArrayList<>();

		@Implementation
		protected void onGameResume() {
			calls.add("resume");
		}

		@Implementation
		protected void onGamePause() {
			calls.add("pause");
		}

		@Implementation
		protected void backKeyPressed() {
			calls.add("back");
		}
	}

	/** Keeps the fixed size that Robolectric's holder drops. */
	@Implements(GLSurfaceView.class)
	public static class ShadowHolderGLSurfaceView extends ShadowGLSurfaceView {
		/**
		 * These fields are static, so only the most recent setFixedSize from any view is kept.
		 */
		static int fixedWidth, fixedHeight;

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			// A new holder is returned on each call; the sizes survive only through the static
			// fields.
			return new ShadowSurfaceView.FakeSurfaceHolder() {
				@Override
				public void setFixedSize(int width, int height) {
					fixedWidth = width;
					fixedHeight = height;
				}
			};
		}
	}

	@Before
	public void clearCalls() {
		ShadowBaseActivity.calls.clear();
	}

	static void deliverAuthResult(Activity activity, int resultCode) {
		ShadowActivity shadow = shadowOf(activity);
		// Takes the authentication request that WMWDisneyBootView started at launch, and fails if
		// the next started activity is not that request.
		Intent auth = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.evtetec.wmw_int.intent.action.AUTH", auth.getAction());
		// Routes the code back through the activity's result handling with the matching request
		// code.
		shadow.receiveResult(auth, resultCode, null);
	}

	/** Launches WMWActivity with focus, lets the market answer OK and lays out the game view. */
	public static ActivityController<WMWActivity> bootedGame() {
		ActivityController<WMWActivity> controller = Robolectric.buildActivity(WMWActivity.class).setup();
		// Focus is granted before the market answers. The single "resume" logged by bootedGame
		// shows that the engine resumes only after the boot succeeds.
		controller.windowFocusChanged(true);
		deliverAuthResult(controller.get(), Activity.RESULT_OK);
		// Runs the work that the boot posted to the main looper before callers look up the game
		// view.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	public static WMWView gameView(Activity activity) {
		// The game view must be the first child of the content view's first child; a change to
		// that layout breaks every test using this helper.
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (WMWView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void launchBootsTheGameOnlyWhenTheMarketAnswersOk() {
		ActivityController<WMWActivity> first = Robolectric.buildActivity(WMWActivity.class).setup();
		// This id comes from an activity that never authenticated. The booted activity gets the
		// same id after this one is destroyed, so the id is kept outside the activity instance.
		String installationId = first.get().getInstallationId();
		first.pause().stop().destroy();

		ActivityController<WMWActivity> game = bootedGame();
		assertEquals(installationId, game.get().getInstallationId());
		assertTrue(gameView(game.get()).getRenderer() != null);
		assertEquals(List.of("resume"), ShadowBaseActivity.calls);
		assertFalse(game.get().isFinishing());

		WMWActivity cancelled = Robolectric.buildActivity(WMWActivity.class).setup().get();
		deliverAuthResult(cancelled, Activity.RESULT_CANCELED);
		assertTrue(cancelled.isFinishing());

		WMWActivity backDuringBoot = Robolectric.buildActivity(WMWActivity.class).setup().get();
		// Back during boot is consumed and finishes the activity without reaching the engine, as
		// the unchanged log shows.
		assertTrue(backDuringBoot.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(backDuringBoot.isFinishing());
		assertEquals(List.of("resume"), ShadowBaseActivity.calls);
	}

	@Test
	public void lifecycleAndFocusAlternateGamePauseAndResume() {
		ActivityController<WMWActivity> game = bootedGame();
		game.pause();
		game.windowFocusChanged(false);
		game.resume();
		game.windowFocusChanged(true);
		game.windowFocusChanged(true);
		game.windowFocusChanged(false);
		game.pause();
		game.resume();
		game.windowFocusChanged(true);
		assertEquals(List.of("resume", "pause", "resume", "pause", "resume"), ShadowBaseActivity.calls);
	}

	@Test
	public void backInTheGameGoesToTheEngine() {
		WMWActivity activity = bootedGame().get();
		// Both key down and key up return true, yet only one "back" reaches the engine.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(List.of("resume", "back"), ShadowBaseActivity.calls);
		assertFalse(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "ja-rJP-w360dp-h640dp-xhdpi")
	public void answersTheEngineQueries() {
		WMWActivity activity = bootedGame().get();
		// 36 is the length of a UUID string with hyphens.
		assertEquals(36, activity.getInstallationId().length());
		assertEquals("1.0", activity.getAppVersion());
		assertEquals(720, activity.getDisplayWidth());
		assertEquals(1280, activity.getDisplayHeight());
		assertEquals(57.15f, activity.getDisplayWidthInMM(), 0.01f);
		assertEquals(101.6f, activity.getDisplayHeightInMM(), 0.01f);
		assertEquals("ja", activity.getLanguageCode());
		assertEquals("JP", activity.getCountryCode());

		assertTrue(activity.isConnectedToNetwork());
		// Without an active network the activity reports that it is offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(activity.isConnectedToNetwork());
	}

	@Test
	public void openUrlStartsTheViewIntent() {
		WMWActivity activity = bootedGame().get();
		activity.openURL("https://example.com/help");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The URL is opened with the app's own VIEW action, not Intent.ACTION_VIEW.
		assertEquals("com.evtetec.wmw_int.intent.action.VIEW", intent.getAction());
		assertEquals("https://example.com/help", intent.getDataString());
	}

	@Test
	public void setDisplayPercentScalesTheLaidOutSize() {
		WMWActivity activity = bootedGame().get();
		WMWView view = gameView(activity);
		// A factor of 0.5 halves the laid-out size with integer division; for example, a
		// 720-pixel-wide view gets a fixed width of 360.
		activity.setDisplayPercent(0.5f);
		// The fixed size is applied only after the main looper's work runs, hence the idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.getWidth() > 0);
		assertEquals(view.getWidth() / 2, ShadowHolderGLSurfaceView.fixedWidth);
		assertEquals(view.getHeight() / 2, ShadowHolderGLSurfaceView.fixedHeight);
	}

	@Test
	public void optionsMenuHasTheThreeItems() {
		WMWActivity activity = bootedGame().get();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(3, menu.size());
		assertEquals("ディズニーマーケット", menu.getItem(0).getTitle().toString());
		assertEquals("メンバー登録情報変更", menu.getItem(1).getTitle().toString());
		assertEquals("ヘルプ", menu.getItem(2).getTitle().toString());
	}
}
