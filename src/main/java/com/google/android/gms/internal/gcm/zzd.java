/*
 * Wraps a binder and its interface descriptor so that callers can make Binder calls. zzd() returns
 * a Parcel already stamped with the descriptor token, and the caller writes its arguments into it.
 * The caller then passes the Parcel to zze for a one-way call, or to zzd(int, Parcel) for a
 * blocking call.
 */
package com.google.android.gms.internal.gcm;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzd implements IInterface {
    private final IBinder zzd;
    private final String zze_2;

    protected zzd(IBinder binder, String descriptor) {
        this.zzd = binder;
        this.zze_2 = descriptor;
    }

    protected final Parcel zzd() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.zze_2);
        return data;
    }

    protected final void zze(int code, Parcel data) throws RemoteException {
        try {
            // Flag 1 makes the call one-way, so no reply parcel is passed. The data parcel is
            // recycled even when transact throws.
            this.zzd.transact(code, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    protected final void zzd(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.zzd.transact(code, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply. Both parcels are still
            // recycled in the finally block.
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this.zzd;
    }
}
