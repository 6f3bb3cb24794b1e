/*
 * Lets a client read or switch whether a torch light is on through Android Binder, either in the
 * same process or across processes. A caller passes an IBinder to Stub.asInterface and gets back
 * either the local implementation or a Proxy. The Proxy writes the interface token and the
 * arguments into a Parcel, sends it with a transaction code, then reads back an exception marker
 * and any result. Stub.onTransact does the reverse on the serving side: it checks the token, calls
 * the real method, and writes the marker and the result. Both sides must agree on the codes and on
 * the order of reads and writes.
 */
package com.teltario.flashlight;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITorchLight extends IInterface{
    public boolean getTorchlightEnabled() throws RemoteException;
    public void setTorchlightEnabled(boolean isEnabled) throws RemoteException;

    abstract class Stub extends Binder implements ITorchLight {
        private static final String DESCRIPTOR = "com.teltario.flashlight.ITorchLight";
        /**
         * Each method's code is an offset from FIRST_CALL_TRANSACTION, and Proxy and onTransact
         * must use the same value, so renumbering changes the wire protocol for both ends.
         */
        private static final int TRANSACTION_GetTorchlightEnabled = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_SetTorchlightEnabled = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * A null binder gives null, and an object from this same process is returned as is, so
         * calls skip parceling entirely.
         */
        public static ITorchLight asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITorchLight) {
                return (ITorchLight) iin;
            }
            return new Proxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_GetTorchlightEnabled: {
                data.enforceInterface(DESCRIPTOR);
                boolean _ret = getTorchlightEnabled();
                reply.writeNoException();
                // The boolean travels as an int, 1 or 0, and the Proxy decodes it with a non-zero
                // test.
                reply.writeInt(_ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_SetTorchlightEnabled: {
                data.enforceInterface(DESCRIPTOR);
                // Any non-zero int is taken as true, matching the 1 or 0 that the Proxy writes.
                setTorchlightEnabled((0 != data.readInt()));
                reply.writeNoException();
                return true;
            }

            }
            // Codes not handled above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITorchLight {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public boolean getTorchlightEnabled() throws RemoteException {
                // Both Parcels come from the shared pool and go back in the finally block, even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_GetTorchlightEnabled, _data, _reply, 0);
                    // This rethrows any exception the serving side recorded, and it must come
                    // before readInt because the Stub writes its no-exception marker ahead of the
                    // result.
                    _reply.readException();
                    return (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setTorchlightEnabled(boolean isEnabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isEnabled ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_SetTorchlightEnabled, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
