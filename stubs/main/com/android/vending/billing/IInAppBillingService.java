/*
 * Stand-in for Google Play's In-App Billing v3 AIDL interface (written here in the shape that the
 * AIDL tool generates: interface, Stub, Proxy), with the calls the app makes. The service behind it
 * is Google Play and is not rebuilt; whoever binds a Stub decides what it answers.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * The codes skip FIRST_CALL_TRANSACTION + 1, which the published AIDL interface gives to
         * getSkuDetails; this stub declares no such method, so that code falls to
         * super.onTransact.
         */
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
            case TRANSACTION_isBillingSupported:
                int supported = isBillingSupported(data.readInt(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeInt(supported);
                return true;
            case TRANSACTION_getBuyIntent:
                Bundle buy = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(),
                        data.readString());
                reply.writeNoException();
                // AIDL-generated code writes a Bundle result as a 1 or 0 flag followed by
                // writeToParcel; this stub uses writeBundle, and its Proxy reads the result with
                // readBundle.
                reply.writeBundle(buy);
                return true;
            case TRANSACTION_getPurchases:
                Bundle owned = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeBundle(owned);
                return true;
            case TRANSACTION_consumePurchase:
                int consumed = consumePurchase(data.readInt(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeInt(consumed);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        if (arg instanceof Integer) {
                            data.writeInt((Integer) arg);
                        } else {
                            data.writeString((String) arg);
                        }
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    // Only data is recycled here, and reply is returned unrecycled, whereas
                    // generated proxies read the result first and then recycle both parcels.
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                return call(TRANSACTION_isBillingSupported, apiVersion, packageName, type).readInt();
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                return call(TRANSACTION_getBuyIntent, apiVersion, packageName, sku, type, developerPayload)
                        .readBundle(getClass().getClassLoader());
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                    throws RemoteException {
                return call(TRANSACTION_consumePurchase, apiVersion, packageName, purchaseToken).readInt();
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                return call(TRANSACTION_getPurchases, apiVersion, packageName, type, continuationToken)
                        .readBundle(getClass().getClassLoader());
            }
        }
    }
}
