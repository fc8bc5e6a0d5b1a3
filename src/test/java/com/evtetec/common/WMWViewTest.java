/*
 * Checks that WMWView turns MotionEvents into renderer touch calls whose coordinates are fractions
 * of the view size. The calls are recorded through WMWRendererTest's shadow.
 */
package com.evtetec.common;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.List;

import jp.co.evtetec.apps.paid_b.wmwaterapp.WMWActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WMWRendererTest.ShadowWMWRenderer.class)
public class WMWViewTest {
	/**
	 * Pairs a flat x, y list into PointerCoords; an odd trailing value is ignored.
	 */
	static PointerCoords[] at(float... xy) {
		PointerCoords[] coords = new PointerCoords[xy.length / 2];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return coords;
	}

	/** Pointers with ids 3 and 5, at their history's positions first when there is a history. */
	static MotionEvent touch(int action, PointerCoords[] history, PointerCoords[] coords) {
		PointerProperties[] properties = new PointerProperties[coords.length];
		for (int i = 0; i < coords.length; i++) {
			properties[i] = new PointerProperties();
			// Ids 3 and 5 differ from the pointer indices 0 and 1, so the expected output proves
			// that the view forwards event ids.
			properties[i].id = 3 + 2 * i;
		}
		// When history is given, it becomes the event's first sample and addBatch appends coords
		// as the current one, so the historical getters return the history positions.
		MotionEvent event = MotionEvent.obtain(0, 0, action, coords.length, properties, history == null ? coords : history, 0, 0, 1, 1, 0, 0, 0, 0);
		if (history != null) {
			event.addBatch(0, coords, 0);
		}
		return event;
	}

	@Test
	public void touchesReachTheRendererAsFractionsOfTheView() {
		WMWView view = WMWActivityTest.gameView(WMWActivityTest.bootedGame().get());
		view.layout(0, 0, 200, 400);
		// Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
		// events act on the second pointer.
		int secondPointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, null, at(50, 100)));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | secondPointer, null, at(50, 100, 100, 200)));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, at(50, 100, 100, 200), at(60, 120, 120, 240)));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | secondPointer, at(60, 120, 120, 240), at(70, 140, 140, 280)));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, null, at(70, 140)));

		// The view is laid out at 200x400, so x is divided by 200 and y by 400; for example, (50,
		// 100) gives 0.25,0.25 and (140, 280) gives 0.7,0.7.
		assertEquals(List.of(
				"began 1 0.25,0.25#3",
				"began 1 0.5,0.5#5",
				"moved 1 0.25,0.25<0.5,0.5#3",
				"moved 2 0.3,0.3<0.25,0.25#3 0.6,0.6<0.5,0.5#5",
				"moved 1 0.35,0.35<0.3,0.3#3",
				"ended 1 0.7,0.7#5",
				"ended 1 0.35,0.35#3"), WMWRendererTest.ShadowWMWRenderer.calls);
	}
}
