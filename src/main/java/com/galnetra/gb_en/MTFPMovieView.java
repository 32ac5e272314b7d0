package com.galnetra.gb_en;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.view.TextureView;
import android.view.View;

/**
 * MTFPMovieView provides movie play with subtitle.
 */
public class MTFPMovieView extends TextureView {
	private class SubtitleEntry {
		public String text;
		public int alignment;
		public int color;
		public String fontFamily;
		public float textSize;
		public int x;
		public int y;
		public boolean shadow;
	}

	private SubtitleEntry[] subtitles;
	private int subtitleCount;
	private MTFPMoviePlayer player;
	private int offsetX;
	private int offsetY;
	private int orientation;

	/**
	 * Constructor.
	 * @param context  context.
	 * @param player MTFPMoviePlayer object.
	 * @param max maximum number of subtitle.
	 */
	public MTFPMovieView(Context context, MTFPMoviePlayer player, int max) {
		super(context);
		setSurfaceTextureListener(
				new TextureView.SurfaceTextureListener() {
					@Override
					public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
						DebugLog.logDebug("MTFPMovieView", "MovieView texture available.");

						// The view stays hidden and transparent until it is drawn.
						// setOpaque(false) is needed so the cleared pixels show what is behind it.
						MTFPMovieView.this.setVisibility(View.INVISIBLE);
						MTFPMovieView.this.setOpaque(false);
						Canvas canvas = MTFPMovieView.this.lockCanvas();
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						MTFPMovieView.this.unlockCanvasAndPost(canvas);
						// notify event
						MTFPEvent event = new MTFPEvent("MTFPMovieViewTextureAvailable", 1);
						event.setParameter(0, null);
						MTFPJNI.notifyEvent(event);
					}

					@Override
					public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
						// Returning true lets TextureView release the SurfaceTexture itself.
						return true;
					}

					@Override
					public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
					}

					@Override
					public void onSurfaceTextureUpdated(SurfaceTexture texture) {
					}
				}
		);

		this.player = player;
		this.subtitles = new SubtitleEntry[max];
		for (int index = 0; index < max; ++index) {
			this.subtitles[index] = new SubtitleEntry();
		}
		// Valid indexes run from 0 to max - 1.
		this.subtitleCount = max;
		this.orientation = 0;
		this.offsetX = this.offsetY = 0;
	}

	/**
	 * Set movie orientation.
	 * @param orientation 1 rotates by 90 degrees, 2 by 180 degrees, 3 by 270 degrees; any other value does not rotate.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Set subtitle information.
	 * @param index index of subtitle.
	 * @param text text content.
	 * @param x position x.
	 * @param y position y.
	 * @param fontFamily font family name.
	 * @param textSize font size.
	 * @param r red color.
	 * @param g green color.
	 * @param b blue color.
	 * @param shadow TRUE if turning drop shadow on.
	 * @param alignment alignment.
	 */
	public void setSubtitle(int index, String text, int x, int y, String fontFamily, int textSize, int r, int g, int b, boolean shadow, int alignment) {
		if (index < this.subtitleCount) {
			this.subtitles[index].text = text;
			this.subtitles[index].x = x;
			this.subtitles[index].y = y;
			this.subtitles[index].fontFamily = fontFamily;
			this.subtitles[index].textSize = textSize;
			// Alpha is always 255; r, g and b are 0 to 255.
			this.subtitles[index].color = Color.argb(255, r, g, b);
			this.subtitles[index].shadow = shadow;
			this.subtitles[index].alignment = alignment;
		} else {
			DebugLog.logDebug("MTFPMovieView", "Invalid subtitle's index.");
		}
	}

	/**
	 * Set subtitle center.
	 * @param x position x.
	 * @param y position y.
	 */
	public void setSubtitleCenter(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * Draw subtitles on texture.
	 */
	public void update() {
		float w = getWidth();
		float h = getHeight();
		float mw = player.getVideoWidth();
		float mh = player.getVideoHeight();
		float rotate;
		float sw;
		float sh;
		switch (orientation) {
			default:
				sw = w / mw;
				sh = h / mh;
				rotate = 0;
				break;
			case 2:
				sw = w / mw;
				sh = h / mh;
				rotate = 180;
				break;
			case 1:
				sw = h / mw;
				sh = w / mh;
				rotate = 90;
				break;
			case 3:
				sw = h / mw;
				sh = w / mh;
				rotate = 270;
				break;
		}
		// The smaller factor fits the whole video frame in the view, so subtitles scale with the
		// fitted video. Example: view 1920x1080, video 1280x720, orientation 1 gives sw =
		// 1080/1280 = 0.84375 and sh = 1920/720 = 2.67, so r = 0.84375.
		float r = (sw < sh) ? sw : sh;

		// Call only after MTFPMovieViewTextureAvailable; the canvas is used without a null check.
		Canvas canvas = lockCanvas();
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Matrix matrix = new Matrix();
		// Subtitle coordinates start at the view center plus the offset. The translation comes
		// first, so the offset is rotated and scaled along with the text.
		matrix.setTranslate((w / 2.0f) + offsetX, (h / 2.0f) + offsetY);
		matrix.postRotate(rotate, w / 2.0f, h / 2.0f);
		matrix.postScale(r, r, w / 2.0f, h / 2.0f);
		canvas.setMatrix(matrix);
		Paint paint = new Paint();
		Rect bounds = new Rect();
		for (SubtitleEntry entry : subtitles) {
			if (null != entry.text) {
				// Null and empty texts are skipped.
				if (entry.text.length() <= 0) continue;
				paint.setTypeface(Typeface.create(entry.fontFamily, Typeface.NORMAL));
				paint.setTextSize(entry.textSize);
				paint.getTextBounds(entry.text, 0, entry.text.length(), bounds);
				// Alignments 0, 3, 6 and unknown values keep x as the left start; 6, 7, 8 and
				// unknown values keep y as the baseline. The ascent is negative, so with ascent
				// -20, alignment 0 draws at y + 20 and alignment 3 at y + 10.
				float ax = entry.x;
				float ay = entry.y;
				// horizontal anchor: 1, 4, 7 center the text on x; 2, 5, 8 end it at x
				switch (entry.alignment) {
					case 1:
					case 4:
					case 7:
						ax -= bounds.centerX();
						break;

					case 2:
					case 5:
					case 8:
						ax -= bounds.width();
						break;
				}
				// vertical anchor: 0, 1, 2 hang the text below y; 3, 4, 5 shift it by half the ascent
				switch (entry.alignment) {
					case 3:
					case 4:
					case 5:
						ay -= paint.ascent() / 2.0f;
						break;

					case 0:
					case 1:
					case 2:
						ay -= paint.ascent();
						break;
				}
				// The black shadow is drawn 1 pixel down and right before the text, so the colored
				// text lies on top.
				if (entry.shadow) {
					paint.setARGB(255, 0, 0, 0);
					canvas.drawText(entry.text, ax + 1.0f, ay + 1.0f, paint);
				}
				paint.setColor(entry.color);
				canvas.drawText(entry.text, ax, ay, paint);
			}
		}
		unlockCanvasAndPost(canvas);
	}
}
