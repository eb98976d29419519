/*
 * Checks the local reminders the game schedules through AlarmManager and the notifications shown
 * when those alarms fire, read through Robolectric's shadow managers. Each alarm's PendingIntent
 * keeps the intent it was made with, whose extras carry title, message and id. Firing an alarm and
 * then settling the device lets the game post its notification. In both tests the notification
 * number matches the reminder's id.
 */
package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class LocalNotificationsTest extends GameTestBase {
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The intent saved inside the alarm's PendingIntent, holding the extras the reminder carries.
     */
    private static Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Asserts the time falls at 12:00 on the day that lies the given number of days from now. Only
     * the day of year, hour and minute are compared, not the year.
     */
    private static void assertNoonInDays(int days, long time) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, days);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
    }

    @Test
    public void refreshSetsTwoRemindersThatReplaceTheEarlierOnesAndShowWhenFired() {
        device.launch();
        // Refreshing twice still leaves two alarms, so each refresh replaces the earlier pair. The
        // first alarm falls at noon tomorrow and the second at noon in two days.
        device.send("refreshLocalNotifs", "{}");
        device.send("refreshLocalNotifs", "{}");
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ScheduledAlarm first = scheduled.get(0);
        assertEquals("The Mystery Society needs you!", intentOf(first).getStringExtra("alarm_title"));
        assertNoonInDays(1, first.getTriggerAtMs());
        assertEquals("There are objects to find and mysteries to solve!", intentOf(scheduled.get(1)).getStringExtra("alarm_message"));
        assertNoonInDays(2, scheduled.get(1).getTriggerAtMs());

        // Firing both alarms shows notifications 1 and 2. Notification 1 is auto-cancelled, uses
        // the app icon, and opens MainActivity when tapped.
        alarms().fireAlarm(first);
        alarms().fireAlarm(scheduled.get(1));
        device.settle();
        Notification shown = shadowOf(notifications()).getNotification(1);
        assertEquals("The Mystery Society needs you!", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Won't you come back and solve more mysteries?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Mystery Society", shadowOf(notifications()).getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A further refresh also clears both notifications already shown.
        device.send("refreshLocalNotifs", "{}");
        assertNull(shadowOf(notifications()).getNotification(1));
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void saleReminderIdFollowsItsDays() {
        device.launch();
        device.send("scheduleSaleReminder", "{\"title\":\"Sale!\",\"text\":\"Half price\",\"days\":\"5\"}");
        device.send("scheduleSaleReminder", "{\"title\":\"Sale!\",\"text\":\"Last days\",\"days\":\"10\"}");
        device.send("scheduleSaleReminder", "{\"title\":\"Sale!\",\"text\":\"Soon\",\"days\":\"3\"}");
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(3, scheduled.size());
        // Expected days by id: id 3 in 5 days, id 4 in 10, and id 5 in 3, matching the order the
        // reminders were sent. Slots 0 to 2 only pad the table.
        int[] daysOfId = {0, 0, 0, 5, 10, 3};
        for (ScheduledAlarm alarm : scheduled) {
            assertNoonInDays(daysOfId[intentOf(alarm).getIntExtra("id", 0)], alarm.getTriggerAtMs());
            // Only the reminder with id 3 is fired. Its notification shows the text sent with 5
            // days, Half price.
            if (intentOf(alarm).getIntExtra("id", 0) == 3) {
                alarms().fireAlarm(alarm);
            }
        }
        device.settle();
        Notification shown = shadowOf(notifications()).getNotification(3);
        assertEquals("Sale!", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
