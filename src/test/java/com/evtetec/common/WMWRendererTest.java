/*
 * Robolectric tests of WMWRenderer that replace its native entry points with a shadow recording
 * each call as a string, so assertions compare call lists. ShadowWMWRenderer.calls is static and
 * shared with WMWViewTest, which is why clearCalls runs before each test. The tests boot
 * WMWActivity through WMWActivityTest's helpers. They then drive the renderer's GL callbacks
 * directly with null GL objects.
 */
package com.evtetec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.co.evtetec.apps.paid_b.wmwaterapp.WMWActivity;
import jp.co.evtetec.apps.paid_b.wmwaterapp.WMWActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WMWRendererTest.ShadowWMWRenderer.class)
public class WMWRendererTest {
	/** Records the calls that reach the native engine, with the first count touches. */
	@Implements(WMWRenderer.class)
	public static class ShadowWMWRenderer {
		/**
		 * The list is static and outlives a single test, so it is reset in clearCalls.
		 */
		static List<String> calls = new ArrayList<>();

		/**
		 * Formats count pointers as " x,y", then "<lastX,lastY" when last positions are given,
		 * then "#id". For example, count 1 at (0.25, 0.25) with id 3 gives "1 0.25,0.25#3". Only
		 * the first count entries of each array are read.
		 */
		static String touches(int count, float[] xPos, float[] yPos, float[] xLastPos, float[] yLastPos, int[] pointerIds) {
			StringBuilder touches = new StringBuilder().append(count);
			for (int i = 0; i < count; i++) {
				touches.append(' ').append(xPos[i]).append(',').append(yPos[i]);
				if (xLastPos != null) {
					touches.append('<').append(xLastPos[i]).append(',').append(yLastPos[i]);
				}
				touches.append('#').append(pointerIds[i]);
			}
			return touches.toString();
		}

		/**
		 * mainAppPath, context and density are dropped; only the storage path and the market reach
		 * the record.
		 */
		@Implementation
		protected void rendererInit(String mainAppPath, String storagePath, Context context, String marketPlace, float displayDensity) {
			calls.add("init " + storagePath + " " + marketPlace);
		}

		@Implementation
		protected void rendererResized(int width, int height) {
			calls.add("resized " + width + "x" + height);
		}

		@Implementation
		protected void notifyScreenResized(int width, int height) {
			calls.add("notify " + width + "x" + height);
		}

		@Implementation
		protected void rendererReloadContextData() {
			calls.add("reload");
		}

		@Implementation
		protected void rendererTouchBegan(int id, float[] xPos, float[] yPos, int[] pointerIds) {
			// The first argument, named id, is used as the pointer count.
			calls.add("began " + touches(id, xPos, yPos, null, null, pointerIds));
		}

		@Implementation
		protected void rendererTouchEnded(int id, float[] xPos, float[] yPos, int[] pointerIds) {
			calls.add("ended " + touches(id, xPos, yPos, null, null, pointerIds));
		}

		@Implementation
		protected void rendererTouchMoved(int activeTouches, float[] xPos, float[] yPos, float[] xLastPos, float[] yLastPos, int[] pointerIds) {
			calls.add("moved " + touches(activeTouches, xPos, yPos, xLastPos, yLastPos, pointerIds));
		}
	}

	@Before
	public void clearCalls() {
		ShadowWMWRenderer.calls.clear();
	}

	@Test
	public void surfaceLifeStartsTheEngineOnceWithTheSavesMovedIn() throws Exception {
		WMWActivity activity = WMWActivityTest.bootedGame().get();
		// This is the package's external files directory. save.db and notes.txt are placed in it
		// to see which of them the renderer moves into internal storage.
		File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName() + "/files");
		external.mkdirs();
		Files.writeString(new File(external, "save.db").toPath(), "level 3");
		Files.writeString(new File(external, "notes.txt").toPath(), "keep");
		// Sets the SKUMarket manifest meta-data. The renderer passes it on as the marketplace, and
		// with "other" it also clears GOOGLE_BUILD.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.putString("SKUMarket", "other");
		WMWRenderer renderer = WMWActivityTest.gameView(activity).getRenderer();

		// The first surface creation initialises the engine and moves save.db into filesDir/data,
		// adding a .nomedia file.
		renderer.onSurfaceCreated(null, null);
		File data = new File(activity.getFilesDir(), "data");
		assertEquals("level 3", Files.readString(new File(data, "save.db").toPath()));
		assertTrue(new File(data, ".nomedia").exists());
		assertFalse(new File(external, "save.db").exists());
		assertTrue(new File(external, "notes.txt").exists());
		assertFalse(Constants.GOOGLE_BUILD);

		// A second surface creation must not initialise again; the expected list shows one init
		// followed by a reload.
		renderer.onSurfaceCreated(null, null);
		// The first size after creation goes to rendererResized, and a later change goes to
		// notifyScreenResized, which gives "resized 800x480" then "notify 480x800".
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onSurfaceChanged(null, 480, 800);
		// The init storage path is the internal data directory with a trailing slash.
		assertEquals(List.of("init " + data + "/ other", "reload", "resized 800x480", "notify 480x800"), ShadowWMWRenderer.calls);
	}

	@Test
	public void storageFollowsTheMountState() {
		File root = Environment.getExternalStorageDirectory();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The arguments are total, free and available blocks. Free space counts available blocks,
		// so 2,000,000 × BLOCK_SIZE is expected.
		ShadowStatFs.registerStats(root, 3000000, 2500000, 2000000);
		assertTrue(WMWRenderer.isStorageAvailable());
		assertEquals(2000000L * ShadowStatFs.BLOCK_SIZE, WMWRenderer.getFreeSpaceSize());
		assertEquals(root.getPath(), WMWRenderer.getRootPath());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(WMWRenderer.isStorageAvailable());
		assertEquals(0, WMWRenderer.getFreeSpaceSize());
		assertEquals("", WMWRenderer.getRootPath());
	}

	@Test
	public void captureReturnsOnceTheNextFrameFails() throws Exception {
		WMWRenderer renderer = WMWActivityTest.gameView(WMWActivityTest.bootedGame().get()).getRenderer();
		FutureTask<Bitmap> capture = new FutureTask<>(renderer::getBitmapScreenCaptured);
		new Thread(capture).start();
		Thread.sleep(1000);

		// With a null GL the frame cannot supply pixels, so the capture returns null instead of
		// waiting. The five-second limit turns a hang into a failure.
		renderer.onDrawFrame(null);
		assertNull(capture.get(5, TimeUnit.SECONDS));
	}
}
