/*
 * Exercises the movie player and the movie view under Robolectric, with Engine cleared before each
 * test. The first test drives the player through prepare, volume, play, pause, seek, stop and
 * cleanUp. It reads the shadow state of the player's private MediaPlayer and the events that reach
 * Engine. Another test swaps in a MediaPlayer whose stop throws, to show that cleanUp still
 * releases it. The subtitle test records drawText calls on a canvas subclass and compares each
 * position with one computed from a Paint set up the same way.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

    @Before
    public void clearEngine() {
        Engine.clear();
    }

    @Test
    public void fileMoviePlaysAndEveryCallbackReachesTheEngine() {
        // Registering media info for this path gives the shadow a 3000 ms duration and no
        // preparation delay, so prepare completes as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/opening.mp4"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MTFPMoviePlayer player = new MTFPMoviePlayer();
        // The private MediaPlayer is read by reflection so its shadow state can be checked and its
        // listeners invoked.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        ShadowMediaPlayer shadow = shadowOf(mediaPlayer);

        player.setExternalStoragePath("/sdcard/opening.mp4");
        player.prepare();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Engine.events("MediaPlayerOnPrepared").size());
        assertEquals(3000, player.getDuration());
        player.setVolume(0.5f);
        assertEquals(0.5f, shadow.getLeftVolume(), 0f);
        assertEquals(0.5f, shadow.getRightVolume(), 0f);

        player.play();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        player.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
        // Seeking while paused should move the position to 1000 ms. The seek-complete event
        // arrives only after the looper idles.
        player.seek(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Engine.events("MediaPlayerOnSeekCompleted").size());
        assertEquals(1000, player.getCurrentPosition());

        // The error event should carry both codes unchanged, as integer parameters 0 and 1.
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        MTFPEvent error = Engine.events("MediaPlayerOnError").get(0);
        assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, error.getIntegerParameter(0));
        assertEquals(-1004, error.getIntegerParameter(1));
        shadow.invokeCompletionListener();
        assertEquals(1, Engine.events("MediaPlayerOnCompletion").size());
        // The shadow offers no helper for size changes, so the listener is taken from
        // MediaPlayer's own field and called directly with 1280 by 720. The event's first
        // parameter is then expected to be 0.
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mediaPlayer, "mOnVideoSizeChangedListener")
                .onVideoSizeChanged(mediaPlayer, 1280, 720);
        assertEquals(0, Engine.events("MTFPMoviePlayerVideoSizeChanged").get(0).getIntegerParameter(0));

        player.stop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadow.getState());
        // cleanUp after stop should leave the MediaPlayer in END, the released state.
        player.cleanUp();
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }

    @Test
    public void playerThatNeverPlayedIsStillReleased() {
        MTFPMoviePlayer player = new MTFPMoviePlayer();
        // As on a device, stop() before prepare throws.
        MediaPlayer idle = new MediaPlayer() {
            @Override
            public void stop() {
                throw new IllegalStateException("stop called in state 1");
            }
        };
        // Replacing the private field makes cleanUp run into the throwing stop. Reaching END shows
        // that the release still happens after the exception.
        ReflectionHelpers.setField(player, "mediaPlayer", idle);
        player.cleanUp();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(idle).getState());
    }

    /** A canvas that keeps where each text was drawn. */
    private static final class TextCanvas extends Canvas {
        /**
         * Each entry holds x, y and the paint colour as floats; assertDrawn casts the colour back
         * to int.
         */
        final List<float[]> drawn = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            drawn.add(new float[] { x, y, paint.getColor() });
        }
    }

    @Test
    public void subtitlesAreAnchoredByTheirAlignment() {
        final TextCanvas canvas = new TextCanvas();
        // Overriding lockCanvas and unlockCanvasAndPost lets update draw onto the recording canvas
        // without a real surface. The view is built with room for 3 subtitles.
        MTFPMovieView view = new MTFPMovieView(RuntimeEnvironment.getApplication(), new MTFPMoviePlayer(), 3) {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }

            @Override
            public void unlockCanvasAndPost(Canvas c) {
            }
        };
        // The numbers 10 and 20 are the anchor point, and 30 is the text size. Each subtitle gets
        // a different colour and a different last argument (0, 4 or 8), which chooses the
        // anchoring.
        view.setSubtitle(0, "Left top", 10, 20, "sans-serif", 30, 255, 0, 0, false, 0);
        view.setSubtitle(1, "Centre", 10, 20, "sans-serif", 30, 0, 255, 0, true, 4);
        view.setSubtitle(2, "Right base", 10, 20, "sans-serif", 30, 0, 0, 255, false, 8);
        view.update();

        Paint paint = new Paint();
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(30);
        float ascent = paint.ascent();
        Rect centre = new Rect();
        paint.getTextBounds("Centre", 0, 6, centre);
        Rect right = new Rect();
        paint.getTextBounds("Right base", 0, 10, right);

        // Three subtitles give four draws. The second subtitle has its boolean set, so it is first
        // drawn in black one pixel right and one pixel down, then drawn again in its own colour.
        assertEquals(4, canvas.drawn.size());
        // With 0 the point is the top-left of the text, so the baseline is at y - ascent. Ascent
        // is negative, so the baseline lies below 20.
        assertDrawn(canvas.drawn.get(0), 10, 20 - ascent, 0xffff0000);
        assertDrawn(canvas.drawn.get(1), 10 - centre.centerX() + 1, 20 - ascent / 2 + 1, 0xff000000);
        // With 4 the text is centred on x using its bounds' centre, and its baseline sits half an
        // ascent below y.
        assertDrawn(canvas.drawn.get(2), 10 - centre.centerX(), 20 - ascent / 2, 0xff00ff00);
        // With 8 the text ends at x, and its baseline is exactly y.
        assertDrawn(canvas.drawn.get(3), 10 - right.width(), 20, 0xff0000ff);
    }

    /**
     * Positions are floats derived from font metrics, so they are compared within 0.01 pixels.
     */
    private static void assertDrawn(float[] drawn, float x, float y, int color) {
        assertEquals(x, drawn[0], 0.01f);
        assertEquals(y, drawn[1], 0.01f);
        assertEquals(color, (int) drawn[2]);
    }
}
