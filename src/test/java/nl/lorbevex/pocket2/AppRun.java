package nl.lorbevex.pocket2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.LogManager;

import nl.lorbevex.cordova.plugin.aol.AfasOnlineManager;
import nl.lorbevex.cordova.plugin.aucoresdk.AucoresdkManager;
import nl.lorbevex.cordova.plugin.aucoresdk.AucoresdkService;
import nl.zallalor.ims.IMSControl;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AndroidKeyStoreProvider;
import standin.AolServer;
import standin.RoomSensors;

/**
 * The example: starts MainActivity under Robolectric and plays the WebView's JavaScript side for
 * the calls in the file that -Dcalls names, one a line:
 * <pre>
 * launch key=value ...              (first line only) extras of the launch intent
 * Service action [JSON args]        executes and waits for the call's final result (at most 30 s)
 * &amp; Service action [JSON args]      executes without waiting
 * wait seconds                      idles that long
 * aol key KEY                       the AOL portal issues that registration key (as a QR carries it)
 * aol login KEY                     a login of that key's account waits for two-factor confirmation
 * service accept=true|false         starts AucoresdkService with that extra and runs it
 * </pre>
 * Every PluginResult is printed as {@code Service action -> STATUS [keep] message}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    /** What the example printed, in order. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    /** The AOL API server stand-in of the last start. */
    public static AolServer aol;
    /** The IMS room sensors around the phone, set up with the site token that ComfortKey holds. */
    public static RoomSensors sensors;
    /** Site 12's room with two light groups, a climate group and two blinds. */
    public static RoomSensors.Sensor meetingRoom;

    public MainActivity activity;
    public PluginManager pluginManager;
    private CordovaWebView appView;
    private int callbackIds;

    @Test
    public void run() throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("calls"))));
        Intent intent = new Intent();
        if (!lines.isEmpty() && lines.get(0).startsWith("launch")) {
            for (String extra : lines.remove(0).trim().split("\\s+")) {
                String[] keyValue = extra.split("=", 2);
                if (keyValue.length < 2) {
                    continue;
                }
                if (keyValue[1].equals("true") || keyValue[1].equals("false")) {
                    intent.putExtra(keyValue[0], Boolean.parseBoolean(keyValue[1]));
                } else {
                    intent.putExtra(keyValue[0], keyValue[1]);
                }
            }
        }
        start(intent);
        for (String line : lines) {
            play(line.trim());
        }
    }

    /** Starts the app the way the launcher does, with the given launch intent. */
    public AppRun start(Intent intent) throws Exception {
        // Logcat is not printed here: java.util.logging goes nowhere, as on the phone.
        LogManager.getLogManager().reset();
        freshProcess();
        // The phone's parts and the servers it reaches.
        AndroidKeyStoreProvider.install();
        if (aol != null) {
            aol.stop();
        }
        aol = new AolServer();
        System.setProperty("aol.url", aol.url());
        if (sensors != null) {
            sensors.stop();
        }
        sensors = new RoomSensors(Base64.getDecoder().decode("AAxDZWxzaXVzIEJlbmVsdXggQlYgQW1lcnNmb29ydCBOTP3Q"));
        meetingRoom = sensors.add(12, 101, "Meeting room", -60);
        meetingRoom.lights.add(new RoomSensors.Light("Hall side", 80));
        meetingRoom.lights.add(new RoomSensors.Light("Window side", 40));
        meetingRoom.climates.add(new RoomSensors.Climate("Room", 215, 45, 600));
        meetingRoom.blinds.add(new RoomSensors.Blind("Lamellar", 1, 10, 20));
        meetingRoom.blinds.add(new RoomSensors.Blind("Curtain", 4, 25, 0));
        sensors.add(12, 102, "Office", -70).lights.add(new RoomSensors.Light("Ceiling", 60));
        sensors.add(7, 201, "Other site", -50);
        sensors.add(12, 103, "Far room", -95);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        pluginManager = appView.getPluginManager();
        WebView webView = (WebView) appView.getView();
        print("loaded " + shadowOf(webView).getLastLoadedUrl());
        // The WebView's part: the page finishes loading.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        StringBuilder services = new StringBuilder("services");
        for (PluginEntry entry : pluginManager.getPluginEntries()) {
            services.append(' ').append(entry.service);
        }
        print(services.toString());
        return this;
    }

    /** Plays one line of the calls file. */
    public void play(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+", 2);
        if (words[0].equals("aol")) {
            String[] what = words[1].split("\\s+");
            if (what[0].equals("key")) {
                aol.issueKey(what[1]);
            } else {
                aol.openLogin(what[1]);
            }
        } else if (words[0].equals("service")) {
            String[] extra = words[1].split("=", 2);
            startService(extra[0], Boolean.parseBoolean(extra[1]));
        } else if (words[0].equals("wait")) {
            idle(Math.round(Double.parseDouble(words[1]) * 1000));
        } else if (words[0].equals("&")) {
            String[] call = words[1].split("\\s+", 3);
            exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
        } else {
            String[] call = line.split("\\s+", 3);
            await(exec(call[0], call[1], call.length > 2 ? call[2] : "[]"));
        }
    }

    /** Starts AucoresdkService with a boolean extra, as the phone does for a notification's answer. */
    public void startService(String key, boolean value) {
        Intent intent = new Intent(activity, AucoresdkService.class).putExtra(key, value);
        Robolectric.buildService(AucoresdkService.class, intent).create().startCommand(0, 1);
    }

    /** A new process of the app: the static state that the last one left is gone. */
    static void freshProcess() throws Exception {
        setStatic(AucoresdkManager.class, "manager", null);
        setStatic(AucoresdkManager.class, "_logger", null);
        setStatic(AfasOnlineManager.class, "manager", null);
        setStatic(AfasOnlineManager.class, "_logger", null);
        Field instances = IMSControl.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** One call from the JavaScript side and the results that came back on its callback. */
    public class Call {
        public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<>());
        final String name;

        Call(String name) {
            this.name = name;
        }

        public boolean isFinished() {
            synchronized (results) {
                return results.stream().anyMatch(result -> !result.getKeepCallback());
            }
        }

        /** The last result's message. */
        public String last() {
            return results.get(results.size() - 1).getMessage();
        }
    }

    /** Executes an action as Cordova's PluginManager.exec does, with a callback that prints. */
    public Call exec(String service, String action, String rawArgs) {
        Call call = new Call(service + " " + action);
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        call.results.add(result);
                        print(call.name + " -> " + PluginResult.Status.values()[result.getStatus()]
                                + (result.getKeepCallback() ? " keep " : " ") + result.getMessage());
                        return null;
                    }
                    return method.invoke(appView, args);
                });
        CallbackContext callbackContext = new CallbackContext(service + (++callbackIds), webView);
        CordovaPlugin plugin = pluginManager.getPlugin(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return call;
        }
        try {
            if (!plugin.execute(action, rawArgs, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (org.json.JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
        return call;
    }

    /** Idles the main looper until the call has its final result, at most 30 s. */
    public Call await(Call call) {
        idleUntil(call::isFinished, 30000);
        return call;
    }

    /** Runs the main looper along with the real clock until the condition holds or time is up. */
    public void idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
        }
    }

    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        } while (System.currentTimeMillis() < end);
    }

    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }
}
