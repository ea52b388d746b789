/*
 * Tests the plugin's method channel under Robolectric, attaching the plugin to a stub messenger
 * and a real activity before each test. Calls go straight to the handler registered for the
 * channel. The main looper is drained so posted replies arrive, and each reply is reduced to its
 * value or to a string naming the error or notImplemented. Started activities are read one at a
 * time from the application's queue, and Bazaar's update service is backed by a local binder that
 * publishes a chosen version code.
 */
package bazaar.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.farsitel.bazaar.UpdateCheckService;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BazaarPluginTest {
    private static final String CHANNEL = "cafebazaar_flutter/methods";
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final BazaarPlugin plugin = new BazaarPlugin();
    private Application app;
    /**
     * The details link for this app, which the update, comment and review tests expect.
     */
    private String details;

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        details = "bazaar://details?id=" + app.getPackageName();
        plugin.onAttachedToEngine(new FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(() -> activity);
    }

    /**
     * keyValues alternate key and value, so call("m", "threshold", 2) sends {threshold=2}, and an
     * odd count throws. The reply stays "no reply" if the plugin never answers, and an error keeps
     * only its code.
     */
    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        Object[] reply = {"no reply"};
        messenger.getMessageHandler(CHANNEL).onMethodCall(new MethodCall(method, args), new Result() {
            public void success(Object result) { reply[0] = result; }
            public void error(String code, String message, Object details) { reply[0] = "error " + code; }
            public void notImplemented() { reply[0] = "not implemented"; }
        });
        // Replies are posted to the main looper and reach reply[0] only after it is drained.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    // The next Activity started, as its action's last word and its data, in Bazaar's package.
    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals("com.farsitel.bazaar", intent.getPackage());
        // substring(22) strips "android.intent.action.", leaving VIEW or EDIT.
        return intent.getAction().substring(22) + " " + intent.getData();
    }

    /**
     * Routes the bind intent to a fresh service that maps this app to latest. A later call
     * replaces the earlier service, as publish(0) in the update test relies on.
     */
    private void publish(long latest) {
        UpdateCheckService service = new UpdateCheckService();
        service.versionCodes.put(app.getPackageName(), latest);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.farsitel.bazaar.service.UpdateCheckService.BIND").setPackage("com.farsitel.bazaar"),
                new ComponentName("com.farsitel.bazaar", "UpdateCheckService"), service);
    }

    @Test
    public void handlerIsRegisteredUntilDetachedFromEngine() {
        // The plugin registers itself as the channel's handler.
        assertEquals(plugin, messenger.getMessageHandler(CHANNEL));
        plugin.onDetachedFromEngine(new FlutterPluginBinding(messenger));
        assertNull(messenger.getMessageHandler(CHANNEL));
    }

    @Test
    public void bazaarPagesOpenInBazaar() {
        assertEquals(true, call("openLogin"));
        assertEquals("VIEW bazaar://login", started());
        // Surrounding whitespace, the trailing no-break space included, is removed from
        // packageName before it goes into the link.
        assertEquals(true, call("openDetail", "packageName", " com.example.app\u00a0"));
        assertEquals("VIEW bazaar://details?id=com.example.app", started());
        // A blank packageName falls back to this app's own package.
        assertEquals(true, call("openCommentForm", "packageName", "  "));
        assertEquals("EDIT " + details, started());
        assertEquals(true, call("openDeveloperPage"));
        // Without arguments, aid is left empty.
        assertEquals("VIEW bazaar://collection?slug=by_author&aid=", started());
        assertEquals(true, call("updateApplication"));
        assertEquals("VIEW " + details, started());
    }

    @Test
    public void bazaarPagesAnswerErrors() {
        // Every start now fails. openDetail answers code bazaar, while updateApplication answers a
        // code equal to its own method name.
        shadowOf(app).checkActivities(true);
        assertEquals("error bazaar", call("openDetail", "packageName", "com.example.app"));
        assertEquals("error updateApplication", call("updateApplication"));
        // With no activity, page calls answer code activity, update calls still answer errors
        // named after themselves, and the review request answers false without starting anything.
        plugin.onDetachedFromActivity();
        assertEquals("error activity", call("openLogin"));
        assertEquals("error updateApplication", call("updateApplication"));
        assertEquals("error checkBazaarUpdate", call("checkBazaarUpdate"));
        assertEquals(false, call("requestReviewAfterLaunches", "threshold", 1));
        assertNull(started());
    }

    @Test
    public void reviewOpensOnThresholdCall() {
        // Each call counts a launch, so the second call reaches threshold 2 and opens the comment
        // form. The third answers false after the form has been shown, while onlyOnce=false lets
        // the fourth open it again.
        assertEquals(false, call("requestReviewAfterLaunches", "threshold", 2));
        assertNull(started());
        assertEquals(true, call("requestReviewAfterLaunches", "threshold", 2));
        assertEquals("EDIT " + details, started());
        assertEquals(false, call("requestReviewAfterLaunches", "threshold", 2));
        assertEquals(true, call("requestReviewAfterLaunches", "threshold", 2, "onlyOnce", false));
        assertEquals("EDIT " + details, started());
    }

    @Test
    public void unsupportedMethodsAreNotImplemented() {
        assertEquals("not implemented", call("isLoggedIn"));
        assertEquals("not implemented", call("getLatestVersion"));
        assertEquals("not implemented", call("unknown"));
        // A null method name is also answered notImplemented rather than throwing.
        assertEquals("not implemented", call(null));
    }

    @Test
    public void updateIsCheckedOnlyWhenInstalledFromBazaar() {
        // The service is published, yet checkBazaarUpdate answers unavailable until the install
        // source is Bazaar's package.
        publish(9);
        assertEquals(false, call("isInstalledFromBazaar"));
        assertEquals(Map.of("status", "unavailable", "message", "not_installed_from_bazaar"), call("checkBazaarUpdate"));
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.farsitel.bazaar");
        assertEquals(true, call("isInstalledFromBazaar"));
        // versionCode comes back as a Long, which is why 9L is expected.
        assertEquals(Map.of("status", "update_available", "versionCode", 9L), call("checkBazaarUpdate"));
        publish(0);
        // 0 is never greater than the installed code, so the answer is up_to_date.
        assertEquals(Map.of("status", "up_to_date"), call("checkBazaarUpdate"));
        // bindService now returns false, and the thrown message reaches Dart as the unavailable
        // message.
        shadowOf(app).declareActionUnbindable("com.farsitel.bazaar.service.UpdateCheckService.BIND");
        assertEquals(Map.of("status", "unavailable", "message", "Bazaar update service not found"), call("checkBazaarUpdate"));
    }
}
