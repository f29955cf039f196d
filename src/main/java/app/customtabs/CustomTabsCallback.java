/*
 * Defines both sides of the callback channel in a Binder-based custom tabs protocol. Implementers
 * fill in the six callback methods. Stub turns each incoming transaction into a call on one of
 * them. Its constructor registers the object under the descriptor string, so a lookup in the same
 * process gets the object itself. onTransact reads each code's arguments in a fixed order, calls
 * the matching method and writes a success marker. Only code 7 sends back a result bundle.
 */
package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface CustomTabsCallback extends IInterface {

    void notifyMessageChannelReady(Bundle extras) throws RemoteException;

    /**
     * This is the only callback with a return value, and Stub writes it into the reply for
     * transaction code 7.
     */
    Bundle callExtraWithResult(String method, Bundle args) throws RemoteException;

    void sendExtraCallback(String callbackName, Bundle args) throws RemoteException;

    void notifyNavigationEvent(int navigationEvent, Bundle extras) throws RemoteException;

    void sendPostMessage(String message, Bundle extras) throws RemoteException;

    void notifyRelationshipResult(int relation, Uri origin, boolean result, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements CustomTabsCallback {

        public Stub() {
            // attachInterface ties the descriptor to this object, so queryLocalInterface with the
            // same string returns it directly instead of a proxy.
            attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface query is answered with the descriptor alone, which lets a caller check
            // which protocol this binder speaks.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("android.support.customtabs.ICustomTabsCallback");
                return true;
            } else {
                // The variable is shared by all cases. Cases 4, 6 and 7 rely on it starting as null
                // when their bundle is absent.
                Bundle bundle = null;

                switch(code) {
                    // Code 2 carries an int event, then an int presence flag, then a Bundle only
                    // when the flag is nonzero. For example, event 5 with no extras arrives as
                    // token, 5, 0 and becomes notifyNavigationEvent(5, null).
                    case 2:
                        // enforceInterface throws a SecurityException when the caller's interface
                        // token does not match this descriptor, so mismatched callers never reach
                        // the method.
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        int navigationEvent = data.readInt();
                        bundle = null;
                        if (data.readInt() != 0) {
                            bundle = (Bundle) Bundle.CREATOR.createFromParcel(data);
                        }

                        this.notifyNavigationEvent(navigationEvent, bundle);
                        // writeNoException tells the caller's readException that the call
                        // succeeded; any reply data must come after it.
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        String callbackName = data.readString();
                        bundle = null;
                        if (data.readInt() != 0) {
                            bundle = (Bundle)Bundle.CREATOR.createFromParcel(data);
                        }

                        this.sendExtraCallback(callbackName, bundle);
                        reply.writeNoException();
                        return true;
                    // Code 4 carries only the optional extras bundle, with its presence flag.
                    case 4:
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        if (data.readInt() != 0) {
                            bundle = (Bundle)Bundle.CREATOR.createFromParcel(data);
                        }

                        this.notifyMessageChannelReady(bundle);
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        String message = data.readString();
                        bundle = null;
                        if (data.readInt() != 0) {
                            bundle = (Bundle)Bundle.CREATOR.createFromParcel(data);
                        }

                        this.sendPostMessage(message, bundle);
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        // Code 6 reads four fields in this exact order: relation int, flagged Uri,
                        // boolean as int, flagged Bundle. Reading them in any other order would
                        // misalign every later field.
                        int relation = data.readInt();
                        Uri uri;
                        if (data.readInt() != 0) {
                            uri = (Uri)Uri.CREATOR.createFromParcel(data);
                        } else {
                            uri = null;
                        }

                        boolean flag;
                        // The boolean travels as an int, and any nonzero value means true.
                        if (data.readInt() != 0) {
                            flag = true;
                        } else {
                            flag = false;
                        }

                        if (data.readInt() != 0) {
                            bundle = (Bundle)Bundle.CREATOR.createFromParcel(data);
                        }

                        this.notifyRelationshipResult(relation, uri, flag, bundle);
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        String method = data.readString();
                        if (data.readInt() != 0) {
                            bundle = (Bundle)Bundle.CREATOR.createFromParcel(data);
                        }

                        Bundle result = this.callExtraWithResult(method, bundle);
                        reply.writeNoException();
                        // The result uses the same presence-flag convention as the arguments: 1
                        // followed by the bundle, or 0 alone for null.
                        if (result != null) {
                            reply.writeInt(1);
                            result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }

                        return true;
                    default:
                        // Codes not listed, including 1, fall through to Binder's default
                        // handling.
                        return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            // Stub is itself the Binder, so it can be passed across processes as is.
            return this;
        }
    }
}
