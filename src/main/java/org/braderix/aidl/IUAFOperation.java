package org.braderix.aidl;

import android.content.Intent;
import android.os.RemoteException;

/**
 * Binder interface for UAF operations.<br>
 * Client receives this interface as rawBinder by "service connected"
 * callback, and converts this interface object.<br>
 */
public interface IUAFOperation extends android.os.IInterface {

	/**
	 * Processes a UAF request.<br>
	 * Request and Response uses Intent class instance.<br>
	 * Request is processed Asynchronous, therefore processed result response 
	 * notifies client by {@link IUAFResponseListener} callback.<br>
	 * 
	 * @param uafRequest Received UAF request message as Intent class.
	 * @param uafCallback Asynchronous callback listener for processed UAF response
	 * as Intent class.
	 */
	void process(Intent uafRequest, IUAFResponseListener uafCallback) throws RemoteException;

	
	/** Local-side IPC implementation stub class. */
	abstract class Stub extends android.os.Binder implements
			IUAFOperation {

		public Stub() {
			this.attachInterface(this, "org.braderix.aidl.IUAFOperation");
		}

		/**
		 * Cast an IBinder object into an
		 * IUAFOperation interface,
		 * generating a proxy if needed.
		 */
		public static IUAFOperation asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process this returns the local object, so calls skip parceling.
			android.os.IInterface iin = obj.queryLocalInterface("org.braderix.aidl.IUAFOperation");
			if (((iin != null) && (iin instanceof IUAFOperation))) {
				return ((IUAFOperation) iin);
			}
			// Otherwise calls are marshalled across processes through the Proxy.
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("org.braderix.aidl.IUAFOperation");
				return true;
			}
			// This is the only call code. It must stay in step with the code the Proxy sends.
			case android.os.IBinder.FIRST_CALL_TRANSACTION: {
				// This checks the token written by writeInterfaceToken and throws if it differs.
				data.enforceInterface("org.braderix.aidl.IUAFOperation");
				android.content.Intent _arg0;

				// The 0/1 presence flag must be read in the same order the Proxy writes it.
				if ((0 != data.readInt())) {
					_arg0 = android.content.Intent.CREATOR.createFromParcel(
							data);
				} else {
					_arg0 = null;
				}

				IUAFResponseListener _arg1 = IUAFResponseListener.Stub
						.asInterface(data.readStrongBinder());

				this.process(_arg0, _arg1);

				// Nothing is written to reply, because the Proxy sends one-way with no reply
				// parcel.
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IUAFOperation {

			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void process(Intent uafRequest, IUAFResponseListener uafCallback) throws RemoteException {

				android.os.Parcel _data = android.os.Parcel.obtain();

				try {

					_data.writeInterfaceToken("org.braderix.aidl.IUAFOperation");

					if ((uafRequest != null)) {
						_data.writeInt(1);
						uafRequest.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}

					_data.writeStrongBinder(
							((uafCallback != null)
									? uafCallback.asBinder()
									: null));
					// With FLAG_ONEWAY the call returns without waiting. Results arrive only
					// through uafCallback, and exceptions thrown by process are not returned to
					// the caller.
					mRemote.transact(android.os.IBinder.FIRST_CALL_TRANSACTION, _data, null,
							android.os.IBinder.FLAG_ONEWAY);
				} finally {
					// The finally block recycles the parcel even when transact throws.
					_data.recycle();
				}
			}

		}
	}
}
