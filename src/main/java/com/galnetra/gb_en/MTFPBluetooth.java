/*
 * Manages Bluetooth RFCOMM sessions with up to four peers on Android and reports changes to native
 * code as MTFPEvent objects through MTFPJNI.notifyEvent. A broadcast receiver fills lists of
 * paired and discovered devices, which getDeviceInfo packs into a caller's buffer. connect() and
 * the listening thread each claim a slot in the peers array and hand its socket to a per-peer
 * P2pThread. That thread appends incoming bytes to the slot's buffer until JAVA_Recieve drains it.
 * setLocalSessionId should run before listen or connect, since both use its UUID;
 * ensureBluetoothDiscoverable sets the peer limit the listener checks, and CleanUp must come last.
 */
package com.galnetra.gb_en;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

class MTFPBluetooth 
{
	/**
	 * State values; the shown code stores only STATE_NONE and STATE_CONNECTED in p2pState.
	 */
	public static final int STATE_NONE = 0;			// 接続なし
	public static final int STATE_LISTEN = 1;		// 接続待ち
	public static final int STATE_CONNECTING = 2;	// 接続中
	public static final int STATE_CONNECTED = 3;	// 接続済み
	/**
	 * When false, logMessage drops every message; calls made straight to DebugLog still log.
	 */
	private boolean logEnabled = true;
	
	Activity 				activity = null;
	private BluetoothAdapter adapter = null;			// 通信用オブジェクト
	/**
	 * Paired devices, refilled from the adapter at the start of each discovery and packed before
	 * foundDevices by getDeviceInfo.
	 */
	private ArrayList<BluetoothDevice> bondedDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Devices reported during discovery that are in neither list yet.
	 */
	private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Set by discoverBluetoothDevice and cleared when discovery finishes; found and renamed
	 * devices are ignored while false.
	 */
	private boolean discovering;
	private ListenThread listenThread = null;		// 接続待ちスレッド
	private ConnectThread connectThread = null;		// 接続を開始するスレッド
	/**
	 * One connection state for the whole object rather than per peer; it is set to connected
	 * whenever any session thread starts.
	 */
	private int p2pState;

	/**
	 * Guards each peer's receive buffer and the clearing of sessionThread; this is a different
	 * monitor from the one the synchronized methods use.
	 */
	private final Object lock = new Object();         //!< セマフォ操作用のオブジェクト
	

	/**
	 * While true, the listener closes each socket it accepts; creating a ListenThread resets it to
	 * false.
	 */
	private boolean sessionLocked;						// セッションロック
	/**
	 * Checked by every P2pThread on each loop pass; while false, no data is read from the sockets.
	 */
	private boolean signalEnabled;
	/**
	 * Peer limit set by ensureBluetoothDiscoverable and checked by the listener; it stays 0 until
	 * then, so the listener refuses every socket it accepts.
	 */
	private int maxPeers;
	private volatile boolean streamReady;
	
	/**
	 * Static, so every instance shares it; listen and connect pass it to the adapter.
	 */
	private static UUID sessionUuid;		
	
	/**
	 * One connection slot, claimed by allocatePeer and freed by clearConnectWork, which leaves
	 * sessionThread and receiveBuffer as they are.
	 */
	private class PeerState
	{
		int peerNum = 0;
		boolean inUse = false;
		boolean connecting = false;
		BluetoothDevice device = null;
		BluetoothSocket socket = null;
		P2pThread sessionThread;
		/**
		 * Received bytes accumulate here until JAVA_Recieve copies and empties it.
		 */
		ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
	}
	
	/**
	 * Fixed at four slots; the index is the peer number exchanged with native code.
	 */
	private PeerState peers[];
	
	/**
	 * Registers the receiver at once, so CleanUp must run later to unregister it. The adapter is
	 * null on hardware without Bluetooth, which init reports.
	 */
	public MTFPBluetooth(Activity act) 
	{
		logMessage(1,"MTFPBluetooth");
		activity = act;
		discovering = false;
		sessionLocked = false;
		signalEnabled = true;
		adapter = BluetoothAdapter.getDefaultAdapter();			// 既定のデバイスを取得
		
		IntentFilter filter = new IntentFilter();					// ブロードキャストのアクションを指定
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		activity.registerReceiver(stateReceiver, filter);		// ブロードキャストにレシーバーを登録
		
		peers = new PeerState[4];
		
		for( int i = 0; i < 4; ++i )
		{
			peers[i] = new PeerState();
			peers[i].peerNum = i;
		}
	}
	
