/*
 * Bridges GLSurfaceView callbacks to a native renderer. The first surface creation in the process
 * passes the APK path, a data directory from getAppDataPath, the market name and display density
 * to native init, later creations only reload context data, and each frame draws natively. A
 * screenshot is requested by setting a flag that the next frame serves by reading the framebuffer
 * into a static bitmap and writing it as a JPEG to external storage, while the requester may poll
 * for the result. Static helpers report external storage state and free space.
 */
package com.evtetec.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WMWRenderer implements GLSurfaceView.Renderer {
	/**
	 * Volatile so the spin loop in getBitmapScreenCaptured sees the bitmap assigned on the render
	 * thread.
	 */
	public static volatile Bitmap mSavedBitmap;
	/**
	 * Static, so it outlives renderer instances: once native init has run in the process, later
	 * surface creations only call rendererReloadContextData.
	 */
	private static boolean _alreadyStarted;
	private static volatile boolean willCapture;

	private String _activityPackageName;
	private float _displayDensity;

	private volatile boolean error = false;
	private Context _context;
	private int width, height;
	protected boolean _useExternalStorage = true;

	/**
	 * Also static: only the first onSurfaceChanged in the process calls rendererResized, and every
	 * later one calls notifyScreenResized.
	 */
	private static boolean _rendererInicialised;

	public WMWRenderer(Context context, String packageName, float displayDensity) {
		super();
		_context = context;
		_activityPackageName = packageName;
		_displayDensity = displayDensity;
	}

	public void onDrawFrame(GL10 gl) {
		rendererDrawFrame();
		if (willCapture) {
			synchronized (_context) {
				// Cleared before capturing, so the request is served by this frame alone; a
				// request made during the capture sets it again for the next frame.
				willCapture = false;
			}

			// run() is called directly, so the capture executes on the GL thread, where gl is
			// valid, before onDrawFrame returns.
			new ScreenCaptureThread(gl).run();
		}
	}

	/**
	 * Spins until the next frame stores a bitmap or sets error, so it must not be called on the GL
	 * thread, which would then never draw that frame; it may return null after a failed capture.
	 */
	public Bitmap getBitmapScreenCaptured() {
		synchronized (_context) {
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}
			willCapture = true;
		}
		error = false;

		// Wait until the next frame has captured the screen
		while (mSavedBitmap == null && !error) {

		}

		return mSavedBitmap;
	}

	/**
	 * Makes the same request as getBitmapScreenCaptured without waiting; the result appears in
	 * mSavedBitmap after the next frame.
	 */
	public void screenCaptured() {
		synchronized (_context) {
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}
			willCapture = true;
		}
		error = false;
	}

	class ScreenCaptureThread extends Thread {
		private GL10 gl;

		public ScreenCaptureThread(GL10 gl) {
			this.gl = gl;
		}

		@Override
		public void run() {
			// width and height hold the last size from onSurfaceChanged, so the whole surface is
			// read.
			savePixels(0, 0, width, height, gl);
		}
	};

	/**
	 * error is set when gl is null or reading fails, and also when the storage root is missing
	 * even though the bitmap is already stored; other failures writing the JPEG are only printed.
	 */
	private void savePixels(int x, int y, int w, int h, GL10 gl) {
		if (gl == null) {
			error = true;
			return;
		}

		synchronized (this) {
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}
		}

		try {
			int pixels[] = new int[w * h];
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pixels.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());

			gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, byteBuffer);

			Bitmap bmp;
			IntBuffer buffer = byteBuffer.asIntBuffer();
			buffer.get(pixels);
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			// GL rows start at the bottom, so copy them upside down
			bmp.setPixels(pixels, pixels.length - w, -w, 0, 0, w, h);

			short[] sBuffer = new short[pixels.length];
			ShortBuffer sb = ShortBuffer.wrap(sBuffer);
			bmp.copyPixelsToBuffer(sb);

			// Swap red and blue channels
			for (int i = 0; i < pixels.length; ++i) {
				short v = sBuffer[i];
				// Swaps the 5-bit red and blue fields: 0x001F becomes 0xF800, while green (mask
				// 0x7E0) stays.
				sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
			}
			((Buffer) sb).rewind();
			bmp.copyPixelsFromBuffer(sb);
			// Set before the JPEG is written, so a waiting caller can return while the file is
			// still being saved.
			mSavedBitmap = bmp;

			try {
				String root = Environment.getExternalStorageDirectory().getPath();
				File rf = new File(root);
				if (!rf.exists()) { // not a external path?
					error = true;
					return;
				}
				File f = new File(root, "screenshot.jpg");
				if (f.exists()) { // Delete previous screenshot
					f.delete();
					if (Constants.LOGGING) {
						Log.i("WMW", "**screenshot deleted at " + root + "/screenshot.jpg");
					}
				}
				if (Constants.LOGGING) {
					Log.i("WMW", "**screenshot SAVED at " + root + "/screenshot.jpg");
				}
				try (FileOutputStream out = new FileOutputStream(f)) {
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			error = true;
			e.printStackTrace();
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (_rendererInicialised == false) {
			_rendererInicialised = true;
			rendererResized(width, height);
			this.width = width;
			this.height = height;
		} else {
			notifyScreenResized(width, height);

			this.width = width;
			this.height = height;
		}
	}

	public static boolean isStorageAvailable() {
		boolean canMount = false;
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			canMount = true;
		}

		return canMount;
	}

	public static long getFreeSpaceSize() {
		if (isStorageAvailable() == false) {
			return 0;
		}
		long retVal = 0;
		File root = Environment.getExternalStorageDirectory();
		if (root != null) {
			StatFs stat = new StatFs(root.getPath());
			// Widened to long before multiplying: 1,000,000 free blocks of 4096 bytes is
			// 4,096,000,000, beyond int range.
			retVal = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		}
		return retVal;
	}

	public static String getRootPath() {
		if (isStorageAvailable() == false) {
			return "";
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Uses internal files/data/ once it holds any file; otherwise moves each external file whose
	 * name contains .db there, deleting a source only after its copy succeeds, and returns the
	 * internal path either way. Errors are printed and skipped.
	 */
	public String getAppDataPath(String packageName) {
		String externaldb;
		String internaldb;

		externaldb = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/files";
		internaldb = _context.getFilesDir().toString() + "/data/";

		File f = new File(internaldb);

		boolean exists = f.exists();

		if (exists && (f.listFiles().length > 0)) {
			return internaldb;
		}

		// Try to move db in external storage to internal storage
		try {
			File ffrom = new File(externaldb);
			File[] from_files = ffrom.listFiles();
			if (ffrom.exists() && from_files.length > 0) {
				for (int ii = 0; ii < from_files.length; ii++) {
					String fpath = from_files[ii].getAbsolutePath();
					String fname = from_files[ii].getName();
					String tpath;

					// The check is contains, not endsWith, so a name like app.db-journal moves
					// too.
					if (fname.contains(".db") == true) {
						tpath = internaldb;
						boolean idir = true;

						File sub = new File(internaldb);

						if (!sub.exists()) {
							idir = sub.mkdirs();
						}

						if (idir) {
							tpath += fname;
							if (copyfile(_context, fpath, tpath)) {
								from_files[ii].delete();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return internaldb;
	}

	/**
	 * Returns true only when the copy finishes without an IOException, which is what lets
	 * getAppDataPath delete the source.
	 */
	private boolean copyfile(Context context, String inFile, String outFile) {
		boolean result = false;
		try {
			File from = new File(inFile);
			File to = new File(outFile);
			try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			result = true;
			Log.i("", "***file copied: " + outFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i("WMW", "onSurfaceCreated CALLED!!!");

		if (_alreadyStarted) {
			rendererReloadContextData();
			return;
		}
		_alreadyStarted = true;
		PackageManager pm = _context.getPackageManager();
		ApplicationInfo ai = null;
		String path = "";
		// On a failed lookup, path stays empty and native init receives it as is.
		try {
			ai = pm.getApplicationInfo(_activityPackageName, 0);
			path = ai.sourceDir;
		} catch (Exception e) {
		}

		String rootPath = getAppDataPath(_activityPackageName);

		try {
			File ffolder = new File(rootPath);
			System.out.println("WMWRenderer: " + ffolder.toString());
			ffolder.mkdirs();
			ffolder = new File(rootPath + "/.nomedia");
			ffolder.createNewFile();
		} catch (IOException exp) {
			System.out.println("exp file wasn't created: " + exp.toString());
		}

		// Check market
		String skuMarket = "google";
		try {
			int flags = PackageManager.GET_META_DATA;
			// _context must be a BaseActivity; any SKUMarket other than google, compared
			// case-insensitively, clears Constants.GOOGLE_BUILD.
			ApplicationInfo ai2 = pm.getApplicationInfo(((BaseActivity) _context).getComponentName().getPackageName(), flags);
			Bundle aBundle = ai2.metaData;
			skuMarket = aBundle.getString("SKUMarket");
			// check if there are different markets
			if (!skuMarket.toLowerCase().equals("google")) {
				Constants.GOOGLE_BUILD = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		rendererInit(path, rootPath, _context, skuMarket, _displayDensity);
	}

	private native void rendererInit(String mainAppPath, String storagePath, Context context, String marketPlace,
			float displayDensity);

	private native void rendererDrawFrame();

	private native void rendererResized(int width, int height);

	private native void notifyScreenResized(int width, int height);

	private native void rendererReloadContextData();

	public native void rendererTouchBegan(int id, float[] xPos, float[] yPos, int[] pointerIds);

	public native void rendererTouchEnded(int id, float[] xPos, float[] yPos, int[] pointerIds);

	public native void rendererTouchMoved(int activeTouches, float[] xPos, float[] yPos, float[] xLastPos, float[] yLastPos,
			int[] pointerIds);

	static {
		// Runs at class initialization, binding the native methods before any renderer callback.
		System.loadLibrary("wmw");
	}
}
