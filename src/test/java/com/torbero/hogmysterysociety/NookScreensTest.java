/*
 * Drives three screens (the low-storage check, the Wi-Fi error dialog and the SD card setting
 * screen) through the shared test device. It checks what each one shows, starts, broadcasts and
 * writes to system properties. openCard sets the card properties that the card tests vary before
 * opening the screen, so one call fully sets up each card case. The last test sends the same eight
 * broadcasts from each screen. It expects only the four outside com.sysafen to be recorded, in
 * order, while each INVOKE send appears as a logged emulated receive.
 */
package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.storage.StorageVolume;
import android.webkit.WebView;
import com.lorvoro.media.CheckLowStorageActivity;
import com.lorvoro.net.wifi.NookWifiNotificationDialog;
import com.lorvoro.sdcard.SDCardSettingActivity;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NookScreensTest extends GameTestBase {
    /**
     * Builds the launch extras for the Wi-Fi error dialog with the id under errorid. The tests
     * below show that ids 4, 7, 8, 9, 11, 12 and 13 each get a page, while 5 or a missing key
     * finish the screen at once.
     */
    private static Bundle errorId(int id) {
        Bundle extras = new Bundle();
        extras.putInt("errorid", id);
        return extras;
    }

    /**
     * Inserts a card of the given block count and sets the four card properties before the screen
     * opens; the tests below vary these to steer the screen between finishing and asking to
     * format. The path is fixed to /storage/sdcard1, which the format and eject tests expect back.
     */
    private Activity openCard(int blocks, String id, String persistedId, String fs) {
        device.installCard(blocks);
        SystemProperties.set("sys.sdcard.path", "/storage/sdcard1");
        SystemProperties.set("sys.sdcard.id_old", id);
        SystemProperties.set("persist.sys.sdcard.id", persistedId);
        SystemProperties.set("sys.sdcard.fs", fs);
        return device.open(SDCardSettingActivity.class, new Bundle());
    }

    /**
     * Lists the actions of every broadcast the app shadow has recorded so far, in send order. An
     * intent that names only a component contributes null, which the routing test counts on.
     */
    private List<String> broadcastActions() {
        return shadowOf(device.app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void lowStorageNotifiesToastsAndFinishes() {
        Activity screen = device.open(CheckLowStorageActivity.class, new Bundle());
        // The low-storage screen is expected to post under id 1; if nothing is posted there, shown
        // is null and the next line throws.
        Notification shown = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Storage space is low", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Free some space on your device to keep it working well.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The same text is shown as a toast, and the screen finishes right after opening with no
        // user step.
        assertEquals("Free some space on your device to keep it working well.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wifiErrorPagesShowTitleDescriptionAdviceAndErrorCode() {
        // Each row holds an error id, the expected heading, and the exact tail of the page handed
        // to the WebView.
        String[][] pages = {
            {"4", "No Internet connection", "<ol><li>Check the access point's Internet connection.<li>Check the modem and the access point, then try again.</ol><p>Error code: 4</p>"},
            {"7", "No network address", "<p>Restart the access point, then connect again.</p><p>Error code: 7</p>"},
            {"8", "Unsupported security", "<ol><li>Check the network's WEP key.<li>Set the access point to WPA security.</ol><p>Error code: 8</p>"},
            {"9", "Wrong password", "<p>The password for this network is not correct. Enter it again.</p><p>Error code: 9</p>"},
            {"11", "Could not connect to the network", "<li>Restart the access point and try again.</ol><p>Error code: 11</p>"},
            {"12", "Could not sign in", "<p>Open the browser and sign in to the network.</p><p>Error code: 12</p>"},
            {"13", "Certificate problem", "<ol><li>Check the date and time on this device.</ol><p>Error code: 13</p>"},
        };
        // The page is read back from the last loadDataWithBaseURL call on the alert_message
        // WebView, so the check covers the HTML string given to the view, not what it renders.
        for (String[] page : pages) {
            Activity screen = device.open(NookWifiNotificationDialog.class, errorId(Integer.parseInt(page[0])));
            WebView view = screen.findViewById(com.android.internal.R.id.alert_message);
            String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
            // Matches the head as a regex: the heading in h3, then an hr whose colour is any six
            // lowercase hex digits, then an open paragraph with anything after. For id 9 this is
            // <h3>Wrong password</h3> followed by the hr. The heading is spliced in raw, so a
            // heading with regex characters such as a dot would need quoting.
            assertTrue(html, html.matches("<html><body><h3>" + page[1] + "</h3><hr color=\"[0-9a-f]{6}\" width=\"100%\"><p>.*"));
            // Compares the tail as a literal suffix, so for id 9 the page must end with the
            // re-enter paragraph, the Error code: 9 paragraph and the closing body and html tags.
            assertTrue(html, html.endsWith(page[2] + "</body></html>"));
        }
        // Extras with no errorid, and an id such as 5 that has no row above, both make the dialog
        // finish straight away.
        assertTrue(device.open(NookWifiNotificationDialog.class, new Bundle()).isFinishing());
        assertTrue(device.open(NookWifiNotificationDialog.class, errorId(5)).isFinishing());
    }

    @Test
    public void wifiOkButtonFinishesCancelled() {
        Activity screen = device.open(NookWifiNotificationDialog.class, errorId(9));
        // Clicking OK ends the dialog with RESULT_CANCELED rather than RESULT_OK, as the last
        // assert pins.
        device.click(screen.getString(android.R.string.ok));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void cardsThatNeedNoFormatFinishAtOnce() {
        // A new large card already on exfat needs no format and finishes.
        assertTrue(openCard(7_812_500, "77", "", "exfat").isFinishing());
        // The same vfat card finishes once its id equals persist.sys.sdcard.id, so a card seen
        // before is not offered a format.
        assertTrue(openCard(7_812_500, "77", "77", "vfat").isFinishing());
        // A new vfat card of 900,000 blocks, smaller than the 7,812,500 used elsewhere, also
        // finishes.
        assertTrue(openCard(900_000, "78", "", "vfat").isFinishing());
        SystemProperties.set("sys.sdcard.id_old", "79");
        // An empty sys.sdcard.path finishes the screen even though id 79 is new.
        SystemProperties.set("sys.sdcard.path", "");
        assertTrue(device.open(SDCardSettingActivity.class, new Bundle()).isFinishing());
        // None of these four openings shows a dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void newLargeCardIsFormattedAfterTwoConfirmations() {
        // A large vfat card whose id 77 differs from the empty persisted id is the setup that
        // keeps the screen open on its first dialog.
        Activity screen = openCard(7_812_500, "77", "", "vfat");
        assertFalse(screen.isFinishing());
        // 17040672 is passed to getString as a raw resource id. Clicking that label is the first
        // confirmation and leads to a second dialog rather than finishing.
        device.click(screen.getString(17040672));
        assertFalse(screen.isFinishing());
        // Yes on the second dialog starts the formatter service with FORMAT_ONLY, hands it the
        // card's volume and sets sys.sdcard.newfs to yes before finishing.
        device.click(screen.getString(android.R.string.yes));
        Intent formatter = shadowOf(device.app).getNextStartedService();
        assertEquals("com.android.internal.os.storage.FORMAT_ONLY", formatter.getAction());
        assertEquals("com.android.internal.os.storage.ExternalStorageFormatter", formatter.getComponent().getClassName());
        // The volume travels as a Parcelable extra under storage_volume, and its path must be the
        // one set in openCard.
        StorageVolume volume = formatter.getParcelableExtra("storage_volume");
        assertEquals("/storage/sdcard1", volume.getPath());
        // freshlyFormattedCardBecomesDefaultStorageOnce starts from this property, which links a
        // format to the next opening of the screen.
        assertEquals("yes", SystemProperties.get("sys.sdcard.newfs"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noOnEitherDialogFinishes() {
        Activity first = openCard(7_812_500, "77", "", "vfat");
        // No on the first dialog finishes straight away.
        device.click(first.getString(android.R.string.no));
        assertTrue(first.isFinishing());

        // The second opening skips openCard and relies on the card and properties from the first
        // one still being set, so it asks again.
        Activity second = device.open(SDCardSettingActivity.class, new Bundle());
        device.click(second.getString(17040672));
        device.click(second.getString(android.R.string.no));
        assertTrue(second.isFinishing());
        // No on the second dialog leaves sys.sdcard.newfs empty, so nothing marks the card as
        // newly formatted.
        assertEquals("", SystemProperties.get("sys.sdcard.newfs"));
    }

    @Test
    public void freshlyFormattedCardBecomesDefaultStorageOnce() {
        // newfs is set before opening to mark a card formatted earlier; the id matches the
        // persisted one, so no dialog comes up.
        SystemProperties.set("sys.sdcard.newfs", "yes");
        openCard(7_812_500, "77", "77", "vfat");
        // Takes the most recent broadcast, so the default-storage change must be the last thing
        // the screen sends while opening.
        Intent change = shadowOf(device.app).getBroadcastIntents().get(shadowOf(device.app).getBroadcastIntents().size() - 1);
        assertEquals("nook.intent.action.ACTION_DEFAULT_STORAGE_CHANGE", change.getAction());
        // The VOLUME extra must be 1; the 0 default makes a missing extra fail the check.
        assertEquals(1, change.getIntExtra("VOLUME", 0));
        // The flag is cleared after use, which keeps the switch to once per format.
        assertEquals("", SystemProperties.get("sys.sdcard.newfs"));
    }

    @Test
    public void ejectingTheCardFinishesTheScreenInFront() {
        Activity screen = openCard(7_812_500, "77", "", "vfat");
        // The eject broadcast carries a file URI for the same path the card was opened with.
        device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/sdcard1")));
        // settle is needed so the queued broadcast reaches the screen before the check.
        device.settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachScreenRoutesItsBroadcasts() {
        Activity[] screens = {
            device.open(CheckLowStorageActivity.class, new Bundle()),
            device.open(NookWifiNotificationDialog.class, errorId(4)),
            openCard(7_812_500, "77", "77", "vfat"),
        };
        for (Activity screen : screens) {
            // Counting before each round leaves out broadcasts sent while opening, such as the
            // card screen's, so only this round's eight sends are compared.
            int before = broadcastActions().size();
            // Of the eight sends, the four com.sysafen actions, with or without a permission, are
            // not recorded as broadcasts. The two plain actions and the two component-only intents
            // are recorded, the latter with a null action.
            screen.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "show"));
            screen.sendBroadcast(new Intent("com.sysafen.HOSTAPP_INITIALIZE"));
            screen.sendBroadcast(new Intent("com.sysafen.HOSTAPP_PAUSE"), "perm");
            screen.sendBroadcast(new Intent("com.sysafen.HOSTAPP_RESUME"));
            screen.sendBroadcast(new Intent("com.example.OTHER"));
            screen.sendBroadcast(new Intent("com.example.OTHER_WITH_PERMISSION"), "perm");
            screen.sendBroadcast(new Intent().setClassName("com.example", "com.example.Receiver"));
            screen.sendBroadcast(new Intent().setClassName("com.example", "com.example.Receiver"), "perm");
            assertEquals(Arrays.asList("com.example.OTHER", "com.example.OTHER_WITH_PERMISSION", null, null),
                    broadcastActions().subList(before, broadcastActions().size()));
        }
        // One INVOKE per screen across three screens gives three emulated receives in the StandIn
        // log.
        assertEquals(3, logs("StandIn").stream().filter(l -> l.startsWith("FGLReceiver.emulateReceive com.sysafen.INVOKE")).count());
    }
}