	private boolean containsDevice(BluetoothDevice device, ArrayList<BluetoothDevice> devices ) 
	{
		boolean matches = false;

		for( int i = 0; i < devices.size(); ++i )
		{
			BluetoothDevice current = devices.get(i);

			if( device.equals(current) )
			{
				matches = true;
				break;
			}
		}
		return matches;
	}

	/**
	 * Priority 0 is error, 1 debug, 2 warn and 3 info; any other value is dropped.
	 */
	private void logMessage(int priority, String message)
	{
		if( !logEnabled )
			return;
		
		switch( priority )
		{							   
		case 0: DebugLog.logError("MTFPBluetooth", message); break;
		case 1: DebugLog.logDebug("MTFPBluetooth", message); break;
		case 2: DebugLog.logWarn("MTFPBluetooth", message); break;
		case 3: DebugLog.logInfo("MTFPBluetooth", message);break;
			
		}
	}

	// 受信データを保存する
	private void storeReceivedData(int peerNum, byte [] buffer, int count) 
	{
		// Appending and posting under the same lock as JAVA_Recieve means the announced bytes are
		// already in the buffer when native code drains it. If several reads arrive before a
		// drain, JAVA_Recieve returns their combined size.
		synchronized (this.lock) 
		{
			//全てのリードデータをストリームに追加する、必要な場合に返す
			peers[peerNum].receiveBuffer.write( buffer, 0, count);
			// Event kind 3 carries code 7, the peer number and this read's byte count; a 20-byte
			// read on peer 1 gives 7, 1, 20.
			MTFPEvent event = new MTFPEvent("MTFPBluetoothEvent", 3);
			event.setParameter(0, event.new IntegerParameter(7));
			event.setParameter(1, event.new IntegerParameter(peerNum));
			event.setParameter(2, event.new IntegerParameter(count));
			MTFPJNI.notifyEvent(event);
		}
	}	

	
	/**
	 * Claims the lowest free slot and records its device. With slots 0 and 2 in use it returns 1;
	 * with all four in use it returns -1 and changes nothing.
	 */
	private synchronized int allocatePeer(BluetoothDevice device)
	{
		int found;
		for(found = 0; found < 4; ++found)
		{
			if( !peers[found].inUse )
			{
				peers[found].inUse = true;
				peers[found].device = device;
				break;
			}
		}
		
		if( found >= 4 )
			return -1;
		
		return found;
	}
	
	/**
	 * Counts claimed slots, whether connect or the listener claimed them.
	 */
	private synchronized int countUsedPeers()
	{
		int count = 0;
		for( int i = 0; i < 4; ++i)
		{
			if( peers[i].inUse )
				++count;
		}
		
		return count;
	}
	
	private synchronized BluetoothSocket getPeerSocket(int peerNum)
	{
		return peers[peerNum].socket;
	}

	private synchronized void setPeerSocket(int peerNum, BluetoothSocket socket)
	{
		peers[peerNum].socket = socket;
	}
	
	/* 機種登録されているBluetoothDevice(Set<BluetoothDevice>)をbondedDevicesに追加する。
	 * (機種登録されるのはペアリング完了時) */
	private void addBondedDevices()
	{
		// Appends without clearing, so the caller clears bondedDevices first, as
		// discoverBluetoothDevice does.
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

		if( pairedDevices.size() > 0 )
		{
			for( BluetoothDevice device: pairedDevices)
				bondedDevices.add(device);
		}
	}
	
	// 接続待ちスレッド
	private class ListenThread extends Thread 
	{
		private BluetoothServerSocket serverSocket = null;
		/**
		 * Volatile so that run() sees the flag set by shutdown() from another thread.
		 */
		private volatile boolean shutdown = false;
		int peerNum = 0;

