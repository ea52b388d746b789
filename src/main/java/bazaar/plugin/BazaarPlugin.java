/*
 * Flutter plugin that answers calls on one method channel by opening Bazaar store screens through
 * deep-link intents, checking which app installed this one, starting update checks, and counting
 * calls to decide when to ask for a review. The engine callbacks create and unhook the channel,
 * while the activity callbacks keep the current Activity in a field that is null whenever none is
 * attached. onMethodCall wraps each result in ResultWrapper and dispatches by method name. Most
 * branches read that Activity first and answer with an error, false or notImplemented when it is
 * missing. Review state persists in a private preferences file across launches.
 */
package bazaar.plugin;

import androidx.annotation.NonNull;

import update.UpdateManager;

import bridge.ResultWrapper;
import bridge.UpdateCheckCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

public final class BazaarPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    private static final String CHANNEL_NAME = "cafebazaar_flutter/methods";
    public MethodChannel channel;
    /**
     * Current Activity, null between detach and reattach; used both as a Context for package
     * lookups and to start intents.
     */
    public Activity activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The name must match the channel the Dart side uses; calls on any other name never reach
        // this handler.
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Unhooks the handler so no further calls are dispatched to this instance.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Cleared during configuration changes until onReattachedToActivityForConfigChanges
        // supplies the new Activity, so calls in that window see no Activity.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    /**
     * Returns true only when the recorded installer package is exactly com.farsitel.bazaar; no
     * Activity, a null installer or any lookup exception all give false.
     */
    public boolean isInstalledFromBazaar() {
        Context context = activity;
        if (context == null) return false;
        try {
            String installer;
            // API 30 and newer use getInstallSourceInfo; older releases fall back to
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = context.getPackageManager()
                        .getInstallSourceInfo(context.getPackageName())
                        .getInstallingPackageName();
            } else {
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }
            return "com.farsitel.bazaar".equals(installer);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Starts an intent with the given action and URI, answering true once startActivity returns,
     * or an error when there is no Activity or the launch throws.
     */
    public void startBazaarIntent(@NonNull ResultWrapper result, @NonNull String uri, @NonNull String action) {
        if (activity == null) {
            result.error("activity", "Plugin is not attached to an Activity", null);
            return;
        }
        try {
            // setPackage limits resolution to that one app, so when it is not installed
            // startActivity throws and the catch reports the bazaar error.
            Intent intent = new Intent(action, Uri.parse(uri)).setPackage("com.farsitel.bazaar");
            activity.startActivity(intent);
            result.success(true);
        } catch (Exception e) {
            result.error("bazaar", "CafeBazaar not installed", e.getMessage());
        }
    }

    /**
     * Reads the packageName argument, trimmed, so " com.x " becomes "com.x"; a missing or blank
     * value falls back to the host app's own package name, or to an empty string when no Activity
     * is attached.
     */
    public String getPackageNameArg(@NonNull MethodCall call) {
        String packageName = call.argument("packageName");
        String trimmed = packageName == null ? null : trimSpaces(packageName);
        if (trimmed == null || trimmed.isEmpty()) {
            String appPackage = activity == null ? null : activity.getPackageName();
            return appPackage == null ? "" : appPackage;
        }
        return trimmed;
    }

    // Strips whitespace and Unicode space characters from both ends.
    private static String trimSpaces(String value) {
        // Example: for a leading no-break space followed by "ab " start stops at 1 and end at 2,
        // giving "ab"; an all-space or empty string leaves start past end and yields "".
        int start = 0;
        int end = value.length() - 1;
        while (start <= end && isSpace(value.charAt(start))) {
            start++;
        }
        while (end >= start && isSpace(value.charAt(end))) {
            end--;
        }
        return value.substring(start, end + 1);
    }

    private static boolean isSpace(char c) {
        // isWhitespace alone rejects no-break spaces such as U+00A0, which isSpaceChar accepts, so
        // both are checked.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // From here result is always the wrapper, which is why the casts to ResultWrapper below
        // cannot fail.
        result = new ResultWrapper(result);
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            // isLoggedIn and getLatestVersion are recognized but answered with notImplemented.
            case "isLoggedIn":
                result.notImplemented();
                break;
            case "openLogin":
                startBazaarIntent((ResultWrapper) result, "bazaar://login", Intent.ACTION_VIEW);
                break;
            case "getLatestVersion":
                result.notImplemented();
                break;
            case "isInstalledFromBazaar":
                result.success(isInstalledFromBazaar());
                break;
            case "checkBazaarUpdate": {
                Context context = activity;
                if (context == null) {
                    result.error("checkBazaarUpdate", "Plugin is not attached to an Activity", null);
                    return;
                }
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    result.error("checkBazaarUpdate", "Plugin is not attached to an Activity", null);
                    return;
                }
                // Update checks are attempted only for installs made through Bazaar; others get a
                // success map with status unavailable rather than an error.
                if (!isInstalledFromBazaar()) {
                    result.success(MapsKt.mapOf(
                            TuplesKt.to("status", "unavailable"),
                            TuplesKt.to("message", "not_installed_from_bazaar")
                    ));
                    break;
                }
                try {
                    // The wrapped result goes to the callback, so this branch sends no reply
                    // itself unless checkUpdate throws, in which case the exception message is
                    // returned in an unavailable map.
                    UpdateManager.checkUpdate(appContext, new UpdateCheckCallback((ResultWrapper) result));
                } catch (Exception e) {
                    result.success(MapsKt.mapOf(
                            TuplesKt.to("status", "unavailable"),
                            TuplesKt.to("message", e.getMessage())
                    ));
                }
                break;
            }
            case "updateApplication": {
                Context context = activity;
                if (context == null) {
                    result.error("updateApplication", "Plugin is not attached to an Activity", null);
                    return;
                }
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    result.error("updateApplication", "Plugin is not attached to an Activity", null);
                    return;
                }
                try {
                    // Answers true once startUpdate returns without throwing; failures become an
                    // updateApplication error carrying the exception message.
                    UpdateManager.startUpdate(appContext);
                    result.success(true);
                } catch (Exception e) {
                    result.error("updateApplication", "Failed to trigger Bazaar update", e.getMessage());
                }
                break;
            }
            case "openDetail":
                startBazaarIntent((ResultWrapper) result,
                        "bazaar://details?id=" + getPackageNameArg(call),
                        Intent.ACTION_VIEW);
                break;
            case "openCommentForm":
                // Same details URI as openDetail; only the EDIT action differs.
                startBazaarIntent((ResultWrapper) result,
                        "bazaar://details?id=" + getPackageNameArg(call),
                        Intent.ACTION_EDIT);
                break;
            case "openDeveloperPage":
                String developerId = call.argument("developerId");
                // A missing developerId still launches the collection link with an empty aid
                // value.
                if (developerId == null) developerId = "";
                startBazaarIntent((ResultWrapper) result,
                        "bazaar://collection?slug=by_author&aid=" + developerId,
                        Intent.ACTION_VIEW);
                break;
            case "requestReviewAfterLaunches": {
                Context context = activity;
                if (context == null) {
                    // Without an Activity nothing is counted and the answer is false.
                    result.success(false);
                    return;
                }
                Integer thresholdObj = call.argument("threshold");
                // Threshold defaults to 5 and is raised to at least 1, so 0 or negative values act
                // like 1.
                int threshold = thresholdObj != null ? thresholdObj : 5;
                if (threshold < 1) {
                    threshold = 1;
                }
                Boolean onlyOnceObj = call.argument("onlyOnce");
                // onlyOnce defaults to true when the argument is absent.
                boolean onlyOnce = onlyOnceObj != null ? onlyOnceObj : true;

                SharedPreferences prefs = context.getSharedPreferences("cafebazaar_flutter", Context.MODE_PRIVATE);
                // Once the flag is set and onlyOnce holds, later calls return false before the
                // counter is touched.
                if (onlyOnce && prefs.getBoolean("review_requested", false)) {
                    result.success(false);
                    return;
                }

                // The counter grows by one on every call that passes the flag check. With
                // threshold 3, calls one and two return false and call three opens the review
                // screen; with onlyOnce false, every later call opens it too because the count
                // stays at or above the threshold.
                int count = prefs.getInt("review_launch_count", 0) + 1;
                prefs.edit().putInt("review_launch_count", count).apply();
                if (count < threshold) {
                    result.success(false);
                    return;
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_EDIT,
                            Uri.parse("bazaar://details?id=" + getPackageNameArg(call)))
                            .setPackage("com.farsitel.bazaar");
                    context.startActivity(intent);
                    if (onlyOnce) {
                        // The flag is written only after startActivity succeeds, so a failed
                        // launch is retried on the next call.
                        prefs.edit().putBoolean("review_requested", true).apply();
                    }
                    result.success(true);
                } catch (Exception e) {
                    // Launch failures answer false rather than an error, unlike startBazaarIntent.
                    result.success(false);
                }
                break;
            }
            default:
                // Unknown method names answer notImplemented.
                result.notImplemented();
        }
    }
}
