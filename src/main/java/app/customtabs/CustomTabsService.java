/*
 * Defines the client side of a Binder service protocol: four calls that each return a boolean.
 * Stub.asInterface picks the cheapest way to reach a service binder. It returns the service object
 * itself when it lives in this process, and otherwise wraps the binder in a Proxy. Each Proxy
 * method does the same steps: it takes two pooled parcels, writes the interface token and
 * arguments, and sends them with a fixed transaction code. It then reads an exception marker and
 * an int result, and recycles both parcels in finally. When transact returns false and a default
 * implementation is set, the call is handed to it instead.
 */
package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface CustomTabsService extends IInterface {

    boolean newSession(CustomTabsCallback callback)  throws RemoteException;

    boolean warmup(long flags)  throws RemoteException;

    boolean bindCallbackExtras(CustomTabsCallback callback, Bundle extras)  throws RemoteException;

    boolean mayLaunchUrl(CustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles)
            throws RemoteException;

    public abstract static class Stub extends Binder implements CustomTabsService {

        /**
         * Returns Proxy.defaultImpl, which stays null until something assigns it. While it is
         * null, Proxy calls never delegate.
         */
        public static CustomTabsService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * A null binder gives null. A same-process binder registered under the descriptor is
         * returned without marshalling. Any other binder gets a new Proxy on each call.
         */
        public static CustomTabsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface anIInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
                // The instanceof test is false for null and for a local interface of another type,
                // and both cases get a Proxy.
                return (anIInterface != null && anIInterface instanceof CustomTabsService) ? (CustomTabsService)anIInterface : new Proxy(binder);
            }
        }

        private static class Proxy implements CustomTabsService {

            /**
             * Every transaction goes to this binder, and asBinder hands it back so the proxy can
             * be passed on.
             */
            private IBinder remote;

            public static CustomTabsService defaultImpl;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean newSession(CustomTabsCallback callback) throws RemoteException {

                // Parcels come from a shared pool. The finally block returns both even when
                // transact or readException throws, or when the call returns early through the
                // default implementation.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result;

                try {
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // The callback goes across as a binder reference, so the service can call back
                    // into a CustomTabsCallback stub. A null callback is written as a null binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    IBinder binder = remote;
                    boolean success = false;

                    // Code 3 must match the service's handler for newSession. The other calls use
                    // 2 for warmup, 10 for bindCallbackExtras and 4 for mayLaunchUrl.
                    if (!binder.transact(3, _data, _reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().newSession( callback);
                    } else {
                        // readException rethrows any exception the service reported, so the result
                        // int is read only after a successful call.
                        _reply.readException();

                        if (_reply.readInt() != 0) {
                            success = true;
                        }

                        result = success;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result;

                try {
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // flags is written as a 64-bit long, so the receiver must read a long in the
                    // same position.
                    _data.writeLong(flags);

                    IBinder binder = remote;
                    boolean success = false;

                    if (!binder.transact(2, _data, _reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().warmup(flags);
                    } else {
                        _reply.readException();

                        if (_reply.readInt() != 0) {
                            success = true;
                        }

                        result = success;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public boolean bindCallbackExtras(CustomTabsCallback callback, Bundle bundle) throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {

                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    // A nullable bundle is written as 1 plus its contents, or as 0 alone. This is
                    // the same flag convention that CustomTabsCallback.Stub reads.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (!remote.transact(10, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().bindCallbackExtras(callback, bundle);
                    } else {
                        reply.readException();

                        result = reply.readInt() != 0;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean mayLaunchUrl(CustomTabsCallback callback, Uri uri, Bundle extras, List<Bundle> list) throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {

                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // writeTypedList writes the list size followed by each element. For example, a
                    // non-null uri, null extras and an empty list produce token, binder, 1, uri,
                    // 0, 0.
                    data.writeTypedList(list);

                    if (!remote.transact(4, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().mayLaunchUrl(callback, uri, extras, list);
                    } else {
                        reply.readException();

                        result = reply.readInt() != 0;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