		public ListenThread(BluetoothServerSocket socket) 
		{
			serverSocket = socket;
			// Starting a listener unlocks sessions.
			sessionLocked = false;
		}

		/**
		 * Closing the server socket makes the blocked accept() throw, so run() wakes, sees the
		 * flag and exits; the flag is set first so that check succeeds.
		 */
		public synchronized void shutdown()
		{
			shutdown = true;
			logMessage(1,"Listen thread shutdown");
			
			if( serverSocket == null )
				return;
			
			try {
				serverSocket.close();
			} catch( IOException e ) {}
		}

		public void run()
		{
			BluetoothSocket socket = null;
			logMessage(1,"ListenThread run()");
			int peerNum = -1;
			
			while( true )
			{
				try {
					// Blocks until a peer connects or the server socket is closed.
					socket = serverSocket.accept();
				} catch( IOException e )
				{
					logMessage(1,"accept error");
					peerNum = -1;
					// Nothing was accepted, so the socket of an earlier accept is not handled again.
					socket = null;
				}

				// A socket accepted in the same moment as a shutdown is closed rather than used.
				if( shutdown )
				{
					if( socket != null )
					{
						try {
							socket.close();
						} catch( IOException e ) {}
					}
					logMessage(1,"Listen thread end");
					// Clearing the field lets listen() start a new listener.
					listenThread = null;
					return;
				}
								
				if( socket != null )
				{
					logMessage(1,"Accept Complete : " + socket.getRemoteDevice());
					peerNum = allocatePeer( socket.getRemoteDevice() );
					
					// The count includes the slot just claimed.
					int peerCount = countUsedPeers();
										
					// Example: with maxPeers 2 and no other slots in use, the first accept makes
					// the count 1 and is kept. A second makes it 2 and is refused, because the new
					// device counts toward the limit.
					if( sessionLocked || maxPeers <= peerCount || peerNum < 0 )
					{
						// Locks on the ListenThread object, not on the outer object.
						synchronized( this )
						{
							logMessage(1,"accept fail : " + peerNum);
							
							for( int i = 0; i < 4; ++i)
							{
								logMessage(1,"peer[" + i + "]");
								logMessage(1,"peer[" + i + "].mNum " + peers[i].peerNum);
								logMessage(1,"peer[" + i + "].mIsUse " + peers[i].inUse);
								logMessage(1,"peer[" + i + "].mIsConnecting " + peers[i].connecting);

								BluetoothDevice device = peers[i].device;
								if( device == null )
								{
									logMessage(1,"peer[" + i + "].mDevice none");
								} else {
									logMessage(1,"peer[" + i + "].mDevice " + device.getAddress());
								}
							}
							
							try { socket.close(); } 
							catch( IOException e2 ) {}
						}
						// Frees the slot claimed above so that a refused device does not hold it.
						if( peerNum >= 0 )
							clearConnectWork(peerNum);
						// A refused connection posts no peer event.
						continue;
					}
					// The session thread reads its socket from the slot, so the socket must be
					// stored before execute_P2PThread.
					setPeerSocket(peerNum, socket);
					logMessage(1,"new peer work : " + peerNum);

					for( int i = 0; i < 4; ++i)
					{
						logMessage(1,"peer[" + i + "]");
						logMessage(1,"peer[" + i + "].mNum " + peers[i].peerNum);
						logMessage(1,"peer[" + i + "].mIsUse " + peers[i].inUse);
						logMessage(1,"peer[" + i + "].mIsConnecting " + peers[i].connecting);

						BluetoothDevice device = peers[i].device;
						if( device == null )
						{
							logMessage(1,"peer[" + i + "].mDevice none");
						} else {
							logMessage(1,"peer[" + i + "].mDevice " + device.getAddress());
						}
					}					
					
					execute_P2PThread(peerNum);
				}
				
				//Notify
				notifyPeerState(4, peerNum);				
			}
		}
	}
	
	// 接続を開始するスレッド
	private class ConnectThread extends Thread 
	{
		BluetoothSocket socket;
		int peerNum = 0;
		
