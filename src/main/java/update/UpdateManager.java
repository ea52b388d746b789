/*
 * Binds to the Bazaar app's update-check service and, once connected, sends one binder transaction
 * naming this package. It compares the returned version code with the installed one, reports the
 * outcome through the callback and then unbinds. A failed bind throws from checkUpdate itself and
 * never reaches the callback. startUpdate opens Bazaar's details page for this package as a new
 * task.
 */
package update;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import bridge.UpdateCheckCallback;

/**
 * Asks the Bazaar app for this app's newest version code, and opens Bazaar to update.
 */
public final class UpdateManager {
    /**
     * Returns as soon as the bind is requested. The callback runs later from onServiceConnected,
     * which Android calls on the main thread, and it is never called if the service never
     * connects.
     */
    public static void checkUpdate(Context context, UpdateCheckCallback callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    long latest = getVersionCode(service, context.getPackageName());
                    long installed = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
                    // Only a strictly greater code is an update: a latest of 9 against an
                    // installed 1 gives update_available, and 9 against 9 gives up_to_date.
                    if (latest > installed) {
                        callback.onUpdateAvailable(latest);
                    } else {
                        callback.onUpToDate();
                    }
                } catch (Exception e) {
                    // A failure in the transaction or the package lookup, including an exception
                    // the service wrote and readException rethrew, ends up here.
                    callback.onError(e.getMessage());
                } finally {
                    // Unbinding in finally drops the binding whatever the outcome, so each check
                    // binds once and onServiceDisconnected has nothing to clean up.
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.farsitel.bazaar.service.UpdateCheckService.BIND").setPackage("com.farsitel.bazaar");
        // A false result means no service matched the intent. The caller must catch this
        // exception, since the callback is not told.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Bazaar update service not found");
        }
    }

    // IUpdateCheckService.getVersionCode(String), the first call transaction in AIDL's wire form.
    private static long getVersionCode(IBinder service, String packageName) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.farsitel.bazaar.IUpdateCheckService");
        data.writeString(packageName);
        service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        // Rethrows any exception the service wrote, before the long is read.
        reply.readException();
        long versionCode = reply.readLong();
        reply.recycle();
        data.recycle();
        return versionCode;
    }

    public static void startUpdate(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity, such as the application,
        // start the page.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("bazaar://details?id=" + context.getPackageName()))
                .setPackage("com.farsitel.bazaar")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException if nothing in Bazaar's package handles the link.
        context.startActivity(intent);
    }
}
