/*
 * Animated live wallpaper in which each engine draws a background bitmap and an arrow sprite that
 * moves across the surface, bounces off its edges and is rotated to face its direction of travel.
 * drawFrame paints one frame, advances the position and reposts itself through the handler while
 * visible, forming the animation loop. The visibility, surface and offset callbacks start frames
 * or cancel the pending one. Taps cycle the arrow among seven drawables.
 */
package so.wktk.harapeko.livewall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class LiveWallService extends WallpaperService {
	
	/**
	 * Shared by every engine this service creates; removeCallbacks targets only the given
	 * runnable, so each engine cancels only its own loop.
	 */
	private final Handler mHandler = new Handler();
	
	@Override
	public Engine onCreateEngine() {
		return new LiveEngine();
	}
	
	
	public class LiveEngine extends Engine {
		
		private boolean visible;
		
		//サイズ設定用
		private int width, height;
		
		//最初の位置
		private int x = 100, y = 240;
		
		//スプライトの移動速さ
		private int vx = 3, vy = 2;
		
		//タップで切り替える矢印イメージの番号
		private int count = 0;
		
		//向きを変えるのための角度
		private float degree = (float)(Math.atan2(vy, vx) * 180f / Math.PI);
		
		/**
		 * Posted to the handler so each frame runs later on the handler's thread rather than
		 * recursing inside drawFrame.
		 */
		private final Runnable drawRunnable = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};
		
		//向け矢印のイメージを読み込む
		private Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
		//背景のイメージを読み込む
		private Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(drawRunnable);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Stored before drawing because drawFrame reads this flag to decide whether to
			// schedule the next frame.
			this.visible = visible;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(drawRunnable);
			}
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			super.onSurfaceCreated(surfaceHolder);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
			drawFrame();
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing the flag stops drawFrame from reposting once the surface is gone.
			visible = false;
			mHandler.removeCallbacks(drawRunnable);
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			drawFrame();
		}
		
		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					//背景の表示
					c.drawBitmap(bg, 0, 0, null);
					
					// Saving and restoring limits the rotation to the arrow, leaving later draws
					// unrotated.
					c.save();
					//画面上で向けるための角度変更
					c.rotate(degree, x + vx + image.getWidth() / 2, y + vy + image.getHeight() / 2);
					//向け矢印の表示
					c.drawBitmap(image, x, y, null);
					
					c.restore();
				}
				
				//画面の外に出たら中央に戻す
				if (x < -image.getWidth() || width + image.getWidth() < x) {
					// A sprite more than one image size outside the surface, which can happen
					// after a resize, jumps back to the centre.
					x = width / 2;
				}
				
				if (y < -image.getHeight() || height + image.getHeight() < y) {
					y = height / 2;
				}
				
				// Reflects off the left edge, e.g. vx = -3 and x = -1 give vx = 3 and x = 3, then
				// 6 after the move below; degree is recomputed so the arrow faces the new heading.
				if (x < 0) { 
					vx = -vx;
					x = vx;
					degree = (float)(Math.atan2(vy, vx) * 180f / Math.PI);
				}
				// Clamps the sprite one pixel inside the right edge so it stays fully visible.
				if (width - image.getWidth() < x) { 
					vx = -vx;
					x = width - image.getWidth() - 1;
					degree = (float)(Math.atan2(vy, vx) * 180f / Math.PI);
				}
				
				if (y < 0) { 
					vy = -vy;
					y = vy;
					degree = (float)(Math.atan2(vy, vx) * 180f / Math.PI);
				}
				if (height - image.getHeight() < y) { 
					vy = -vy;
					y = height - image.getHeight() - 1;
					degree = (float)(Math.atan2(vy, vx) * 180f / Math.PI);
				}
				
				//向け矢印の移動
				x += vx;
				y += vy;
			} finally {
				// Unlocks only a canvas that was actually locked.
				if (c != null) holder.unlockCanvasAndPost(c);
			}
			// Callbacks also call drawFrame while a frame is already queued, so removing first
			// keeps at most one pending frame.
			mHandler.removeCallbacks(drawRunnable);
			if (visible) mHandler.postDelayed(drawRunnable, 1);
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// The first tap reloads the starting arrow, so the cycle visibly changes on
					// the second tap.
					if (count == 0) {
						image = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
						count++;
					} else if (count == 1) {
						image = BitmapFactory.decodeResource(getResources(), R.drawable.arrow1);
						count++;
					} else if (count == 2) {
						image = BitmapFactory.decodeResource(getResources(), R.drawable.arrow2);
						count++;
					} else if (count == 3) {
						image = BitmapFactory.decodeResource(getResources(), R.drawable.arrow3);
						count++;
					} else if (count == 4) {
						image = BitmapFactory.decodeResource(getResources(), R.drawable.arrow4);
						count++;
					} else if (count == 5) {
						image = BitmapFactory.decodeResource(getResources(), R.drawable.arrow5);
						count++;
					} else if (count == 6) {
						image = BitmapFactory.decodeResource(getResources(), R.drawable.arrow6);
						// After the seventh image the counter wraps, restarting the cycle.
						count = 0;
					}
					
					break;
				default:
					break;
			} 
		}  
	}
}