		public ConnectThread(int num) 
		{
			// Discovery is cancelled on the calling thread, before the attempt starts.
			peerNum = num;
			
			// 探索をキャンセル
			adapter.cancelDiscovery();
		}
		
		public void run()
		{
			DebugLog.logError("MTFPBluetooth", "ConnectThread run()");
			
			// The socket was stored in the slot by connect().
			socket = getPeerSocket(peerNum);
			
			try {
				// Blocks until connected or failed; on success the same slot gets a session
				// thread.
				socket.connect();
				execute_P2PThread(peerNum);			
			} catch (IOException e) {
				DebugLog.logError("MTFPBluetooth", "ConnectThread Exception");
				DebugLog.logError("MTFPBluetooth", e.getMessage());
				
				try {
					socket.close();
				} catch (IOException e2) {
					DebugLog.logError("MTFPBluetooth", "ConnectThread close exception");
				}
				
				DebugLog.logError("MTFPBluetooth", "ConnectThread finalize");
				// Failure frees the slot, and the event below then reports -1.
				clearConnectWork(peerNum);
				peerNum = -1;
			}
			
			// Clearing this lets connect() start the next attempt.
			connectThread = null;
			
			//Notify
			notifyPeerState(5, peerNum);
		}
	}
	
	// 接続時のThread
	private class P2pThread extends Thread 
	{
		private final InputStream input;
		private final OutputStream output;
		private BluetoothSocket socket;
		private final int peerNum;
		
		public P2pThread(int num) 
		{
			peerNum = num;
			// Takes the slot's socket and its streams on the creating thread, before start().
			socket = getPeerSocket(peerNum);

			InputStream tempIn = null;
			OutputStream tempOut = null;
			
			try 
			{
				tempIn = socket.getInputStream();
				tempOut = socket.getOutputStream();
			} catch (IOException e) {
				DebugLog.logInfo("MTFPBluetooth", "temp sockets not created" + e.getMessage());
			}
			streamReady = false;
			input = tempIn;
			output = tempOut;
		}
		/**
		 * Called from another thread. Closing the socket makes the blocked read in run() throw,
		 * which ends the loop. The slot is freed here and again when run() catches that error.
		 */
		public void shutdown()
		{
			DebugLog.logInfo("MTFPBluetooth", "shutdown");
			try {
				if( socket != null )
				{
					socket.close();
					socket = null;
				}
			} catch( IOException e ) {}
			clearConnectWork(peerNum);
			peers[peerNum].sessionThread = null;
		}
		
		public void run()
		{
			// Reads at most 1024 bytes per pass; a larger message arrives over several passes and
			// is joined in the receive buffer.
			byte[] buffer = new byte[1024]; // 受信用のbuffer
			int bytes;

			while(true)
			{
				try {
					// While signals are off, the loop skips reading, so incoming bytes wait in the
					// socket.
					if( !signalEnabled )
					{
						continue;
					}
					
					bytes = input.read( buffer );
					
					// End of stream: the peer closed its side, which ends the session as a read
					// error does.
					if( bytes < 0 )
					{
						throw new IOException("end of stream");
					}
					// Only a zero-byte read reaches this point.
					if( bytes <= 0 )
					{
						continue;
					}
					// 受信してたら格納する
					storeReceivedData( peerNum, buffer, bytes);
				} catch(IOException e) 
				{								
					DebugLog.logInfo("MTFPBluetooth", "P2P exception");
					
					// p2pState is one value shared by all peers. Event 10 means the link dropped
					// with the adapter off, 6 means it dropped with the adapter on, and 8 means it
					// was not in the connected state. Only this peer's slot is freed.
					synchronized( lock )
					{
						if( p2pState == STATE_CONNECTED )
						{
							if( !adapter.isEnabled() )
							{
								p2pState = STATE_NONE;
								notifyPeerState(10, peerNum);
							} else {
								p2pState = STATE_NONE;
								notifyPeerState(6, peerNum);
							}
						} else {
							notifyPeerState(8, peerNum);
						}
						
						clearConnectWork(peerNum);
					}
					
					DebugLog.logInfo("MTFPBluetooth", "P2P end");
					
					break;
				}
			}
			// Runs after any read failure, including one caused by shutdown(), so close()
			// afterwards returns false for this peer.
			synchronized (lock) 
			{
				peers[peerNum].sessionThread = null;

				socket = null;
			}
		}

