/*
 * Carries news that a download for an artist and album pair finished or was cancelled, across a
 * Binder connection. A holder of an IBinder gets this interface from Stub.asInterface. When the
 * binder lives in another process, each Proxy call writes the interface token and its arguments
 * into a Parcel and sends it under a numbered transaction code. Stub.onTransact checks the token,
 * reads the arguments back in the same order and calls the method that a Stub subclass implements.
 * The write order in Proxy and the read order in onTransact must stay in step.
 */
package com.elrador.droid.services;

import android.os.IBinder;

public interface IZumoServiceDownloadMusicGroupCallback extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback {
        /**
         * Interface token written at the head of every request and checked on receipt; it is also
         * the key under which the constructor registers this object for local lookup.
         */
        private static final java.lang.String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering here lets queryLocalInterface in asInterface find this object again, so
            // in-process callers get it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback interface,
         * generating a proxy if needed.
         */
        public static com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            // A non-null match means the binder is a Stub in this process, so calls reach it
            // without any parceling.
            if (((iin != null) && (iin instanceof com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback))) {
                return ((com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback) iin);
            }
            return new com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback.Stub.Proxy(obj);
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
                    // Throws if the token at the head of the parcel differs from DESCRIPTOR, so a
                    // request meant for another interface is never read as this one.
                    data.enforceInterface(DESCRIPTOR);
                    boolean success;
                    // The Proxy sends 1 or 0; any nonzero value reads as true.
                    success = (0 != data.readInt());
                    java.lang.String artistNameForCallback;
                    artistNameForCallback = data.readString();
                    java.lang.String albumNameForCallback;
                    albumNameForCallback = data.readString();
                    this.onDownloadDidFinish(success, artistNameForCallback, albumNameForCallback);
                    // Only reached when the callback returns normally, so the Proxy's
                    // readException finds nothing to rethrow.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDownloadWasCancelled: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String artistNameForCallback;
                    artistNameForCallback = data.readString();
                    java.lang.String albumNameForCallback;
                    albumNameForCallback = data.readString();
                    this.onDownloadWasCancelled(artistNameForCallback, albumNameForCallback);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above are left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback {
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
            public void onDownloadDidFinish(boolean success, java.lang.String artistName, java.lang.String albumName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((success) ? (1) : (0)));
                    _data.writeString(artistName);
                    _data.writeString(albumName);
                    // Flag 0 makes this a two-way call: the thread waits until the remote
                    // onTransact has run the callback, then readException rethrows any exception
                    // the reply records.
                    mRemote.transact(Stub.TRANSACTION_onDownloadDidFinish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels come from a shared pool, so both go back here whether or not
                    // transact threw.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadWasCancelled(java.lang.String artistName, java.lang.String albumName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(artistName);
                    _data.writeString(albumName);
                    mRemote.transact(Stub.TRANSACTION_onDownloadWasCancelled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, and Proxy and onTransact both use these
         * constants, so a caller and a receiver with different numbering would dispatch to the
         * wrong method.
         */
        static final int TRANSACTION_onDownloadDidFinish = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDownloadWasCancelled = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public void onDownloadDidFinish(boolean success, java.lang.String artistName, java.lang.String albumName) throws android.os.RemoteException;

    public void onDownloadWasCancelled(java.lang.String artistName, java.lang.String albumName) throws android.os.RemoteException;
}
