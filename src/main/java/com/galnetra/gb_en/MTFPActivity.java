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
import com.google.android.gms.games.Games;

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
		setContentView(new MTFPGLTextureView(this, this));
		apiClient = new GoogleApiClient.Builder(this).addApi(Games.API).build();
		if (Build.VERSION.SDK_INT >= 26) {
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
