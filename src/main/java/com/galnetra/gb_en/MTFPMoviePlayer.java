/*
 * Plays a movie through one MediaPlayer and reports its callbacks to native code as named
 * MTFPEvent objects sent through MTFPJNI.notifyEvent. The usual order is a data source (asset or
 * file path), then prepare, then play, pause, seek and stop. Control calls log
 * IllegalStateException and IOException instead of throwing them. cleanUp releases the player and
 * sets the field to null, and no other method checks for null, so it must be the last call.
 */
package com.galnetra.gb_en;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

public class MTFPMoviePlayer {
	/**
	 * Created in the constructor and set to null only by cleanUp.
	 */
	private MediaPlayer mediaPlayer;


	public MTFPMoviePlayer() {
		mediaPlayer = new MediaPlayer();
		// Listeners are attached before any data source is set, so the first prepare callback
		// already reaches native code.
		registerListeners();
	}

	/**
	 *  Register handler.
	 */
	private void registerListeners() {
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				MTFPEvent event = new MTFPEvent( "MediaPlayerOnPrepared", 1 );
				// Callbacks with nothing to report still send one parameter slot, holding null.
				event.setParameter(0, null);
				MTFPJNI.notifyEvent( event );
			}
		});

		mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				MTFPEvent event = new MTFPEvent( "MediaPlayerOnCompletion", 1 );
				event.setParameter(0, null);
				MTFPJNI.notifyEvent( event );
			}
		});

		mediaPlayer.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				MTFPEvent event = new MTFPEvent( "MediaPlayerOnSeekCompleted", 1 );
				event.setParameter(0, null);
				MTFPJNI.notifyEvent( event );
			}
		});

		mediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				MTFPEvent event = new MTFPEvent( "MediaPlayerOnError", 2 );
				// The two MediaPlayer error codes go in parameter order: what, then extra.
				event.setParameter(0, event.new IntegerParameter( what ) );
				event.setParameter(1, event.new IntegerParameter( extra ) );
				MTFPJNI.notifyEvent( event );

				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});

		mediaPlayer.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				DebugLog.logDebug("MTFPMoviePlayer", "Video size changed("+width+","+height+")");
				MTFPEvent event = new MTFPEvent( "MTFPMoviePlayerVideoSizeChanged", 1 );
				// The event carries 0 and not the new size; the size is only logged here and can
				// be read through getVideoWidth and getVideoHeight.
				event.setParameter(0, event.new IntegerParameter( 0 ) );
				MTFPJNI.notifyEvent( event );
			}
		});

	}

	/**
	 *  Cleanup all.
	 */
	public void cleanUp() {
		// After the first cleanUp the field is null, so a second call does nothing.
		if (mediaPlayer != null) {
			// stop() catches the IllegalStateException of a player never prepared or in error, so
			// reset and release still run.
			stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	public int getVideoHeight() {
		return mediaPlayer.getVideoHeight();
	}

	public int getVideoWidth() {
		return mediaPlayer.getVideoWidth();
	}

	public void pause() {
		try {
			mediaPlayer.pause();
		} catch( IllegalStateException e ) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}

	public void play() {
		try {
			mediaPlayer.start();
		} catch( IllegalStateException e ) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}

	public void prepare() {
		try {
			mediaPlayer.prepare();
		} catch( IllegalStateException e ) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		} catch( IOException e ) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}

	public void seek(int msec) {
		try {
			// Completion is reported later through the MediaPlayerOnSeekCompleted event, not by
			// this call returning.
			mediaPlayer.seekTo(msec);
		} catch( IllegalStateException e ) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}

	public void setAssetPath(Context context, String filepath) {
		DebugLog.logDebug("MTFPMoviePlayer", filepath);

		AssetManager assetMgr = context.getResources().getAssets();
		// openFd needs the asset stored uncompressed in the package; otherwise it throws an
		// IOException, which is logged below.
		try (AssetFileDescriptor afd = assetMgr.openFd(filepath)) {
			mediaPlayer.setDataSource( afd.getFileDescriptor() , afd.getStartOffset() , afd.getLength() );
			// setDataSource keeps its own reference to the descriptor, so it is closed as soon
			// as the call returns or throws.
		} catch (IllegalArgumentException e) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		} catch (IllegalStateException e) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		} catch ( IOException e) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}

	public void setExternalStoragePath(String filepath) {
		DebugLog.logDebug("MTFPMoviePlayer", filepath);

		try {
			// The string is passed unchanged, so it may be a file path or a URI.
			mediaPlayer.setDataSource(filepath);
		} catch (IllegalArgumentException e) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		} catch (IllegalStateException e) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		} catch (IOException e) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}

	public void setSurface(SurfaceTexture surfaceTexture) {
		DebugLog.logDebug("MTFPMoviePlayer", "MoviePlayer surface attached.");

		// A new Surface wraps the texture on each call.
		Surface surface = new Surface(surfaceTexture);
		mediaPlayer.setSurface(surface);
	}

	public void setVolume(float volume) {
		// The same gain, 0.0 to 1.0, is set on both the left and right channels.
		mediaPlayer.setVolume(volume, volume);
	}

	public void stop() {
		try {
			mediaPlayer.stop();
		} catch( IllegalStateException e ) {
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}

}
