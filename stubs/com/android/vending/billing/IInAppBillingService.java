// Stand-in for Google Play's IInAppBillingService (in-app billing v3 binder): answers unpaid, no purchase is ever made by it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null : new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** No store on this machine: a buy never starts and nothing is owned. */
        static final class Unpaid extends Stub {
            static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) throws RemoteException {
                throw new RemoteException("No purchase on this machine: " + sku);
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
            }
        }
    }
}
