/*
 * Binder plumbing for a one-method callback that carries a processed UAF response back as an
 * Intent. A caller in the same process gets the Stub itself from asInterface. A caller in another
 * process gets a Proxy instead: it parcels the Intent and sends it one-way, and the remote Stub's
 * onTransact unpacks it and calls onResult. Both sides must use the same descriptor string and
 * transaction code for a call to match.
 */
package org.braderix.aidl;

import android.content.Intent;
import android.os.RemoteException;

/**
 * Binder callback for UAF operations.<br>
 * The client service answers a request given to {@link IUAFOperation#process}
 * through this listener.<br>
 */
public interface IUAFResponseListener extends android.os.IInterface {

	/**
	 * Receives the processed UAF response.<br>
	 *
	 * @param uafResponse Processed UAF response message as Intent class.
	 */
	void onResult(Intent uafResponse) throws RemoteException;


	/** Local-side IPC implementation stub class. */
	abstract class Stub extends android.os.Binder implements
			IUAFResponseListener {

		public Stub() {
			this.attachInterface(this, "org.braderix.aidl.IUAFResponseListener");
		}

		/**
		 * Cast an IBinder object into an
		 * IUAFResponseListener interface,
		 * generating a proxy if needed.
		 */
		public static IUAFResponseListener asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A hit here means the binder lives in this process, so calls go straight to the
			// object without any parceling.
			android.os.IInterface iin = obj.queryLocalInterface("org.braderix.aidl.IUAFResponseListener");
			if (((iin != null) && (iin instanceof IUAFResponseListener))) {
				return ((IUAFResponseListener) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("org.braderix.aidl.IUAFResponseListener");
				return true;
			}
			// The caller's interface token is checked first. Then the presence flag the Proxy
			// writes is read: 0 means a null Intent, and any other value means an Intent follows.
			case android.os.IBinder.FIRST_CALL_TRANSACTION: {
				data.enforceInterface("org.braderix.aidl.IUAFResponseListener");
				android.content.Intent _arg0;

				if ((0 != data.readInt())) {
					_arg0 = android.content.Intent.CREATOR.createFromParcel(
							data);
				} else {
					_arg0 = null;
				}

				this.onResult(_arg0);
				return true;
			}
			}
			// Any other code, such as the platform's ping or dump transactions, gets Binder's
			// default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IUAFResponseListener {

			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onResult(Intent uafResponse) throws RemoteException {

				android.os.Parcel _data = android.os.Parcel.obtain();

				try {

					_data.writeInterfaceToken("org.braderix.aidl.IUAFResponseListener");

					if ((uafResponse != null)) {
						_data.writeInt(1);
						uafResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}

					// FLAG_ONEWAY with no reply parcel means the call returns without waiting for
					// the listener, and nothing the listener throws comes back to this caller.
					mRemote.transact(android.os.IBinder.FIRST_CALL_TRANSACTION, _data, null,
							android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

		}
	}
}
