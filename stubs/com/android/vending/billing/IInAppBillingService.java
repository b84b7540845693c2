/*
 * Play in-app billing v3 interface, hand-written in place of the code the aidl tool would make
 * (the Maven build has no aidl). Only the members the app calls are declared; the transaction
 * codes keep the AIDL order (isBillingSupported, getSkuDetails, getBuyIntent, getPurchases,
 * consumePurchase), so getBuyIntent is FIRST_CALL_TRANSACTION + 2 and getPurchases + 3.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService) return (IInAppBillingService) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			Bundle oResultado;
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getBuyIntent: {
				data.enforceInterface(DESCRIPTOR);
				int iVersion = data.readInt();
				String sPaquete = data.readString();
				String sSku = data.readString();
				String sTipo = data.readString();
				oResultado = getBuyIntent(iVersion, sPaquete, sSku, sTipo, data.readString());
				break;
			}
			case TRANSACTION_getPurchases: {
				data.enforceInterface(DESCRIPTOR);
				int iVersion = data.readInt();
				String sPaquete = data.readString();
				String sTipo = data.readString();
				oResultado = getPurchases(iVersion, sPaquete, sTipo, data.readString());
				break;
			}
			default:
				// Codes of the undeclared AIDL methods (isBillingSupported, getSkuDetails,
				// consumePurchase) reach Binder.onTransact here, which returns false for them,
				// while the real billing stub answers them.
				return super.onTransact(code, data, reply, flags);
			}
			reply.writeNoException();
			if (oResultado != null) {
				reply.writeInt(1);
				oResultado.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return Llamar(TRANSACTION_getBuyIntent, data);
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return Llamar(TRANSACTION_getPurchases, data);
			}

			private Bundle Llamar(int iCodigo, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(iCodigo, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
