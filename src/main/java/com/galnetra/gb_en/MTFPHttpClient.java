/*
 * Runs one HTTP request at a time on a background thread and hands the response to native code in
 * batches, tagging every event with the handle given to the constructor. Native code starts a
 * request with sR. notifyStatus then reports headers ready (0), buffer full (1) and body done (2),
 * and notifyError reports failures. After the first two notices reading is paused in state 1:
 * native code reads the headers through gRH, gLU and the append-json getters, drains body bytes
 * with gRB, and calls sFC to resume. CU cancels the request and must run before sR can start
 * another thread.
 */
package com.galnetra.gb_en;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.net.ssl.HttpsURLConnection;

class MTFPHttpClient 
{
	// 通知するステータス
	private static final int HTTP_OK = 0;
	/**
	 * Status values sent by notifyStatus: 0 once the headers are read, 1 each time the buffer
	 * fills, and 2 at the end of the body.
	 */
	private static final int PAUSE_RECEIVE = 1;
	private static final int RECEIVE_COMPLETE = 2;

	// 通知するエラー
	private static final int NETWORK_SSLERROR = 1;
	/**
	 * Error values sent by notifyError: 1 when the TLS socket factory cannot be built or set, 2
	 * for other I/O failures, and 3 for a socket timeout.
	 */
	private static final int NETWORK_FAILED = 2;
	private static final int NETWORK_TIMEOUT = 3;

	// 受信バッファのサイズ
	private static final int MAXIMUM_BUFFER_SIZE = 5120;
	/**
	 * Body bytes are read at most 1024 at a time, and reading pauses once 5120 are buffered (the
	 * MAXIMUM_BUFFER_SIZE limit).
	 */
	private static final int READ_CHUNK_SIZE = 1024;
	
	private String requestHeader = null;
	private byte[] requestBody = null;
	private String proxyHost = null;
	private int requestMethod = 0;
	private int followRedirects = 0;
	private byte[] requestData = null;
	private int timeout = 0;
	private HttpRequestThread requestThread = null;
	/**
	 * 0 before any request, 1 while reading is paused, and 2 after sFC or CU releases the pause;
	 * it is volatile so the reading thread sees changes made on the caller's thread.
	 */
	private volatile int state = 0;
	private int responseCode;
	private int contentLength;
	private String location = null;
	private String appendJson = null;
//ByteArrayOutputStream:可変長のバイト配列に書き込むOutputStream.
	private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
	/**
	 * Guards the header fields written in run together with the pause that follows them; sFC and
	 * CU write state without taking it.
	 */
	Object lock = new Object();
	private long handle;
	//コンストラクタ
	public MTFPHttpClient(Context context, long handle)
	{
		// The handle goes out with every event so native code can tell which client an event
		// belongs to; the context is not kept.
		DebugLog.logError("MTFPHttpClient", "MTFHttpClient Construct");
		state = 0;
		this.handle = handle;
	}

	public void sC(String host)
	{
	}
	//requestHeaderメンバに代入
	public void setRequestHeader(String header)
	{
		// A header set here is replaced by the header string passed to sR, because each request
		// thread copies its host argument into requestHeader.
		requestHeader = header;
	}

	public void setRequestBody(String body)
	{
	}
	//読み込みの一時停止を解除
	public void sFC()
	{
		// Releases the pause set after the header notice or a full buffer; native code calls it
		// after gRH or gRB so the thread reads on.
		state = 2;
	}
	//プロキシとリダイレクトの設定
	public void sSF(String host, int redirect, int connectRetryMax)
	{
		// host has the form name or name:port, with port 8080 when none is given; a nonzero
		// redirect value lets the connection follow redirects.
		proxyHost = host;
		followRedirects = redirect;
	}
	//リクエストデータ設定
	public void sC(byte[] srcData, int first)
	{
		//arraycopy(ソース・オブジェクト参照, srcPos, 宛先オブジェクト参照(配列), 宛先開始位置, length);
		//src : ソース配列.
				//srcPos : ソース配列の開始インデックス.
				// dest : 宛先配列.
				//destPos : 宛先配列に開始インデックス
				// length : コピーされる長さ.
		byte[] destData = new byte[first];
		// Copies the first 'first' bytes of srcData; a count larger than the array throws
		// IndexOutOfBoundsException.
		System.arraycopy(srcData, 0, destData, 0, first);
	
		requestData = destData;
	}
	//タイムアウト設定
	public void setTimeout(int timeout)
	{
		// Milliseconds used for both the connect and read timeouts, but each sR call replaces it
		// with its own timeout argument.
		this.timeout = timeout;
	}
	//ボディ付きのリクエストを開始する
	public void sR( String url, int method, String host, byte[] body, int length, int timeout)
	{
		// Does nothing while an earlier thread is still referenced, and only CU clears
		// requestThread, so CU must run before each new request. The method code is 0 GET, 1 POST,
		// 2 PUT or 3 DELETE, and host carries the request header lines.
		if (requestThread == null)
		{
			//responseBufferをリセット
			responseBuffer.reset();
			requestThread = new HttpRequestThread(url, method, host, body, length, timeout);
			requestThread.start();
		
		}
	}

