/*
 * Tells another process that a playlist download finished or was cancelled, naming the playlist by
 * a server id string and a local long id. Stub.asInterface returns the local object when the
 * binder is in this process and otherwise wraps it in a Proxy. Each Proxy call writes the
 * interface token, then its fields in order (success as an int where present, the string, then the
 * long) and transacts with that method's code. Stub.onTransact checks the token, reads the same
 * fields in the same order and calls the subclass's implementation.
 */
package com.elrador.droid.services;

import android.os.IBinder;

public interface IZumoServiceDownloadPlaylistCallback extends android.os.IInterface {
    /**
     * Implementation of ZumoServiceDownloadPlaylistCallback that allows
     * download events to be communicated back to any IPC that needs to
     * be notified.
     */
    public static abstract class Stub extends android.os.Binder implements com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback {
        /**
         * Token that opens every request and is checked on receipt; the constructor also registers
         * this object under it for local lookup.
         */
        private static final java.lang.String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // This registration is what queryLocalInterface in asInterface finds for callers in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback interface,
         * generating a proxy if needed.
         */
        public static com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            // A match is this process's own Stub, so it is returned as is and calls skip parceling
            // entirely.
            if (((iin != null) && (iin instanceof com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback))) {
                return ((com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback) iin);
            }
            // Any other binder belongs to another process; a fresh Proxy wraps it on each call.
            return new com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDownloadDidFinish: {
                    // Throws if the token written by the Proxy does not equal DESCRIPTOR, which
                    // stops a request for another interface from being read as this one.
                    data.enforceInterface(DESCRIPTOR);
                    boolean success;
                    // The Proxy encodes success as 1 or 0; any nonzero int counts as true.
                    success = (0 != data.readInt());
                    java.lang.String serverIdForCallback;
                    serverIdForCallback = data.readString();
                    long localPlaylistIdForCallback;
                    // Parcel fields carry no names and are read by position, so this must stay a
                    // readLong after the string to match the Proxy's writeString then writeLong.
                    localPlaylistIdForCallback = data.readLong();
                    this.onDownloadDidFinish(success, serverIdForCallback, localPlaylistIdForCallback);
                    // Reached only after the callback returns normally; the Proxy's readException
                    // then has nothing to rethrow.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDownloadWasCancelled: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String serverIdForCallback;
                    serverIdForCallback = data.readString();
                    long localPlaylistIdForCallback;
                    localPlaylistIdForCallback = data.readLong();
                    this.onDownloadWasCancelled(serverIdForCallback, localPlaylistIdForCallback);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onDownloadDidFinish(boolean success, java.lang.String serverIdForCallback, long localPlaylistIdForCallback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((success) ? (1) : (0)));
                    _data.writeString(serverIdForCallback);
                    _data.writeLong(localPlaylistIdForCallback);
                    // Flag 0 makes the call two-way, so this thread blocks until the remote side
                    // has run onDownloadDidFinish and filled the reply.
                    mRemote.transact(Stub.TRANSACTION_onDownloadDidFinish, _data, _reply, 0);
                    // Rethrows on the calling side any exception the remote side wrote into the
                    // reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool whether or not transact or readException
                    // threw.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadWasCancelled(java.lang.String serverIdForCallback, long localPlaylistIdForCallback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serverIdForCallback);
                    _data.writeLong(localPlaylistIdForCallback);
                    mRemote.transact(Stub.TRANSACTION_onDownloadWasCancelled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Numbered from FIRST_CALL_TRANSACTION; both ends dispatch on these constants, so changing
         * their order changes which method a given code reaches.
         */
        static final int TRANSACTION_onDownloadDidFinish = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDownloadWasCancelled = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * Implemented by Stub subclasses and reached through onTransact when called from another
     * process.
     */
    public void onDownloadDidFinish(boolean success, java.lang.String serverIdForCallback, long localPlaylistIdForCallback) throws android.os.RemoteException;

    public void onDownloadWasCancelled(java.lang.String serverIdForCallback, long localPlaylistIdForCallback) throws android.os.RemoteException;
}
