/*
 * Binder interface exposing one query, isConnected(), whose Stub answers incoming transactions by
 * calling the implementing object's isConnected() and writing the result.
 */
package com.dalrorio.network;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface WiFiDaemonAidlInterface extends android.os.IInterface
{
	boolean isConnected() throws RemoteException;

	public static abstract class Stub extends android.os.Binder implements WiFiDaemonAidlInterface
	{
		/**
		 * Callers must write this token first; enforceInterface rejects a transaction whose token
		 * differs.
		 */
		private static final java.lang.String DESCRIPTOR = "com.dalrorio.network.IWiFiDaemonAidlInterface";

		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isConnected:
				data.enforceInterface(DESCRIPTOR);
				boolean result = this.isConnected();
				reply.writeNoException();
				// The boolean travels as an int, 1 for true and 0 for false, after the
				// no-exception header.
				reply.writeInt(result?1:0);
				return true;
			default:
				break;
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}
}
