/*
 * Runs the game under Robolectric. The constructor starts the game server, publishes its url and
 * binds the billing service before any activity exists. Each action method ends with settle, which
 * drains the main looper and waits for worker threads, so the effects are in place when it
 * returns. Robolectric records logs, dialogs, toasts, broadcasts and started intents in lists that
 * keep growing. report keeps a count or a snapshot of each, so every call prints only what changed
 * since the previous call.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import backend.GameServer;
import com.android.vending.billing.StoreBillingService;
import com.torbero.hogmysterysociety.MainActivity;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The device side of a run, for the start command and the tests: it installs the stand-ins that a
 * phone would have (the store's billing service, the game's server and the setting that points the
 * game at it), starts activities, presses keys and dialog buttons, delivers app links and the
 * store's purchase screen results, runs the main looper until the game is quiet, and reports what
 * the game told the engine and what the device shows.
 */
public class Device {
    /**
     * The constructor sets this property to the server's url before any activity is built.
     */
    public static final String SERVER_PROPERTY = "mysterysociety.server";
    /** The log tags of the game and the stand-ins, which a report shows. */
    private static final Set<String> SHOWN_TAGS = Set.of("StandIn", "GameServer", "Activity", "IabHelper", "SDCardSettingActivity");

    /**
     * The Robolectric application of the current run; every shadow lookup below goes through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final GameServer server;
    public ActivityController<MainActivity> game;
    /**
     * The activity that back and click act on; launch and open set it.
     */
    private Activity front;
    /**
     * Only activities started through open; report describes these, so the game started by launch
     * is never listed.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * Together with finished, this makes report print each screen once when first seen and once
     * when it finishes.
     */
    private final Set<Activity> described = new HashSet<>();
    private final Set<Activity> finished = new HashSet<>();
    /**
     * Robolectric keeps returning the same last request until a new one is made; remembering it
     * stops one purchase result from being delivered twice.
     */
    private ShadowActivity.IntentSenderRequest lastPurchase;
    /**
     * Indexes into Robolectric's growing lists; report prints from these positions onwards.
     */
    private int logsSeen;
    private int dialogsSeen;
    private int toastsSeen;
    private int broadcastsSeen;
    /**
     * Last printed snapshots, which report compares whole against the current state.
     */
    private Map<Integer, String> notificationsSeen = new LinkedHashMap<>();
    private List<String> alarmsSeen = new ArrayList<>();

    public Device() throws IOException {
        server = new GameServer();
        System.setProperty(SERVER_PROPERTY, server.url());
        // Installs the store last, so the server url is already set when billing can start.
        installStore(StoreBillingService.class);
    }

    /** Installs a store billing service, as the Play Store would be on a phone. */
    public <T extends StoreBillingService> T installStore(Class<T> store) {
        // setupService creates the service and runs onCreate; onBind gives the binder that
        // bindService later hands to the app.
        T service = Robolectric.setupService(store);
        IBinder binder = service.onBind(null);
        ComponentName name = new ComponentName("com.android.vending", store.getName());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // These three calls match IabHelper.startSetup. Its queryIntentServices must find the
        // service, and its bindService must deliver this binder; otherwise setup reports billing
        // unavailable.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
        return service;
    }

