/*
 * Bridges a socket.io client to native code: connect registers handlers that pass connect,
 * disconnect and incoming events to native methods and start a heartbeat that measures round-trip
 * time. A static LOCK serializes the connect, disconnect, error and receive handlers across all
 * instances. registerEvent needs a prior connect, since it adds its listener to the socket created
 * there.
 */
package com.galnetra.gb_en;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

class MTFPSocket {

	private static Object LOCK = new Object();
	
	private boolean mConnected;
	private Socket mSocket;
	private Timer mHeartbeatTimer;
	/**
	 * The timer thread and the socket's event thread both write these heartbeat fields, so they
	 * are volatile.
	 */
	private volatile boolean mHeartbeatPending;
	private volatile long mHeartbeatSentTime;
	private volatile long mRoundTripTime;
	
	public MTFPSocket() {
		
		mConnected = false;
		mSocket = null;
		mHeartbeatTimer = null;	
		mHeartbeatPending = false;
		mHeartbeatSentTime = 0;
		mRoundTripTime = 0;
	}
	
	public boolean connect(String serverUri) {		
		try {
			IO.Options options = new IO.Options();
			// Each call gets a new manager and automatic reconnection is off, so after a drop
			// nothing reconnects until connect is called again; websocket is tried before polling.
			options.forceNew = true;
			options.reconnection = false;
			options.transports = new String[] { "websocket", "polling" };
			
			Socket io = IO.socket(serverUri, options);
			mSocket = io;
			
			io.on("connect", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					synchronized (LOCK) {
						try {
							mConnected = true;
							onConnect(true);
							
							// A timer left from an earlier connection is cancelled first, so only
							// one heartbeat runs at a time.
							if (mHeartbeatTimer != null){
								mHeartbeatTimer.cancel();
							}							
							mHeartbeatTimer = new Timer();
							startHeartbeat(3000);
							
						} catch (Exception e) {
							DebugLog.logError("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
						}
					}
				}
				
			}).on("disconnect", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					synchronized (LOCK) {
						try {
							// disconnect() clears mConnected before this handler runs, so a
							// disconnect started from this side skips native onDisconnect.
							if (mConnected) {
								mConnected = false;
								onDisconnect(true);
							}							
							mSocket.close();
							
							mHeartbeatTimer.cancel();

						} catch (Exception e) {							
							DebugLog.logError("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
						}
					}
				}
				
			}).on("error", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					synchronized (LOCK) {
						if (mConnected) {
							mConnected = false;
							onDisconnect(true);
							mSocket.close();
							mHeartbeatTimer.cancel();
						}
					}
				}
				
			}).on("heartbeat", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					// Time from the last send to this echo: sent at 5000 ms and echoed at 5042 ms
					// gives 42 ms. Clearing the pending flag lets the next tick send again.
					mRoundTripTime = System.currentTimeMillis() - mHeartbeatSentTime;	
					mHeartbeatPending = false;
				}

			});

			// true means the attempt started; success or failure arrives later through the connect
			// or error handler.
			return io.connect() != null;
			
		} catch (Exception e) {			
			DebugLog.logError("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
			return false;
		}
	}
	

	public void disconnect() {	
		mConnected = false;
		if (mSocket != null) {
			mSocket.disconnect();
		}
	}

	public boolean emit(String eventName, byte[] data) {

		try {
			// While disconnected the data is dropped and false is returned.
			if (mConnected) {
				mSocket.emit(eventName, new Object[] { data });
				return true;
			}
		} catch (Exception e) {
			DebugLog.logError("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
		}

		return false;
	}

	public void registerEvent(String eventName, byte message) {	
		mSocket.on(eventName, new ReceiveListener(message));		
	}

	public boolean isConnecting() {
		return mConnected;
	}

	public long getRoundTripTime() {
		return mRoundTripTime;
	}

	private native void onReceive(int message, byte[] data, int size);
	private native void onConnect(boolean success);
	private native void onDisconnect(boolean normalDisconnect);

	private class ReceiveListener implements Emitter.Listener {		

		public ReceiveListener(byte message) {
			mMessageType = message;
		}		

		@Override
		public void call(Object... args) {
			
			try {
				synchronized (LOCK) {
					
					if (args[0] instanceof byte[]) {
						byte[] data = (byte[]) args[0];
						onReceive(mMessageType, data, data.length);
						
					} else if (args[0] instanceof String) {
						// 字符串形式的JSON数组，逐个转换为字节
						JSONArray array = new JSONArray((String)args[0]);
						int arraySize = array.length();
						byte[] data = new byte[arraySize];
						
						for (int i = 0; i < array.length(); i++) {
							data[i] = (byte) array.getInt(i);
						}

						onReceive(mMessageType, data, arraySize);
						
					} else {						
						DebugLog.logError("MTFPSocket", "[Socket] error: " + args[0]);
						
					}
				}

			} catch (Exception e) {				
				DebugLog.logError("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
			}
		}

		private byte mMessageType;
	}

	private void startHeartbeat(long milliseconds){
		mHeartbeatPending = false;
		
		// The first tick fires at once, then one every interval. A tick sends nothing while the
		// last heartbeat is unanswered, so an echo that never comes stops all sends and leaves
		// mRoundTripTime at its previous value.
		mHeartbeatTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				if (!mConnected){
					return;
				}					
				if (mHeartbeatPending){
					return;
				}

				mHeartbeatPending = true;
				mHeartbeatSentTime = System.currentTimeMillis();
				mSocket.emit("heartbeat", mHeartbeatSentTime);
			}
			
		}, 0, milliseconds);
	}
	
}
