/*
 * Runs a wallpaper service under Robolectric in the system's place and saves what it draws as PNG
 * files. It finds the first service declaring the wallpaper interface, creates its engine, and
 * sends the surface and visibility callbacks. It then advances the main looper one millisecond at
 * a time and optionally taps the screen's centre. Screen shadows the internal surface holder, so
 * every lockCanvas draws into one static bitmap and every post bumps one static counter. resize
 * must swap that bitmap before the engine hears of the new size. The service tests in this package
 * reuse these helpers and both statics.
 */
package so.wktk.harapeko.livewall;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The start: plays the system's part. Settings: -Dwidth, -Dheight, -Dframes, -Dtaps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveWallPreview.Screen.class)
public class LiveWallPreview {

	/** Stand-in for the device's display: a bitmap, and a count of the frames posted to it. */
	@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
	public static class Screen {
		/**
		 * Null makes lockCanvas return null, as for a surface not yet ready to draw.
		 */
		static Bitmap bitmap;
		/**
		 * Only ever incremented, so callers compare it before and after a step rather than reading
		 * it outright.
		 */
		static int frames;

		@Implementation
		protected Canvas lockCanvas() {
			// A fresh Canvas over the same bitmap on each lock, so pixels from earlier frames stay
			// unless the engine paints over them.
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Implementation
		protected void unlockCanvasAndPost(Canvas canvas) {
			// Only the post is counted, because the drawing has already gone into the bitmap.
			frames++;
		}
	}

	static PackageManager pm() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	static WallpaperInfo find() throws Exception {
		// Takes the first matching service; get(0) throws if the app declares none.
		return new WallpaperInfo(RuntimeEnvironment.getApplication(), pm().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
	}

	static WallpaperService.Engine start(WallpaperInfo info, int width, int height) throws Exception {
		WallpaperService service = Robolectric.setupService(
				Class.forName(info.getServiceName()).asSubclass(WallpaperService.class));
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// Calls follow the order create, surface created, size, visible, so a bitmap exists before
		// the engine is shown.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		resize(engine, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	static void resize(WallpaperService.Engine engine, int width, int height) {
		// The bitmap is replaced first so anything drawn during onSurfaceChanged already has the
		// new size.
		Screen.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
	}

	static void run(int frames) {
		// Each pass moves the looper clock by 1 ms and runs what falls due; the tests count one
		// pass as one frame, e.g. run(10) adds 10 posts while visible.
		for (int i = 0; i < frames; i++) ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
	}

	/** Taps the screen's centre when the engine takes touches, as the window manager does. */
	static boolean tap(WallpaperService.Engine engine) {
		// The flag is read by reflection from the engine's private field; while FLAG_NOT_TOUCHABLE
		// is set, no event is sent.
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) return false;
		// The centre of the current bitmap, e.g. (240, 400) for 480 by 800.
		float x = Screen.bitmap.getWidth() / 2f, y = Screen.bitmap.getHeight() / 2f;
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		return true;
	}

	@Test
	public void preview() throws Exception {
		WallpaperInfo info = find();
		System.out.println(info.loadLabel(pm()) + ": " + info.loadDescription(pm()));
		int frames = Integer.getInteger("frames", 100);
		WallpaperService.Engine engine = start(info, Integer.getInteger("width", 480), Integer.getInteger("height", 800));
		// Runs taps + 1 rounds: round 0 has no tap, each later round taps first; with taps = 2 it
		// writes preview-0, preview-1 and preview-2.png.
		for (int n = 0; n <= Integer.getInteger("taps", 0); n++) {
			if (n > 0 && !tap(engine)) System.out.println("The wallpaper takes no touches.");
			run(frames);
			// The path is relative, so the target directory must exist in the working directory.
			try (FileOutputStream out = new FileOutputStream("target/preview-" + n + ".png")) {
				Screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// Teardown undoes start in reverse order.
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		System.out.println("Frames received: " + Screen.frames);
	}
}