	//ボディなしのリクエストを開始する
	public void sR(String url, int method, String host, int timeout)
	{
		
		// Same as the overload above but with no body, so a POST or PUT sends no body bytes.
		if (requestThread == null)
		{
			//responseBufferをリセット
			responseBuffer.reset();
			requestThread = new HttpRequestThread(url, method, host, timeout);
			requestThread.start();
		}
	}
	
	//リクエストをキャンセル
	public void CU()
	{
		if (requestThread != null)
		{
			// The cancelled thread sends nothing more and leaves the buffer and state to the next
			// request, which may start at once with the same handle.
			requestThread.cancelled = true;
			requestThread.disconnect();
			// Releases a paused read, as sFC does.
			state = 2;
			requestThread = null;
		}
	}
	//バイナリデータをnativeで処理可能な形にするメソッド
	public int gRH(Object buffer)
	{
		// Writes the status code at byte offset 0 and the content length at offset 4 as
		// native-order ints, leaving the buffer position unchanged. Returns the char count of the
		// Location header, or 0 when the response had none.
		ByteBuffer byteBuffer = (ByteBuffer) buffer;
		//ネイティブのバイト順に変更
		byteBuffer.order(ByteOrder.nativeOrder());
		
		// Status code
		byteBuffer.putInt(0, responseCode);

		// Content length
		byteBuffer.putInt(4, contentLength);

		// Location
		if (location != null)
			return location.length();
		
		return 0;
	}
	//バイナリデータをnativeで処理可能な形にするメソッド
	public int gLU(Object buffer)
	{
		// Writes the Location header as UTF-8 at the buffer's current position. Without a Location
		// header the null value throws, and the catch turns that into -1.
		ByteBuffer byteBuffer = (ByteBuffer) buffer;
		//ネイティブのバイト順に変更
		byteBuffer.order(ByteOrder.nativeOrder());

		// Location
		try
		{
			//getBytes(文字セット指定):Stringの内容(文字データ)を指定した名前の文字セットで byte 型の配列に符号化します。
			//put()メソッドを使う事でByteBufferに入れる事が出来る。
			byteBuffer.put(location.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			DebugLog.logError("MTFPHttpClient", "getLocationUrl error");
			return -1;
		}
		
		return 0;
	}
	//バイナリデータをnativeで処理可能な形にするメソッド
	public int gRB(Object buffer)
	{
		// Writes the buffered byte count at offset 0 and the bytes from offset 4, then empties the
		// buffer for the next batch; for example, 5120 bytes need a 5124-byte buffer. If the
		// buffer is too small, put throws, the method returns -1 and the data stays buffered.
		ByteBuffer byteBuffer = (ByteBuffer) buffer;
		//ネイティブのバイト順に変更
		byteBuffer.order(ByteOrder.nativeOrder());

		try
		{
			byte[] b = responseBuffer.toByteArray();
			byteBuffer.putInt(0, responseBuffer.size());
			((Buffer) byteBuffer).position(4);
			byteBuffer.put(b);
			responseBuffer.reset();
		}
		catch (Exception e)
		{
			DebugLog.logInfo("MTFPHttpClient", "getRequestBody error");
			DebugLog.logInfo("MTFPHttpClient", e.getMessage());
			return -1;
		}
		
		return 0;
	}
	/**
	 * Value of the x-append-json response header, or null when the response lacked it;
	 * getAppendJsonSize gives its char count, or 0.
	 */
	public String getAppendJson(){
		if (appendJson != null)
			return appendJson;
		else 
			return null;
	}
	public int getAppendJsonSize() {
		if (appendJson != null)
			return appendJson.length();
		else 
			return 0;
	}
	//エラーを通知するメソッド
	private void notifyError(int status)
	{
		// Error events have three parameters with first value 3; status events have two parameters
		// with first value 0, 1 or 2, so native code can tell the two apart.
		MTFPEvent event = new MTFPEvent("EN_00", 3);
		event.setParameter(0, event.new IntegerParameter(3));
		event.setParameter(1, event.new LongParameter(handle));
		event.setParameter(2, event.new IntegerParameter(status));
		MTFPJNI.notifyEvent(event);
	}
	//ステータスを通知するメソッド
	private void notifyStatus(int status)
	{
		MTFPEvent event = new MTFPEvent("EN_00", 2);
		//パラメータを0に設定
		event.setParameter(0, event.new IntegerParameter(status));
		//パラメータを1に設定
		event.setParameter(1, event.new LongParameter(handle));
		//イベントを通知
		MTFPJNI.notifyEvent(event);
	}

	//readが停止されているかを返すメソッド
	private boolean isReadPaused()
	{
		// The read loop spins on this check without sleeping until sFC or CU changes state.
		if(state == 1){
			return true;
		}
		return false;
		
	}
	//readを停止
	private void pauseReading()
	{
		synchronized (lock)
		{
			state = 1;
		}
	}
	
	//実際にHTTPの処理を行うスレッド
	class HttpRequestThread extends Thread
	{
		//メンバ
		String url = null;
		/**
		 * The connection and stream objects are fields so disconnect can close whatever is open,
		 * whether it is called from CU on another thread or from the finally block in run.
		 */
		URL javaUrl = null;
		URLConnection urlConnection = null;
		HttpURLConnection httpConnection = null;
		HttpsURLConnection httpsConnection = null;
		InputStream inputStream = null;
		//OutputStream:リクエストのボディ部を書き込む
		OutputStream outputStream = null;
		//読み込み用バッファ
		byte[] readBuffer = new byte[1024];
		// Set by CU.
		volatile boolean cancelled = false;
		
		//コンストラクタ ボディ付きのリクエストの時
		public HttpRequestThread(String url, int method, String host, byte[] body, int length, int timeout)
		{
			//urlメンバに代入
			this.url = url;
			//requestHeaderメンバに代入
			requestHeader = host;
			//requestMethodメンバに代入
			requestMethod = method;
			//timeoutに設定
			MTFPHttpClient.this.timeout = timeout;
			//requestBodyのバイト配列を作成
			requestBody = new byte[length];
			// The body is copied, so the caller may reuse its array after sR returns. The response
			// fields are reset to 0 so the error handler in run can tell whether headers arrived.
			System.arraycopy(body, 0, requestBody, 0, length);
			responseCode = 0;
			contentLength = 0;
			DebugLog.logError("MTFPHttpClient", "-- url --");
			DebugLog.logError("MTFPHttpClient", url);
		}
		public HttpRequestThread(String url, int method, String host, int timeout)
		{
			this.url = url;
			requestHeader = host;
			requestMethod = method;
			MTFPHttpClient.this.timeout = timeout;
			//requestBodyをnullにする
			requestBody = null;

			MTFPHttpClient.this.responseCode = 0;
			MTFPHttpClient.this.contentLength = 0;
			DebugLog.logError("MTFPHttpClient", "-- url --");
			DebugLog.logError("MTFPHttpClient", url);
		}
		// ストリームを最後まで読み込むメソッド.
		private void readResponse(InputStream stream)
		{
			// Appends stream data to responseBuffer until end of stream (which sends status 2), an
			// error or a cancel. Each read asks for at most the space left below 5120 bytes,
			// capped at 1024; with 4600 bytes buffered the next read asks for 520, so the buffer
			// reaches 5120 exactly and pauses.
			int readSize = 0;
			int bufferSize = READ_CHUNK_SIZE;
			while (true)
			{
				if (cancelled)
					return;
				// Wait while reading is paused
				if (isReadPaused())
					continue;

				try
				{
					readSize = stream.read(readBuffer, 0, bufferSize);	
				}
				catch (IOException e)
				{
					DebugLog.logInfo("MTFPHttpClient", "[Http Exception]");
					DebugLog.logInfo("MTFPHttpClient", e.getMessage());
					if (!cancelled)
						notifyError(NETWORK_FAILED);				
					return;
				}
				if (cancelled)
					return;
				
				// A negative count means end of stream; any bytes still buffered below 5120 stay
				// there for gRB to collect after status 2.
				if (readSize < 0){
					notifyStatus(RECEIVE_COMPLETE);
					break;
				}
				responseBuffer.write(readBuffer, 0, readSize);
				

				// A full buffer pauses reading and sends status 1; the loop then waits until
				// native code calls sFC, normally after draining the bytes with gRB.
				if (responseBuffer.size() >= MAXIMUM_BUFFER_SIZE)
				{
					// We need to stop reading
					pauseReading();
					notifyStatus(PAUSE_RECEIVE);	
				}
				else 
				{
					// Update buffer size
					bufferSize = MAXIMUM_BUFFER_SIZE -  responseBuffer.size();
						
					// Read at most one chunk at a time
					if (bufferSize > READ_CHUNK_SIZE)
						bufferSize = READ_CHUNK_SIZE;
				}		
			}//while end		
		}

		/**
		 * Splits the header string on CRLF and sets each line as a request property, splitting at
		 * its first colon-space; lines without one are skipped. For example, 'Accept:
		 * text/plain\r\nX-A: 1' sets two headers.
		 */
		private void applyRequestHeaders() 
		{
			
			if (requestHeader != null) 
			{
				String[] token = requestHeader.split("\r\n");
				for (int i = 0; i < token.length; ++i) 
				{
					int index = -1;
					String key = null;
					String value = null;

					if (-1 < (index = token[i].indexOf(": ", 0)))
					{
						key = token[i].substring(0, index);
						value = token[i].substring(index + 2);
						httpConnection.setRequestProperty(key, value);
					}
				}
			}
		}
		 //クローズ
		public void closeQuietly(Closeable closeable) 
		{
		    try 
		    {
		        if (closeable != null) 
		        {
		            closeable.close();
		        }
		    } 
		    catch (IOException ignored) 
		    {
		    }
		}
		// 切断
		public void disconnect()
		{	
			// Both connection fields may refer to the same object, so it can be disconnected
			// twice. The streams are closed quietly and every reference is cleared, so a second
			// call does nothing.
			if (httpConnection != null) 
			{
				httpConnection.disconnect();
				httpConnection = null;
			}

			
			if (httpsConnection != null) 
			{
				httpsConnection.disconnect();
				httpsConnection = null;
			}
			closeQuietly(outputStream);
			outputStream = null;
			closeQuietly(inputStream);
			inputStream = null;
		}
		/**
		 * Opens the connection and sends the request. It then publishes the status, length,
		 * Location and x-append-json under the lock, pauses, sends status 0 and reads the body.
		 * The finally block always disconnects.
		 */
		@Override
		public void run() {
			try
			{	
				// URL オブジェクトを作成.
				javaUrl = new URL(url);
				// プロキシ設定があるか
				if (proxyHost != null)
				{
					// A proxy string 'proxy:3128' gives host proxy and port 3128; without a colon
					// the port stays 8080.
					String[] token = proxyHost.split(":");
					String host = token[0];
					int port = 8080;
					
					/*  プロキシを設定  */
					if (2 <= token.length)
					{
						port = Integer.parseInt(token[1]);
					}

					//(type,socketAddress)
					//type プロキシのタイプ
					//socketAddress プロキシのアドレス
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));

					// プロキシ設定を指定して、URL に接続するための URLConnection を返します。
					// proxy はコネクションを通過するのに使用される Proxy です。
					urlConnection = javaUrl.openConnection(proxy);
				}
				else
				{
					// URL に接続するための URLConnection を返します。
					urlConnection = javaUrl.openConnection();

				}

				//urlConnectionのタイムアウトを設定
				urlConnection.setReadTimeout(MTFPHttpClient.this.timeout);
				//urlConnectionを接続する時のタイムアウトを設定
				urlConnection.setConnectTimeout(MTFPHttpClient.this.timeout);
				httpConnection = (HttpURLConnection)urlConnection;
				
				//HTTPSか
				if(url.indexOf("http://") == -1){
					// SSL設定を行っている
					httpsConnection = (HttpsURLConnection) httpConnection;
					try	{
						TlsSocketFactory sf = new TlsSocketFactory();
						httpsConnection.setSSLSocketFactory(sf);
					}
					catch (Exception e){
						notifyError(NETWORK_SSLERROR);		
						disconnect();		
						return;
					}
				}
				// Redirect するかどうか
				if (MTFPHttpClient.this.followRedirects != 0){
					httpConnection.setInstanceFollowRedirects(true);
				}
				else{
					httpConnection.setInstanceFollowRedirects(false);
				}

				//ヘッダ情報の設定
				applyRequestHeaders();
				
				// リクエストメソッドの設定
				//GET
				if (MTFPHttpClient.this.requestMethod == 0)
				{
					// A method code outside 0 to 3 sets no method, so the connection keeps
					// HttpURLConnection's default of GET and connects implicitly when the response
					// code is read.
					httpConnection.setRequestMethod("GET");
					httpConnection.connect();
    			}

				//POST or PUT
    			else if ((MTFPHttpClient.this.requestMethod == 1) || (MTFPHttpClient.this.requestMethod == 2))
    			{
    				if (MTFPHttpClient.this.requestMethod == 1)
    				{
    					httpConnection.setRequestMethod("POST");
    					httpConnection.setDoOutput(true);				
    				}
    				else
    				{
    					httpConnection.setRequestMethod("PUT");
    					httpConnection.setDoOutput(true);
    				}

    				httpConnection.setUseCaches(false);
    				//POST PUT 共通処理
    				httpConnection.connect();
    				// connect() runs before the body is written, and the output stream is opened
    				// only when a body was supplied.
    				if (requestBody != null) 
    				{
						// writes the request
						outputStream = new BufferedOutputStream(httpConnection.getOutputStream());
						outputStream.write(requestBody);
						outputStream.flush();
						// close the stream
						closeQuietly(outputStream);
						outputStream = null;
    				}
    			}
    			//DELETE
				else if (MTFPHttpClient.this.requestMethod == 3)
				{
					httpConnection.setRequestMethod("DELETE");
					httpConnection.connect();

  				}

  				//接続したら、レスポンスを処理する。
				synchronized (lock)
				{
					// getResponseCode throws if no response arrives, leaving responseCode at 0,
					// which the IOException handler reads as a failure before headers.
					MTFPHttpClient.this.responseCode = httpConnection.getResponseCode();

					String len = httpConnection.getHeaderField("Content-Length");
					
					if (len == null || len.isEmpty())
					{
						MTFPHttpClient.this.contentLength = 0;
					}
					else
					{
						MTFPHttpClient.this.contentLength = Integer.parseInt(len);
					}

					MTFPHttpClient.this.location = httpConnection.getHeaderField("Location");
					MTFPHttpClient.this.appendJson = httpConnection.getHeaderField("x-append-json");
					// Pausing before status 0 keeps the body from entering the buffer until native
					// code has read the headers and called sFC.
					pauseReading();
				}
				notifyStatus(HTTP_OK);
				// For error statuses such as 404, getInputStream throws IOException, and the
				// handler below reads the body from the error stream instead.
				inputStream = httpConnection.getInputStream();
				if (inputStream != null)
				{
					readResponse(inputStream);
				}
				else
				{
					notifyError(NETWORK_FAILED);
				}
			}
			catch (SocketTimeoutException e)
			{
				// SocketTimeoutException is caught before IOException, so a timeout reports error
				// 3 rather than 2; a cancelled request reports nothing.
				if (!cancelled)
					notifyError(NETWORK_TIMEOUT);				
				return;
			}
			catch (IOException e)
			{
				if (cancelled)
					return;
				// A nonzero code means the headers arrived, so the error body goes through the
				// same paused, buffered reading as a normal body.
				if (MTFPHttpClient.this.responseCode != 0){
					InputStream errorStream = httpConnection.getErrorStream();
					inputStream = errorStream;
					if (errorStream != null){
						readResponse(errorStream);
					}
					else
					{
						DebugLog.logInfo("MTFPHttpClient", "[Http Exception]");
						DebugLog.logInfo("MTFPHttpClient", e.getMessage());
						notifyError(NETWORK_FAILED);
					}
				}
				else
				{
					DebugLog.logInfo("MTFPHttpClient", "[Http Exception]");
					DebugLog.logInfo("MTFPHttpClient", e.getMessage());
					notifyError(NETWORK_FAILED);
				}		
			}
			finally
			{
				disconnect();
			}	
		}
	}// Thread end
}
