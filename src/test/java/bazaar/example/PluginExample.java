/*
 * Drives the plugin end to end under Robolectric, set up by system properties. installer sets the
 * recorded install source, and bazaar=absent makes activity starts fail. When latest is set,
 * Bazaar's update service is backed by that version code; otherwise binding to it fails. Each
 * entry in calls goes to the channel's handler, its reply is printed once the main looper is
 * drained, and so is every activity it started.
 */
package bazaar.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import bazaar.plugin.BazaarPlugin;
import com.farsitel.bazaar.UpdateCheckService;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the plugin as the Flutter engine would, with the calls given in -Dcalls. */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        String installer = System.getProperty("installer");
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, installer);
        // With true, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, as on a device without Bazaar.
        shadowOf(app).checkActivities("absent".equals(System.getProperty("bazaar")));
        Intent bind = new Intent("com.farsitel.bazaar.service.UpdateCheckService.BIND").setPackage("com.farsitel.bazaar");
        UpdateCheckService service = new UpdateCheckService();
        if (System.getProperty("latest") == null) {
            // Binding then returns false, so checkBazaarUpdate treats the service as missing.
            shadowOf(app).declareActionUnbindable(bind.getAction());
        } else {
            // Long.getLong parses the property as a long and gives null if it is not a number.
            service.versionCodes.put(app.getPackageName(), Long.getLong("latest"));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.farsitel.bazaar", "UpdateCheckService"), service);
        }
        BinaryMessenger messenger = new BinaryMessenger();
        BazaarPlugin plugin = new BazaarPlugin();
        plugin.onAttachedToEngine(new FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(() -> activity);
        // Calls are separated by ';', each a method name then key=value pairs, e.g.
        // "requestReviewAfterLaunches threshold=2 onlyOnce=false".
        for (String text : System.getProperty("calls", "").split(";")) {
            String[] words = text.trim().split("\\s+");
            Map<String, Object> args = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                // Each pair must contain '='. The value is everything after the first '=',
                // trimmed, so "k=a=b" gives "a=b".
                String[] pair = (words[i] + " ").split("=", 2);
                String value = pair[1].trim();
                // "2" becomes Integer 2, "false" becomes Boolean false, and anything else stays a
                // String.
                args.put(pair[0], value.matches("-?\\d+") ? Integer.valueOf(value)
                        : value.matches("true|false") ? Boolean.valueOf(value) : value);
            }
            messenger.getMessageHandler("cafebazaar_flutter/methods").onMethodCall(new MethodCall(words[0], args), new Result() {
                public void success(Object result) { System.out.println(words[0] + ": " + result); }
                public void error(String code, String message, Object details) {
                    System.out.println(words[0] + ": error " + code + ", " + message + ", " + details);
                }
                public void notImplemented() { System.out.println(words[0] + ": not implemented"); }
            });
            // Replies sent through ResultWrapper are posted to the main looper, so they print only
            // once it is drained here.
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every activity the call started, printing its action, data and target
            // package.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  started " + i.getAction() + " " + i.getData() + " in " + i.getPackage());
            }
        }
    }
}
