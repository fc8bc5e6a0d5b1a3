/*
 * Builds a separate EGL context on a window surface of the given GLSurfaceView at construction,
 * then reads pixels back through it into an RGB_565 bitmap and can write any bitmap out as a PNG
 * file. The context is made current on the constructing thread, so captures read whatever is bound
 * there. Each capture replaces one static bitmap shared by every instance.
 */
package com.evtetec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * This class is similar to WMWRenderer, it captures the screen buffer through its own EGL context.
 */
public class WMWGLUtils {
	private EGL10 egl;
	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext eglContext;
	private EGLSurface surface;
	protected int width;
	protected int height;
	private GL11 gl;
	private GLSurfaceView mGLView;
	private Context mContext;

	/**
	 * A later capture from any instance recycles it, so a bitmap returned earlier becomes
	 * unusable.
	 */
	private static Bitmap mSavedBitmap;

	public WMWGLUtils(Context context, GLSurfaceView view) {
		mContext = context;
		mGLView = view;
		initGL();
	}

	private void initGL() {
		egl = (EGL10) EGLContext.getEGL();
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int versionN[] = new int[2];
		egl.eglInitialize(display, versionN);
		int attribs[] = { EGL10.EGL_NONE };
		EGLConfig configs[] = { null };
		int[] numConfigs = new int[1];
		// An attribute list holding only EGL_NONE sets no constraints, so the first config EGL
		// lists is taken.
		egl.eglChooseConfig(display, attribs, configs, 1, numConfigs);
		config = configs[0];
		eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		surface = egl.eglCreateWindowSurface(display, config, mGLView, null);
		egl.eglMakeCurrent(display, surface, surface, eglContext);
		gl = (GL11) eglContext.getGL();
	}

	private void savePixels(int x, int y, int w, int h, GL10 gl) {
		if (gl == null) {
			return;
		}

		synchronized (mContext) {
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}
		}

		width = w;
		height = h;

		int size = width * height;
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, byteBuffer);

		int pixels[] = new int[size];
		byteBuffer.asIntBuffer().get(pixels);
		Bitmap bmp;
		// setPixels below starts at offset size - width with stride -width: for a 4x3 read, bitmap
		// row 0 gets pixels[8..11], row 1 gets [4..7] and row 2 gets [0..3].
		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		// GL rows start at the bottom, so copy them upside down
		bmp.setPixels(pixels, size - width, -width, 0, 0, width, height);

		short[] sBuffer = new short[size];
		ShortBuffer sb = ShortBuffer.wrap(sBuffer);
		bmp.copyPixelsToBuffer(sb);

		// Swap red and blue channels
		for (int i = 0; i < size; ++i) {
			short v = sBuffer[i];
			// Red occupies bits 11-15 and blue bits 0-4, so 0xF800 becomes 0x001F while green
			// (mask 0x7E0) stays; on a little-endian device, RGBA bytes read as native ints put
			// red where setPixels expects blue.
			sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
		}
		((Buffer) sb).rewind();
		bmp.copyPixelsFromBuffer(sb);
		mSavedBitmap = bmp;
	}

	public Bitmap captureScreenBuffer(int xBegin, int yBegin, int xEnd, int yEnd) {
		savePixels(xBegin, yBegin, xEnd, yEnd, gl);
		return mSavedBitmap;
	}

	/**
	 * Returns the new file's absolute path, or null if the file already exists or any exception
	 * occurs; the quality value has no effect for PNG.
	 */
	public String saveBitmapAsPngAt(Bitmap bm, String path, String name) {
		String result = null;
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard, path);
			dir.mkdirs();

			name += ".png";
			File file = new File(dir, name);
			if (file.exists() == false) {
				String filePath = file.getAbsolutePath();
				try (FileOutputStream out = new FileOutputStream(filePath)) {
					bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
				}
				result = filePath;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
