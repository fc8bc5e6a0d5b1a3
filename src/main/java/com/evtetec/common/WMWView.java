package com.evtetec.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Touch positions are divided by the view size, giving 0..1. The static arrays hold up to 10
 * pointers and are reused for every event.
 */
public class WMWView extends GLSurfaceView {
	private static final int MAX_TOUCHES = 10;

	private static float []_xPos = new float[MAX_TOUCHES];
	private static float []_yPos = new float[MAX_TOUCHES];
	private static float []_xLastPos = new float[MAX_TOUCHES];
	private static float []_yLastPos = new float[MAX_TOUCHES];
	private static int   []_ids = new int[MAX_TOUCHES];

	private static int _originalWidth;
	private static int _originalHeight;

	private WMWRenderer _renderer;

	public WMWView(Context context, String packageName) {
		super(context);
		_originalWidth = getWidth();
		_originalHeight = getHeight();

		float displayDensity = getResources().getDisplayMetrics().density;

		_renderer = new WMWRenderer(context, packageName, displayDensity);
		setRenderer(_renderer);
	}

	/**
	 * r and b are the right and bottom edges; they equal width and height only when left and top
	 * are 0.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Remember the laid out size as the original size
		_originalWidth = r;
		_originalHeight = b;
	}

	/**
	 * Always writes slot 0. The last position is the first historical sample, or else the previous
	 * slot-0 position.
	 */
	private final void copyTouch (MotionEvent event, int index) {
		// App->TouchBegan is called when ANY finger touches the screen, so always the first
		// touch in the stack
		int touchCount = 1;
		if (event.getHistorySize() >= 1) {
			_xLastPos[touchCount - 1] = event.getHistoricalX (index, 0) / getWidth();
			_yLastPos[touchCount - 1] = event.getHistoricalY (index, 0) / getHeight();

		} else {
			_xLastPos[touchCount - 1] = _xPos[touchCount - 1];
			_yLastPos[touchCount - 1] = _yPos[touchCount - 1];
		}
		_xPos[touchCount - 1] = event.getX(index) / getWidth();
		_yPos[touchCount - 1] = event.getY(index) / getHeight();
		_ids[touchCount - 1] = event.getPointerId(index); // ID comes from OS, it's not the index in the stack
	}

	/**
	 * Packs every pointer except index into slots from 0, so -1 copies all of them. The last
	 * position falls back to the slot's previous value.
	 */
	private final void copyTouches (MotionEvent event, int index) {
		int touchCount = event.getPointerCount();
		if (touchCount > MAX_TOUCHES) {
			touchCount = MAX_TOUCHES;
		}

		int k = 0;
		for (int i = 0; i < touchCount; ++i) {
			if (i != index) {
				if (event.getHistorySize() >= 1) {
					_xLastPos[k] = event.getHistoricalX(i, 0) / getWidth();
					_yLastPos[k] = event.getHistoricalY(i, 0) / getHeight();

				} else {
					_xLastPos[k] = _xPos[k];
					_yLastPos[k] = _yPos[k];
				}
				_xPos[k] = event.getX(i) / getWidth();
				_yPos[k] = event.getY(i) / getHeight();
				_ids[k] = event.getPointerId(i); // ID comes from OS, it's not the index in the stack
				++k;
			}
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int touchCount = event.getPointerCount();

		if (touchCount > MAX_TOUCHES) {
			Log.w("WMW-Input", "Event contains too many touches, top events will be discarded");
			touchCount = MAX_TOUCHES;
		}

		int action = event.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;

		// For action 0x0105, actionCode is 5 (POINTER_DOWN) and pointerIndex is 1.
		int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		switch (actionCode) {

		case MotionEvent.ACTION_DOWN:
			// First finger pressed, this is the only finger in the stack
			copyTouches(event, -1);
			_renderer.rendererTouchBegan(touchCount, _xPos, _yPos, _ids);
			break;
		case MotionEvent.ACTION_UP:
			// Last finger released
			copyTouches(event, -1);
			_renderer.rendererTouchEnded(touchCount, _xPos, _yPos, _ids);
			break;
		case MotionEvent.ACTION_MOVE:
				copyTouches(event, -1);
				_renderer.rendererTouchMoved(touchCount, _xPos, _yPos,
						_xLastPos, _yLastPos, _ids);
			break;


		// The new finger is sent as its own began, then the other touchCount - 1 pointers are sent
		// as a move.
		case MotionEvent.ACTION_POINTER_DOWN:
			// push latest event into stack
			// cast first touch because it's the first in the stack
			copyTouch(event, pointerIndex);
			_renderer.rendererTouchBegan(1, _xPos, _yPos, _ids);
			// continue moving the rest of touches that are already in the
			// stack
			copyTouches(event, pointerIndex);
			_renderer.rendererTouchMoved(touchCount - 1, _xPos, _yPos,_xLastPos, _yLastPos, _ids);

			break;
		// The other pointers move first, then the released finger ends on its own.
		case MotionEvent.ACTION_POINTER_UP:

			// remove latest event from the stack, so we can call rendererTouchMoved without it
			copyTouches(event, pointerIndex);
			_renderer.rendererTouchMoved(touchCount - 1, _xPos, _yPos,
					_xLastPos, _yLastPos, _ids);

			// then end the released touch on its own
			copyTouch(event, pointerIndex);
			_renderer.rendererTouchEnded(1, _xPos, _yPos,_ids);
			break;

		default:
			break;
		}
		// Sleeps 20 ms on the UI thread after every event.
		SystemClock.sleep(20);

		return true;
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * percent is a fraction: 0.5 on an 800x480 layout gives a 400x240 surface buffer.
	 */
	public void setSizeAsPercentOfOriginal(float percent) {
		int currentWidth = (int) (percent * _originalWidth);
		int currentHeight = (int) (percent * _originalHeight);

		getHolder().setFixedSize(currentWidth, currentHeight);
	}


	public WMWRenderer getRenderer() {
		return _renderer;
	}
}
