/*
 * Drives native GL rendering on its own thread for a TextureView. When the surface texture becomes
 * available, a RenderThread starts with a Surface that wraps it; the thread sets up GL, reports
 * the size, then renders and swaps in a loop until asked to stop. When the texture is destroyed,
 * the UI callback requests the stop, joins the thread and clears it, so the next available texture
 * starts a new thread. The static destroying flag selects whether shutdown is reported as the app
 * being destroyed or only the surface being lost.
 */
package com.galnetra.gb_en;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

public class MTFPGLTextureView extends TextureView{

	private static class RenderThread extends Thread {
		private Activity activity;
		/**
		 * Marked volatile so the render loop sees a stop request made on the UI thread.
		 */
		private volatile boolean stopRequested;
		private SurfaceTexture texture;
		private Surface surface;
		private int width,height;
		RenderThread(Activity activity, SurfaceTexture texture,int w, int h){
			setName("MTFPGLThread");
			this.activity = activity;
			this.texture = texture;
			surface = new Surface(texture);
			stopRequested = false;
			width = w;
			height = h;
		}
		public void requestStop(){
			stopRequested = true;
		}
		@Override
		public void run() {
			MTFPJNI.notifyInitGL(activity,surface);
			MTFPJNI.notifyOnSurfaceChanged(width,height);
			boolean lastLost = false;
			while ( !stopRequested ){
				// Once the context is lost, this flag is never cleared inside the loop, so the
				// thread sleeps in 10 ms steps until it is stopped.
				if ( lastLost ){
					try {
						Thread.sleep(10);
					} catch(InterruptedException e) {
						DebugLog.logError("MTFPGLTextureView",e.getMessage());
					}
				}else{
					// レンダリング
					MTFPJNI.renderFrame();
					if ( !MTFPJNI.notifySwapBuffers() ){
						// If a swap fails and notifyContextLost does not report a context loss,
						// the thread ends with an exception and skips the shutdown calls below.
						if (!MTFPJNI.notifyContextLost())
							throw new RuntimeException("eglSwapBuffers failed");
						MTFPJNI.notifyOnGLContextLost();
						lastLost = true;
					}
				}
			}

			// Clearing destroying here means it applies to one shutdown only.
			if ( destroying ){
				MTFPJNI.notifyOnDestroy();
				destroying = false;
			}else{
				MTFPJNI.notifyOnSurfaceDestroyed();
			}
			// GL is finalised only if the context was not lost.
			if ( !lastLost ){
				MTFPJNI.notifyFinalGL();
			}
			// Each render thread makes its own Surface, so it releases it when done.
			surface.release();
		}
	}

	private Activity activity;
	private RenderThread renderThread;
	public static boolean destroying;

	MTFPGLTextureView(Context context,Activity activity) {
		super(context);
		this.activity = activity;
		this.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture texture,int width, int height) {
				// The null check keeps at most one render thread alive.
				if (renderThread == null) {
					DebugLog.logDebug("MTFPGLTextureView","Display SurfaceTexture Size:" + width +", "+ height);
					
					renderThread = new RenderThread(MTFPGLTextureView.this.activity, texture,width,height);
					renderThread.start();
				}
			}
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width, int height) {
			}
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				renderThread.requestStop();
				if ( !destroying )
					MTFPJNI.notifyOnSurfaceDestroyStart();
				try {
					// The join makes sure rendering has stopped before this method returns true,
					// which lets the TextureView release the texture.
					renderThread.join();
				} catch (InterruptedException e) {
					DebugLog.logError("MTFPGLTextureView",e.getMessage());
				}
				renderThread = null;
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
	}

}
