/*
 * Tests local notifications under Robolectric. One test schedules a notification through the boot
 * activity, reads the alarm it set, fires the alarm and checks the notification that gets posted.
 * The other tests call the push receiver directly through receive(), which always uses
 * notification id 7. The context and the notification manager are shared fields used by every
 * test.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() {
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        MTFPNotificationData data = new MTFPNotificationData();
        data.setTitle("Stamina full");
        data.setText("Come back and play");
        data.setTicker("Stamina");
        data.setDelay(60000);
        activity.scheduleLocalNotification(data);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm leaves the alarm queued, so it can still be fired below. The
        // alarm is expected to be a wall-clock wake-up alarm set 60000 ms after the shadow clock's
        // current time.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.triggerAtTime);
        // The notification id travels as an extra on the alarm's saved intent, which defaults to 0
        // if the extra is absent. Reading it here lets the posted notification be looked up after
        // the alarm fires.
        int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("notificationid", 0);
        alarms.fireAlarm(alarm);
        // Firing the alarm only delivers the broadcast, so the main looper is idled to let the
        // posted work run before the notification manager is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(notifications).getNotification(id);
        // The notification is expected on channel Channel_ID, and that channel must also exist in
        // the manager.
        assertEquals("Channel_ID", posted.getChannelId());
        assertNotNull(notifications.getNotificationChannel("Channel_ID"));
        assertEquals("Stamina full", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back and play", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stamina", posted.tickerText.toString());
    }

    private Notification receive(Intent intent) {
        // Every call posts with id 7, so a later call replaces an earlier notification. A null
        // result means the receiver posted nothing.
        new MTFPPushService().onReceive(context, intent.putExtra("notificationid", 7));
        return shadowOf(notifications).getNotification(7);
    }

    @Test
    public void receiverSkipsWhileInFrontUnlessForegroundIsEnabled() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, BootActivity.class);
        // Making the boot activity the top task puts the app in front as far as the receiver can
        // tell.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        // With the app in front, nothing is posted unless foregroundEnable is true.
        assertNull(receive(new Intent().putExtra("soundFile", "")));
        assertNotNull(receive(new Intent().putExtra("soundFile", "").putExtra("foregroundEnable", true)));
    }

    @Test
    public void receiverTimesOutAfterTheGivenTimeOrFourSeconds() {
        assertEquals(9000, receive(new Intent().putExtra("soundFile", "").putExtra("timeout", 9000L)).getTimeoutAfter());
        // Without a timeout extra, the notification is expected to time out after 4000 ms.
        assertEquals(4000, receive(new Intent().putExtra("soundFile", "")).getTimeoutAfter());
    }
}
