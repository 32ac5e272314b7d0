package com.galnetra.gb_en;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

/**
 * Hosts the native engine: shows its GL surface and tells it every lifecycle step. The engine
 * reaches the Play services client, local notifications and SafetyNet through this activity.
 */
public class MTFPActivity extends Activity {
	private final String libraryName;
	private int clientsToUse;
	private GoogleApiClient apiClient;
	private SafetyNetVerifier safetyNetVerifier;

	public MTFPActivity(String libraryName) {
		this.libraryName = libraryName;
	}

	public void setClientsToUse(int clients) {
		clientsToUse = clients;
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "libGUNS.so" is loaded as "GUNS".
		System.loadLibrary(libraryName.substring(3, libraryName.length() - 3));
		setContentView(new MTFPGLTextureView(this, this));
		// The client flags as Google's game helper numbers them: 1 games, 2 plus, 8 saved games.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
		if ((clientsToUse & 1) != 0) {
			builder.addApi(Games.API);
		}
		if ((clientsToUse & 2) != 0) {
			builder.addApi(Plus.API);
		}
		if ((clientsToUse & 8) != 0) {
			builder.addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER);
		}
		apiClient = builder.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// MTFPPushService posts on this channel.
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("Channel_ID", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
		}
		MTFPJNI.notifyOnCreate(this, getIntent().getDataString(), getAssets(), getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		apiClient.connect();
		MTFPJNI.notifyOnStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MTFPJNI.notifyOnRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MTFPJNI.notifyOnResume();
	}

	@Override
	protected void onPause() {
		MTFPJNI.notifyOnPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		MTFPJNI.notifyOnStop();
		apiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The render thread tells the engine when it ends with the surface.
		MTFPGLTextureView.destroying = true;
		super.onDestroy();
	}

	/**
	 * Hands each answer of a screen started for a result (the saved-games picker, the achievements
	 * list, Bluetooth's requests) to the engine with its request code, result code and Intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MTFPEvent event = new MTFPEvent("ActivityOnActivityResult", 3);
		event.setParameter(0, event.new IntegerParameter(requestCode));
		event.setParameter(1, event.new IntegerParameter(resultCode));
		event.setParameter(2, event.new ObjectParameter(data));
		MTFPJNI.notifyEvent(event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		MTFPJNI.notifyOnRequestPermissionsResult(granted);
	}

	/**
	 * Posts the notification through MTFPPushService once its delay in milliseconds has passed.
	 */
	public void scheduleLocalNotification(MTFPNotificationData data) {
		int id = data.getNotificationId();
		Intent intent = new Intent(this, MTFPPushService.class);
		intent.putExtra("foregroundEnable", data.getForegroundEnable());
		intent.putExtra("tickerText", data.getTicker());
		intent.putExtra("contentText", data.getText());
		intent.putExtra("contentTitle", data.getTitle());
		intent.putExtra("soundFile", data.getSoundFile());
		intent.putExtra("soundDefault", data.getSoundDefault());
		intent.putExtra("timeout", data.getTimeout());
		intent.putExtra("notificationid", id);
		PendingIntent pending = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + data.getDelay(), pending);
	}

	/**
	 * Starts a SafetyNet attestation whose result reaches the engine through
	 * MTFPJNI.safetyNetRequestCallback. Returns 1 while an earlier request still runs.
	 */
	public int requestSafetyNet(String apiKey, int maxRetryCount, byte[] nonce) {
		if (safetyNetVerifier == null) {
			safetyNetVerifier = new SafetyNetVerifier(apiKey);
		}
		return safetyNetVerifier.sendRequest(this, new SafetyNetVerifier.ResultCallback2() {
			@Override
			public void onResult(int error, String attestationData) {
				MTFPJNI.safetyNetRequestCallback(error, attestationData);
			}
		}, maxRetryCount, System.currentTimeMillis(), nonce);
	}
}
