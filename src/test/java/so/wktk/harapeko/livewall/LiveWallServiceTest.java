/*
 * Tests the wallpaper service through the preview helpers: its manifest entry, and its drawing as
 * seen in the shared Screen bitmap and frame counter. The arrow is found by exact ARGB value.
 * arrow() reduces the matching pixels to a count, a centroid and an x–y covariance, whose sign
 * gives the tilt: positive runs down and to the right, since y grows downward. Motion is the
 * change in centroid between looper steps, and drawing is the change in Screen.frames.
 */
package so.wktk.harapeko.livewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static so.wktk.harapeko.livewall.LiveWallPreview.*;

import android.Manifest;
import android.app.WallpaperInfo;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class LiveWallServiceTest {
	/**
	 * One colour per arrow image, in the order taps show them; index 0 is the image drawn at
	 * start.
	 */
	static final int[] ARROWS = {0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFFFFF};

	/** The screen's pixels of the colour: {count, mean x, mean y, covariance of x and y}. */
	static double[] arrow(int colour) {
		int w = Screen.bitmap.getWidth(), h = Screen.bitmap.getHeight();
		int[] pixels = new int[w * h];
		Screen.bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		double n = 0, sx = 0, sy = 0, sxy = 0;
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] != colour) continue;
			// getPixels used stride w, so index i is the pixel at x = i % w, y = i / w; the cast
			// makes the product a double.
			n++; sx += i % w; sy += i / w; sxy += (double) (i % w) * (i / w);
		}
		// With no matching pixel n is 0 and every entry but the count is NaN. Example: pixels at
		// (0,0) and (2,2) give n = 2, means (1, 1) and covariance 4/2 − 1 = 1.
		return new double[] {n, sx / n, sy / n, sxy / n - sx * sy / n / n};
	}

	static void assertFrames(int expected) {
		int before = Screen.frames;
		// Ten looper steps; expected is 10 while drawing and 0 while stopped.
		run(10);
		assertEquals(before + expected, Screen.frames);
	}

	@Test
	public void isOfferedToTheWallpaperChooser() throws Exception {
		WallpaperInfo info = find();
		assertEquals(LiveWallService.class.getName(), info.getServiceName());
		assertEquals(Manifest.permission.BIND_WALLPAPER, info.getServiceInfo().permission);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_description), info.loadDescription(pm()));
		assertTrue(info.loadThumbnail(pm()) != null);
	}

	@Test
	public void drawsTheBackgroundAndTheArrowTurnedAndMovingAlongItsHeading() throws Exception {
		WallpaperService.Engine engine = start(find(), 480, 800);
		assertEquals(0xFF102040, Screen.bitmap.getPixel(0, 0));
		double[] before = arrow(ARROWS[0]);
		assertTrue(before[3] > 20); // down and to the right, as (vx, vy) = (3, 2)
		run(10);
		double[] after = arrow(ARROWS[0]);
		// Ten frames at (3, 2) move the centroid by (30, 20), within a pixel.
		assertEquals(30, after[1] - before[1], 1);
		assertEquals(20, after[2] - before[2], 1);
		int frames = Screen.frames;
		// A new offset while visible posts exactly one frame without any looper step.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		assertEquals(frames + 1, Screen.frames);
	}

	@Test
	public void bouncesOffTheEdgesTurnedToItsNewHeadingAndStaysOnTheScreen() throws Exception {
		// At 200 by 150, 300 frames move the arrow 900 pixels across and 600 down, so it must
		// bounce off both axes.
		start(find(), 200, 150);
		double[] last = arrow(ARROWS[0]), now;
		double lastDx = 0, lastDy = 0, dx, dy;
		boolean left = false, up = false;
		for (int i = 0; i < 300; i++, last = now, lastDx = dx, lastDy = dy) {
			run(1);
			now = arrow(ARROWS[0]);
			dx = now[1] - last[1];
			dy = now[2] - last[2];
			// Over 300 arrow pixels every frame means it is never pushed off the screen.
			assertTrue(now[0] > 300);
			// Away from a bounce, the arrow slopes the way it moves.
			if (dx * lastDx > 0 && dy * lastDy > 0) assertEquals(dx * dy > 0, now[3] > 0);
			// Both flags must flip at some point, proving the heading reversed on each axis.
			left |= dx < 0;
			up |= dy < 0;
		}
		assertTrue(left && up);
	}

	@Test
	public void comesBackToTheCentreWhenAResizeLeavesItOutside() throws Exception {
		WallpaperService.Engine engine = start(find(), 480, 800);
		run(100);
		// The first resize reaches the engine while it cannot draw; only the second brings a
		// bitmap.
		Screen.bitmap = null; // no canvas: the surface is not ready
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 300, 300);
		resize(engine, 300, 300);
		run(1);
		double[] arrow = arrow(ARROWS[0]);
		// two steps of (3, 2) on from the centre
		assertEquals(150 + 24 + 6, arrow[1], 8);
		// The centroid must land within 8 pixels of the expected point on each axis.
		assertEquals(150 + 8 + 4, arrow[2], 8);
	}

	@Test
	public void aTapSwitchesTheArrowAmongItsSevenImages() throws Exception {
		WallpaperService.Engine engine = start(find(), 480, 800);
		// Eight taps, one frame each; after tap t (from 0), ARROWS[t % 7] must show, so the last
		// one comes back to ARROWS[0].
		for (int tap = 0; tap <= 7; tap++) {
			assertTrue(tap(engine));
			run(1);
			assertTrue(arrow(ARROWS[tap % 7])[0] > 0);
		}
		// arrow1 is next: a touch that is not ACTION_UP changes nothing.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 240, 400, 0));
		run(1);
		assertTrue(arrow(ARROWS[0])[0] > 0);
	}

	@Test
	public void drawsNoMoreWhenHiddenOrItsSurfaceOrEngineIsGoneAndResumesWhenShown() throws Exception {
		WallpaperService.Engine engine = start(find(), 480, 800);
		engine.onVisibilityChanged(false);
		assertFrames(0);
		engine.onVisibilityChanged(true);
		assertFrames(10);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		// Neither a new offset nor looper steps may draw once the surface is gone.
		engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		assertFrames(0);
		engine.onVisibilityChanged(true);
		// Even with visibility set true again, a destroyed engine posts nothing.
		engine.onDestroy();
		assertFrames(0);
	}
}
