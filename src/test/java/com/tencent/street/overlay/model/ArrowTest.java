/*
 * Checks the arrow overlay `a` under Robolectric with native graphics, so its bitmaps hold real
 * pixels. arrow() builds a fresh `a` before each test with steps::add as its consumer and sets its
 * screenArea. The tests then feed it MotionEvents through touch, keep presses down with hold, and
 * compare the whole list of integers `a` passed to steps.add. hold both sleeps and idles the main
 * looper, so wall-clock time and looper time advance by the same amount.
 */
package com.tencent.street.overlay.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tencent.street.az;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The street-view arrow overlay steps on a tap and a long press, and draws its label. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrowTest {
	/**
	 * Filled in call order; each test compares the whole list, so an extra or a missing call
	 * fails.
	 */
	final List<Integer> steps = new ArrayList<Integer>();
	a arrow;

	@Before
	public void arrow() {
		arrow = new a(steps::add, 90f, 2);
		// The rectangle is 100 by 60 px, so (50, 30) is its centre, (150, 30) lies outside it in x
		// and (50, 52) still lies inside it.
		arrow.screenArea.set(0, 0, 100, 60); // where the renderer drew it
	}

	boolean touch(int action, float x, float y) {
		// SystemClock is Robolectric's clock, which hold moves with idleFor, so each later event's
		// time includes the held time.
		long now = SystemClock.uptimeMillis();
		return arrow.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Holds the press: the press's length is wall-clock time, its long-press mark a message. */
	void hold(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void tapStepsByItsStepCount() {
		assertFalse(touch(MotionEvent.ACTION_DOWN, 50, 30));
		hold(100);
		assertTrue(touch(MotionEvent.ACTION_UP, 50, 30));
		// One 100 ms tap gives exactly one entry.
		assertEquals(List.of(2), steps);
	}

	@Test
	public void longPressStepsByItsLength() {
		touch(MotionEvent.ACTION_DOWN, 50, 30);
		hold(700);
		assertTrue(touch(MotionEvent.ACTION_UP, 50, 30));
		touch(MotionEvent.ACTION_DOWN, 50, 30);
		hold(2100);
		touch(MotionEvent.ACTION_UP, 50, 30);
		touch(MotionEvent.ACTION_DOWN, 50, 30);
		hold(320);
		touch(MotionEvent.ACTION_UP, 50, 30);
		// One entry per press, in press order: the 700 ms press gives 3, the 2100 ms press gives
		// 10 and the 320 ms press gives 1.
		assertEquals(List.of(3, 10, 1), steps);
	}

	@Test
	public void movingAwayOrMissingTheArrowCancels() {
		touch(MotionEvent.ACTION_DOWN, 50, 30);
		touch(MotionEvent.ACTION_MOVE, 50, 52);
		hold(400);
		assertFalse(touch(MotionEvent.ACTION_UP, 50, 52));
		touch(MotionEvent.ACTION_DOWN, 150, 30);
		assertFalse(touch(MotionEvent.ACTION_UP, 150, 30));
		// Neither the moved press nor the press at x 150 may add anything.
		assertTrue(steps.isEmpty());
	}

	/**
	 * Scans every pixel for an exact ARGB match, alpha included, and stops at the first hit.
	 */
	static boolean has(Bitmap b, int color) {
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == color)
					return true;
		return false;
	}

	@Test
	public void textureCarriesTheLabelInTheStateColour() {
		assertEquals("东", arrow.getTextureUID());
		Bitmap image = az.a().a("street_arrow_normal.png");
		Bitmap normal = arrow.getTextureBm(0), pressed = arrow.getTextureBm(1);
		// The texture must be at least as large as the image az.a().a returns for that name.
		assertTrue(normal.getWidth() >= image.getWidth() && normal.getHeight() >= image.getHeight());
		// State 0 must hold the blue and no white, and state 1 the reverse, so a label drawn in
		// the wrong colour for a state fails.
		assertTrue("label in blue", has(normal, 0xFF0379E8));
		assertFalse(has(normal, 0xFFFFFFFF));
		assertTrue("label in white", has(pressed, 0xFFFFFFFF));
		assertFalse(has(pressed, 0xFF0379E8));
	}
}
