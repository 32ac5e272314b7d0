/*
 * Receives a broadcast whose extras describe a local notification, then builds and posts that
 * notification. When foregroundEnable is false and the app's task is on top, nothing is shown.
 * Tapping the notification opens BootActivity, and it is dismissed on tap. Custom or default
 * sound, and a timeout on Android 8.0 and above, come from the same extras.
 */
package com.galnetra.gb_en;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 *  This class handles the local notification.
 */
public class MTFPPushService extends BroadcastReceiver {

	public boolean isAppInForeground(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();

		// Only the top running task is requested; an empty list counts as not in the foreground.
		List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);

		if(taskInfos.size() > 0){
			ComponentName cName = taskInfos.get(0).topActivity;

			if(packageName.equals(cName.getPackageName())) return true;
		}

		return false;
	}

	/**
	 *  Overrides onReceive method.
	 *  @param context The Context in which the receiver is running.
	 *  @param intent  The Intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if(false == intent.getBooleanExtra("foregroundEnable",false))
		{
			// Without foreground notifications, skip while the app is in front.
			if(isAppInForeground(context))
			{
				return;
			}
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		int osVersion = Build.VERSION.SDK_INT;
		Notification notification;
		NotificationCompat.Builder builder;
		if(osVersion >= Build.VERSION_CODES.O)
		{
			// From Android 8.0 on, a notification needs a channel; it is posted to the channel
			// with id "Channel_ID".
			builder = new NotificationCompat.Builder(context, "Channel_ID");
		}
		else {
			builder = new NotificationCompat.Builder(context);
		}
		// The intent uses request code 0 and FLAG_IMMUTABLE, so the system cannot change it.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, BootActivity.class), PendingIntent.FLAG_IMMUTABLE));
		builder.setSmallIcon(2130968599);
		builder.setTicker(intent.getStringExtra("tickerText"));
		builder.setContentText(intent.getStringExtra("contentText"));
		builder.setContentTitle(intent.getStringExtra("contentTitle"));

		// An empty soundFile string means no custom sound URI is set.
		if( !"".equals(intent.getStringExtra("soundFile")) ){
			builder.setSound(Uri.parse(intent.getStringExtra("soundFile")));
		}
		if(intent.getBooleanExtra("soundDefault",false))
		{
			builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
		}

		builder.setAutoCancel(true);
		// Android8.0 or higher version
		if(osVersion >= Build.VERSION_CODES.O) {
			// When the intent has no timeout extra, the notification is removed after 4000 ms.
			builder.setTimeoutAfter(intent.getLongExtra("timeout", 4000));
		}

		notification = builder.build();
		// The notification id defaults to 0; posting again with the same id replaces the earlier
		// notification.
		notificationManager.notify(intent.getIntExtra("notificationid", 0), notification);
	}
}