		// データ送信関係
		public void write(byte[] buffer)
		{
			try {				
				if( socket == null )
					return;
				
				output.write(buffer);
			} catch( IOException e )
			{
				DebugLog.logInfo("MTFPBluetooth", "Exception during write" + e.getMessage());
			}
		}
	}
			
	// ブロードキャストレシーバを使って、状態や Bluetooth の接続相手を監視する
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() 
	{	
		// ブロードキャストを受け取ったときの処理をonReceiveメソッドに書く
		@Override
		public synchronized void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			logMessage( 1, "BroadcastReceiver " + action );
            // Bluetoothの状態を取得
            if( BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) )
            {
        		Bundle extra = intent.getExtras();
        		int newState = extra.getInt(BluetoothAdapter.EXTRA_STATE);
        		int oldState = extra.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
        		
        		// State 11 is posted only when the adapter finishes turning off; other transitions
        		// post nothing.
        		switch( newState )
        		{
        		case BluetoothAdapter.STATE_ON:
        		{
        			break;
        		}
        		case BluetoothAdapter.STATE_OFF:
        		{
        			if( oldState == BluetoothAdapter.STATE_TURNING_OFF )	// すべて切れたのでリスナースレッドも終了
        		  		notifyState(11);
        			break;
        		}
        		case BluetoothAdapter.STATE_TURNING_ON:
        			break;
        				
        		case BluetoothAdapter.STATE_TURNING_OFF:
        		{
        			break;
        		}
        		}
            } else if( BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals( action ) )	// 探索の開始
            {
            	logMessage(1,  "BroadcastReceiver - ACTION_DISCOVERY_STARTED" );
            } else if( BluetoothDevice.ACTION_FOUND.equals( action ) ) 	// 機器が見つかったか (ACTION_DISCOVERY_STARTED メソッドが呼ばれているとき実行)
            {
            	// Devices are collected only between discoverBluetoothDevice and the end of
            	// discovery.
            	if( !discovering )
            		return;
            	
            	BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );	// 複数台を順々に見つける
            	logMessage( 1,  "BroadcastReceiver - ACTION_FOUND " + device.getName() + ":"  + device.getAddress() + "\n");

            	// A device already found or already paired is not added again, so each device
            	// appears once in getDeviceInfo.
            	if( containsDevice( device, foundDevices ) )
            		return;

            	if( containsDevice( device, bondedDevices ) )
            		return;
            	
