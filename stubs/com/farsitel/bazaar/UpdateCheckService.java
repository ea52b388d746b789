// Stands in for the Bazaar app's update-check service on a device: answers
// IUpdateCheckService.getVersionCode(packageName) with the version code published for it here.
package com.farsitel.bazaar;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class UpdateCheckService extends Binder {
    public final Map<String, Long> versionCodes = new HashMap<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.farsitel.bazaar.IUpdateCheckService");
        reply.writeNoException();
        reply.writeLong(versionCodes.getOrDefault(data.readString(), 0L));
        return true;
    }
}