    /**
     * Gives the device a second storage volume, the SD card at /storage/sdcard1, whose path reports
     * this many blocks of 4096 bytes (7,812,500 make 32 GB).
     */
    public void installCard(int blocks) {
        File card = new File("/storage/sdcard1");
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", new File("/storage/emulated/0"),
                "Internal storage", android.os.Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sdcard1", card, "SD card",
                android.os.Process.myUserHandle(), "mounted").setIsRemovable(true).build());
        // The same count serves as total, free and available blocks, so the card appears empty.
        ShadowStatFs.registerStats(card, blocks, blocks, blocks);
    }

    /** Starts the game from the launcher: onCreate, onStart, onResume. */
    public MainActivity launch() {
        // A launcher intent, so the game sees the same getIntent it would get from the home
        // screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // setup runs create, start, post-create, resume and makes the window visible.
        game = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        front = game.get();
        settle();
        return game.get();
    }

    /** Starts an activity of the app with the given extras, as Android would. */
    @SuppressWarnings("unchecked")
    public Activity open(Class<? extends Activity> activityClass, Bundle extras) {
        Intent intent = new Intent(app, activityClass).putExtras(extras);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Opening MainActivity again replaces game, so send, appLink and finishPurchaseScreen
        // reach the new instance.
        if (activityClass == MainActivity.class) {
            game = (ActivityController<MainActivity>) controller;
        }
        front = controller.get();
        screens.add(front);
        settle();
        return front;
    }

    /** Sends a game command as the engine would. */
    public void send(String method, String json) {
        // A static call, so it needs no reference to an activity.
        MainActivity.receiveMessage(method, json);
        settle();
    }

    /** Presses and releases the back key on the activity in front. */
    public void back() {
        // Falls back to the game when nothing was opened or the opened screen is finishing, for
        // instance after an earlier back.
        Activity activity = front != null && !front.isFinishing() ? front : game.get();
        // Activity acts on back at the key-up that follows a tracked key-down, so both events are
        // sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Presses the button with this text on the dialog on screen. */
    public void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed no longer counts; the search then covers the front
        // activity's window.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : front.getWindow().getDecorView();
        Button button = findButton(root, text);
        if (button == null) {
            throw new IllegalStateException("no button " + text + " on screen");
        }
        button.performClick();
        settle();
    }

    private static Button findButton(View view, String text) {
        // Matches text ignoring case, and only shown buttons; the depth-first search returns the
        // first match.
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equalsIgnoreCase(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text a screen shows: its buttons and the pages of its web views. */
    private static void describe(View view, StringBuilder text) {
        if (view instanceof WebView) {
            // Shows the data of the last loadDataWithBaseURL call only; a page loaded by other
            // means does not appear here.
            text.append(" page: ").append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        } else if (view instanceof Button && view.isShown()) {
            text.append(" [").append(((Button) view).getText()).append("]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The Facebook app hands an app link to the running game. */
    public void appLink(String url) {
        Bundle appLinkData = new Bundle();
        appLinkData.putString("target_url", url);
        // newIntent goes through onNewIntent of the running game; the link sits under target_url
        // inside the al_applink_data bundle.
        game.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData));
        settle();
    }

    /**
     * Where the game opened the store's purchase screen since the last call, the screen returns its
     * result to the game: RESULT_OK where its RESPONSE_CODE is 0, RESULT_CANCELED otherwise.
     */
    public void finishPurchaseScreen() {
        ShadowActivity.IntentSenderRequest request = shadowOf(game.get()).getLastIntentSenderRequest();
        // The same request object means its result was already delivered.
        if (request == null || request == lastPurchase) {
            return;
        }
        lastPurchase = request;
        // Sending the PendingIntent records the store's screen intent as a started activity.
        // Taking it here also keeps it out of the next report.
        request.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        // For example, RESPONSE_CODE 7 gives RESULT_CANCELED, and IabHelper keeps 7. With 0 the
        // result is RESULT_OK, and IabHelper then needs INAPP_PURCHASE_DATA in the intent or
        // reports a bad response.
        int resultCode = screen.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        game.get().onActivityResult(request.requestCode, resultCode, screen);
        settle();
    }

    /** Runs the main looper until the game is quiet, waiting briefly for background requests. */
    public void settle() {
        // Returns after 250 ms with no new log and no worker thread, or after 5 s at the latest,
        // even if the game is still busy.
        long deadline = System.nanoTime() + 5_000_000_000L;
        long quietSince = System.nanoTime();
        // -1 makes the first pass count as activity, so every call waits at least 250 ms.
        int seen = -1;
        while (System.nanoTime() < deadline) {
            // Between idles the 10 ms sleep lets worker threads post their results to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            int logs = ShadowLog.getLogs().size();
            if (logs != seen || backgroundWorkRuns()) {
                seen = logs;
                quietSince = System.nanoTime();
            } else if (System.nanoTime() - quietSince > 250_000_000L) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether a worker thread that the game started (a plain, unnamed Thread) still runs. */
    public static boolean backgroundWorkRuns() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unnamed Threads get the default names Thread-N, as the one IabHelper.consumeAsync
            // starts does. Any other unnamed live thread in the process also counts.
            if (thread.getName().startsWith("Thread-") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** The messages the game sent to the engine since the start, as "name k=v|k=v". */
    public static List<String> engineMessages() {
        List<String> messages = new ArrayList<>();
        // Reads Robolectric's whole log under the tag hog2, so earlier messages are included as
        // well.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("hog2")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Prints what happened since the last report. */
    public void report(PrintStream out) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Only entries since the previous report.
        for (ShadowLog.LogItem item : logs.subList(logsSeen, logs.size())) {
            if (item.tag.equals("hog2")) {
                out.println("engine <- " + item.msg);
            } else if (SHOWN_TAGS.contains(item.tag)) {
                out.println("[" + item.tag + "] " + item.msg);
            }
        }
        logsSeen = logs.size();

        for (Activity screen : screens) {
            String name = screen.getClass().getSimpleName();
            // Finishing is checked first, so a screen that finished before any report prints only
            // its finished line.
            if (screen.isFinishing()) {
                if (finished.add(screen)) {
                    out.println("screen " + name + " finished, result " + shadowOf(screen).getResultCode());
                }
            } else if (described.add(screen)) {
                StringBuilder text = new StringBuilder();
                describe(screen.getWindow().getDecorView(), text);
                out.println("screen " + name + ":" + text);
            }
        }

        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs.subList(dialogsSeen, dialogs.size())) {
            out.println("dialog: " + describe(dialog));
        }
        dialogsSeen = dialogs.size();

        // Only the latest text is printed, even when several toasts were shown since the previous
        // report.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        Map<Integer, String> notifications = new LinkedHashMap<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by id. A receiver that posts the same id and text again prints
        // nothing, and a changed text prints again.
        for (android.service.notification.StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
            Bundle extras = shown.getNotification().extras;
            notifications.put(shown.getId(), extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<Integer, String> entry : notifications.entrySet()) {
            if (!entry.getValue().equals(notificationsSeen.get(entry.getKey()))) {
                out.println("notification " + entry.getKey() + ": " + entry.getValue());
            }
        }
        for (Integer id : notificationsSeen.keySet()) {
            if (!notifications.containsKey(id)) {
                out.println("notification " + id + " removed");
            }
        }
        // The new snapshot replaces the old one, so a notification counted as removed is not
        // reported again.
        notificationsSeen = notifications;

        Intent started;
        // Both queues are drained, so each started intent is printed once.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            out.println("activity started: " + describe(started));
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            out.println("service started: " + describe(started));
        }

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : broadcasts.subList(broadcastsSeen, broadcasts.size())) {
            out.println("broadcast: " + describe(broadcast));
        }
        broadcastsSeen = broadcasts.size();

        List<String> alarms = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Each alarm shows its trigger time in the default time zone and the intent its
            // PendingIntent would deliver.
            alarms.add(format.format(new Date(alarm.getTriggerAtMs())) + " " + describe(shadowOf(alarm.operation).getSavedIntent()));
        }
        // The whole list is printed again when any alarm is added, dropped or moved.
        if (!alarms.equals(alarmsSeen)) {
            out.println("alarms set: " + alarms.size());
            for (String alarm : alarms) {
                out.println("  alarm " + alarm);
            }
        }
        alarmsSeen = alarms;
        out.flush();
    }

    private static String describe(Dialog dialog) {
        // Dialogs that are not AlertDialogs fall back to their toString.
        if (!(dialog instanceof AlertDialog)) {
            return dialog.toString();
        }
        AlertDialog alert = (AlertDialog) dialog;
        StringBuilder text = new StringBuilder();
        text.append(shadowOf(alert).getTitle()).append(" | ").append(shadowOf(alert).getMessage()).append(" |");
        // Buttons appear in negative, neutral, positive order, and only visible ones.
        for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
            Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == android.view.View.VISIBLE) {
                text.append(" [").append(button.getText()).append("]");
            }
        }
        return text.toString();
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        text.append(intent.getAction() != null ? intent.getAction() : "");
        if (intent.getComponent() != null) text.append(" ").append(intent.getComponent().getClassName());
        if (intent.getData() != null) text.append(" ").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(" ").append(key).append("=").append(extras.get(key));
            }
        }
        // trim drops the leading space left when the intent has no action.
        return text.toString().trim();
    }
}