            	foundDevices.add( device );
            } else if( BluetoothDevice.ACTION_NAME_CHANGED.equals( action ) )	// 機器の名前が変更された
            {
            	if( !discovering )
            		return;

            	BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
            	logMessage( 1,  "BroadcastReceiver - ACTION_NAME_CHANGED " + device.getName() + ":"  + device.getAddress() + "\n");

            	// A rename of a listed device changes no list, since getDevice reads the name when
            	// it packs.
            	if( containsDevice( device, foundDevices ) )
            		return;
            	
            	if( containsDevice( device, bondedDevices ) )
            		return;
            	
            	foundDevices.add( device );
            } else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) )	// 検索の終了
            {
            	logMessage( 1,  "BroadcastReceiver - ACTION_DISCOVERY_FINISHED " );
            	// State 3 is also posted when discovery starts.
            	discovering = false;
            	
                notifyState(3);
            } else if( "android.bleutooth.device.action.UUID".equals( action ) )	// UUID
            {
            	logMessage( 1,  "BroadcastReceiver - ACTION_UUID" );
            } else if( BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals( action ) )
            {
    		    	int scanMode = intent.getIntExtra( BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR );
    		    	switch( scanMode )
    		    	{
    		    	case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
    				logMessage( 1,  "BroadcastReceiver - SCAN_MODE_CONNECTABLE ");
    				break;

    		    	case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
    		    	logMessage( 1,  "BroadcastReceiver - SCAN_MODE_CONNECTABLE_DISCOVERABLE ");
    				break;

    		    	default:
    		    		break;
    		    	}

            }
		}
    };

   /**
    * Event kind 1 carries one state code.
    */
   private void notifyState(int state)
   {
        MTFPEvent event = new MTFPEvent("MTFPBluetoothEvent", 1);
        event.setParameter(0, event.new IntegerParameter(state));
        MTFPJNI.notifyEvent(event);		
   }
   
   /**
    * Event kind 2 carries a state code and a peer number, which is -1 when no slot applies.
    */
   private void notifyPeerState(int state, int peerNum)
   {
       MTFPEvent event = new MTFPEvent("MTFPBluetoothEvent", 2);
       event.setParameter(0, event.new IntegerParameter(state));
       event.setParameter(1, event.new IntegerParameter(peerNum));       
       MTFPJNI.notifyEvent(event);		       
   }
   
	/**
	 * Closes every session and waits for its thread to end, since the threads use peers. After
	 * peers is set to null, every method that indexes a slot throws NullPointerException, so
	 * this must be the last call.
	 */
	public void CleanUp()
	{
		listen_close();		
		for( int i = 0; i < 4; ++i )
		{
			// The thread is read before close(), because shutdown() clears sessionThread.
			P2pThread thread = peers[i].sessionThread;
			close(i);
			if( thread != null )
			{
				try {
					thread.join();
				} catch( InterruptedException e ) {}
			}
		}
		peers = null;
		activity.unregisterReceiver(stateReceiver);
	}

	/**
	 * Copies every byte received for the peer into the caller's ByteBuffer, empties the peer
	 * buffer and returns the count, or 0 if nothing arrived. The ByteBuffer needs that much free
	 * space; otherwise put throws BufferOverflowException before the reset and the data stays for
	 * the next call.
	 */
	public int JAVA_Recieve(int peerNum, Object receiveBuff)
	{
		synchronized (this.lock) 
		{
			ByteBuffer buff = (ByteBuffer)receiveBuff;
			buff.order(ByteOrder.nativeOrder());
			byte [] data = peers[peerNum].receiveBuffer.toByteArray();
			buff.put(data);
			int result = peers[peerNum].receiveBuffer.size();
			peers[peerNum].receiveBuffer.reset();
			return result;	
		}
	}

	/**
	 * Frees all four slots without stopping their threads or emptying their receive buffers.
	 */
	public synchronized void clearConnectWork()
	{
		for( int i = 0; i < 4; ++i )
		{
			peers[i].inUse = false;
			peers[i].connecting = false;
			peers[i].socket = null;
			peers[i].device = null;
		}
	}

	public synchronized void clearConnectWork(int peerNum)
	{		
		peers[peerNum].inUse = false;
		peers[peerNum].connecting = false;
		peers[peerNum].socket = null;
		peers[peerNum].device = null;
	}

	/**
	 * Returns false when the peer has no session thread; otherwise it asks the thread to stop and
	 * returns true without waiting for it.
	 */
	public boolean close(int peerNum)
	{
		DebugLog.logInfo("MTFPBluetooth", "P2P close");
		P2pThread thread;

		if( peers[peerNum].sessionThread == null )
		{
			return false;
		}

		synchronized( this.lock )
		{
			// Reread under the lock, because run() clears the field under that lock if the session
			// ends after the check above.
			thread = peers[peerNum].sessionThread;
		}

		if( thread == null )
		{
			return true;
		}

		thread.shutdown();

		return true;
	}

	/**
	 * Looks the address up in foundDevices, then in bondedDevices. Returns -1 if the address is
	 * unknown, another connect is running, all slots are taken or the socket cannot be made, and 1
	 * once the attempt starts. The outcome arrives later as peer event 5.
	 */
	public int connect(String address)
	{
		BluetoothDevice device = null;
		boolean found = false;

		DebugLog.logError("MTFPBluetooth", "connect()" + address );
		for( int i = 0; i < foundDevices.size(); ++i)
		{
			device = foundDevices.get(i);
			DebugLog.logError("MTFPBluetooth", "mSearchDevices Address" + foundDevices.size() + "/" + device.getAddress());
			if( device.getAddress().equals(address) )
			{
				found = true;
				break;
			}
		}
		// query connecting device
		if( !found )
		{
			for( int i = 0; i < bondedDevices.size(); ++i)
			{
				device = bondedDevices.get(i);
				DebugLog.logError("MTFPBluetooth", "mDevices Address" + bondedDevices.size() + "/" + device.getAddress());
				if( device.getAddress().equals(address))
				{
					found = true;
					break;
				}
			}
		}

		// device holds the last entry checked even when nothing matched, so found is what decides.
		if( device == null || !found )
		{
			return -1;
		}

		if( connectThread != null )
		{
			return -1;
		}

		int peerNum = allocatePeer(device);

		if( peerNum < 0 )
		{
			return -1;
		}

		BluetoothSocket socket = null;
		try
		{
			// The remote side must listen on the same UUID for the connection to succeed.
			socket = device.createInsecureRfcommSocketToServiceRecord(sessionUuid);
		} catch (IOException e)
		{
			clearConnectWork(peerNum);
			return -1;
		}
		setPeerSocket(peerNum, socket);

		connectThread = new ConnectThread( peerNum );
		connectThread.start();

		return 1;
	}

	/**
	 * Rebuilds both lists: paired devices at once, the others as broadcasts arrive.
	 */
	public void discoverBluetoothDevice()
	{
		logMessage(1, "discoverBluetoothDevice() " );
		discovering = true;
        bondedDevices.clear();
        foundDevices.clear();
        addBondedDevices();
        // Devices it finds come as ACTION_FOUND until ACTION_DISCOVERY_FINISHED.
        adapter.startDiscovery();
        
        notifyState(3);
 	}

	/**
	 * Records the peer limit for the listener and asks the user to make the device discoverable. A
	 * duration of 0 asks for no time limit; the answer arrives in the activity's onActivityResult
	 * under REQUEST_ENABLE_DISCOVERABLE.
	 */
	public void ensureBluetoothDiscoverable(int num_peers)
	{
		maxPeers = num_peers;
    	Intent discoverableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra( BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
		activity.startActivityForResult( discoverableIntent, MTFPJNI.REQUEST_ENABLE_DISCOVERABLE);
	}

	/**
	 * Starts a thread only when the slot has none, so a repeated call for a running peer does
	 * nothing.
	 */
	public void execute_P2PThread(int peerNum)
	{
		if( peers[peerNum].sessionThread == null )
		{
			peers[peerNum].sessionThread = new P2pThread(peerNum);
			peers[peerNum].sessionThread.start();
			// Set for any peer, so one session ending resets the state that all sessions share.
			p2pState = STATE_CONNECTED;
		}
	}
		
	public String getBluetoothLocalAddress()
	{
		if (adapter == null)
		{
			logMessage(1, "getBluetoothLocalAddress() null");
			return null;
		}

		logMessage(1, "getBluetoothLocalAddress() " + adapter.getAddress() );
		return adapter.getAddress();
	}

	/**
	 * Returns the slot's device address while the slot is claimed and null while it is free.
	 */
	public synchronized String getConnectAddress( int peerNum )
	{
		if( peers[peerNum].inUse )
			return peers[peerNum].device.getAddress();
		else
			return null;
	}

	/**
	 * Each device becomes: int address length, address bytes, int name length, name bytes. The
	 * name is cut to 48 characters and its length is its UTF-8 byte count. With no name, the
	 * address is written twice.
	 * Example: address "00:11:22:33:44:55" is 17 characters, so a nameless record is (4+17)*2 = 42
	 * bytes.
	 */
	public int getDevice( ByteBuffer buff, ArrayList<BluetoothDevice> devices )
	{

		for( int i = 0; i < devices.size(); ++i )
		{
			BluetoothDevice device = devices.get( i );
						
			// An exception for one device is dropped, and packing moves on to the next device.
			try
			{			
				String address = device.getAddress();
				String name = device.getName();

				buff.putInt(address.length());
				buff.put(address.getBytes("UTF-8"));
			
				if( name != null )
				{
					if( name.length() > 48 )
						name = name.substring( 0, 48 );
					// The length counts the bytes written, which differ from the characters
					// outside ASCII.
					byte[] nameBytes = name.getBytes("UTF-8");
					buff.putInt(nameBytes.length);

					buff.put(nameBytes);
				} else
				{
					buff.putInt(address.length());				
					buff.put(address.getBytes("UTF-8"));
				}
			} catch( Exception e ) {}
		}
		return 0;
	}

	/**
	 * Packs paired devices, then found devices, in native byte order; the buffer holds no record
	 * count, so the caller takes it from getDeviceNum.
	 */
	public synchronized int getDeviceInfo(Object devices)
	{
		ByteBuffer buff = (ByteBuffer)devices;
		buff.order(ByteOrder.nativeOrder());

		getDevice(buff, bondedDevices);
		getDevice(buff, foundDevices);
		
		return 0;
	}

	/**
	 * Sum of both list sizes, in the order getDeviceInfo writes the records.
	 */
	public int getDeviceNum()
	{
		int count = 0;

		if( bondedDevices != null )
			count += bondedDevices.size();
		if( foundDevices != null )
			count += foundDevices.size();

		return count;
	}

	/**
	 * Reports whether the device has a Bluetooth adapter; the adapter need not be on.
	 */
	public boolean init() 
	{
		if (adapter != null)
		{
			logMessage( 1, "BluetoothAdapter true");
			return true;
		} else {
			return false;
		}
	}
		
	/**
	 * Returns 1 when a new listener starts, and -1 when the server socket cannot be made or a
	 * listener is already running.
	 */
	public int listen()
	{
		BluetoothServerSocket serverSocket = null;
			
		try {
			serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord( "BluetoothMTFP" , sessionUuid );
		} catch (IOException e)
		{
			logMessage( 1,  "listenUsingInsecureRfcommWithServiceRecord fail" );
			return -1;
		}
		
		if( listenThread == null )
		{
			listenThread = new ListenThread( serverSocket );
			listenThread.start();
		} else
		{
			// The listener already running keeps its own server socket.
			try {
				serverSocket.close();
			} catch( IOException e ) {}
			return -1;
		}
		
		return 1;
	}
		
	/**
	 * Returns at once; the listener ends on its own thread after its accept call fails.
	 */
	public void listen_close()
	{
		ListenThread thread = listenThread;
		if( thread == null )
			return;
				
		thread.shutdown();
	}
	
	/**
	 * Stops listening and ends only peer 0's session.
	 */
	public void releaseSession()
	{
		listen_close();
		close(0);
	}
	
	/**
	 * Returns -1 when the peer has no session; otherwise 0 once write has run, even if the write
	 * failed.
	 */
	public int sendSessionData(int peerNum, byte [] sendData)
	{
		// 送信データ
		if( peers[peerNum].sessionThread == null )
		{
			return -1;
		}
		P2pThread thread;

		synchronized( this )
		{
			thread = peers[peerNum].sessionThread;
		}
		// The session may have ended since the first check.
		if( thread == null )
		{
			return -1;
		}
		thread.write(sendData);
		
		return 0;
	}

	public void setLocalSessionId( String sessionId )
	{
		// UUID.fromString throws IllegalArgumentException for text that is not a UUID.
		sessionUuid = UUID.fromString(sessionId);	
		logMessage( 1,  "UUID : " + sessionUuid.toString() );
	}

	public void setSessionLock( boolean lock )
	{
		sessionLocked = lock;
	}

	public synchronized void setSignal( boolean enabled )
	{
		signalEnabled = enabled;
	}
	
	/**
	 * Returns true when the adapter is on. Otherwise it asks the user to turn it on and returns
	 * false; the answer arrives through onActivityResult under REQUEST_ENABLE_BT.
	 */
	public boolean start() 
	{		
		if( !adapter.isEnabled() ) 
		{
			Intent enableintent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
			activity.startActivityForResult( enableintent, MTFPJNI.REQUEST_ENABLE_BT );
			return false;
		}	
		//ready
		return true;					
	}
}
