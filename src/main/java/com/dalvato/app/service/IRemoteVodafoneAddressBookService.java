/*
 * Binder interface that adds no methods of its own to IInterface. Stub is the service-side binder
 * and answers only the interface-descriptor query; asInterface returns the object itself when
 * caller and service share a process, or else wraps the remote binder in a Proxy that can only
 * return that binder and the descriptor. BootObserver uses this interface's class name as the
 * action of the intent that starts the service.
 */
package com.dalvato.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteVodafoneAddressBookService extends IInterface {

    public static abstract class Stub extends Binder implements IRemoteVodafoneAddressBookService {

        /**
         * Identifies this interface in binder transactions and in local-interface lookups.
         */
        private static final String DESCRIPTOR = "com.dalvato.app.service.IRemoteVodafoneAddressBookService";

        private static class Proxy implements IRemoteVodafoneAddressBookService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object to callers
            // in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteVodafoneAddressBookService
         * interface, generating a proxy if needed.
         */
        public static IRemoteVodafoneAddressBookService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder lives in this process, so no Proxy is needed.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteVodafoneAddressBookService))) {
                return ((IRemoteVodafoneAddressBookService) iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            // INTERFACE_TRANSACTION is answered with the descriptor; every other code falls
            // through to Binder's default handling.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
