package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import com.facebook.AccessToken;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sun.net.httpserver.HttpServer;
import com.sysafen.connector.FGLConnector;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import start.Device;

/**
 * Each test runs on a device of its own, as a fresh process of the game would: the game's
 * process-wide flags and the stand-ins' modes start anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected Device device;
    /** What the game's worker threads threw and did not catch; on a phone each would end the game. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void newDevice() throws Exception {
        for (String flag : new String[] {"triedToStartGoogle", "fbIdSet", "fbFriendsSet"}) {
            Field field = MainActivity.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        FGLConnector.hasFill = true;
        FGLConnector.providesGUI = true;
        GoogleApiClient.nextFailure = null;
        AccessToken.setCurrentAccessToken(null);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        device = new Device();
    }

    @After
    public void stopServerAndFailOnCrashes() {
        device.server.stop();
        assertEquals(List.of(), crashes);
    }

    /** Points the game at a server that answers every request with this body. */
    protected static HttpServer answering(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(Device.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** The parameters of each message of this name that the game sent to the engine. */
    protected static List<Map<String, String>> sent(String name) {
        List<Map<String, String>> messages = new ArrayList<>();
        for (String message : Device.engineMessages()) {
            String[] parts = message.split(" ", 2);
            if (parts[0].equals(name)) {
                Map<String, String> params = new HashMap<>();
                for (String pair : parts[1].split("\\|")) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2) params.put(keyValue[0], keyValue[1]);
                }
                messages.add(params);
            }
        }
        return messages;
    }

    /** The last message of this name sent to the engine; fails where there is none. */
    protected static Map<String, String> last(String name) {
        List<Map<String, String>> messages = sent(name);
        if (messages.isEmpty()) throw new AssertionError("no " + name + " in " + Device.engineMessages());
        return messages.get(messages.size() - 1);
    }

    /** The log lines under this tag (the stand-ins log under "StandIn", the server under "GameServer"). */
    protected static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    /** How many of the stand-ins' log lines start with the prefix. */
    protected static long count(String prefix) {
        return logs("StandIn").stream().filter(line -> line.startsWith(prefix)).count();
    }

    /** The game's stored values (the DEFAULT preferences). */
    protected SharedPreferences prefs() {
        return device.app.getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
    }

    /** Whether any log line under this tag starts with the prefix. */
    protected static boolean logged(String tag, String prefix) {
        for (String line : logs(tag)) if (line.startsWith(prefix)) return true;
        return false;
    }
}
