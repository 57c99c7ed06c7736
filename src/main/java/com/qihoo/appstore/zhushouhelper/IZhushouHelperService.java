/*
 * Defines a Binder call contract with two requests, a download and a silent install by file path,
 * each answered with a boolean. On the service side, the nested Stub decodes incoming parcels and
 * dispatches them to the abstract methods. On the client side, its Proxy encodes the same
 * arguments and sends them through the remote binder. Both sides must use the same transaction
 * codes and write and read fields in the same order, or arguments are misread. Callers get an
 * instance through Stub.asInterface.
 */
package com.qihoo.appstore.zhushouhelper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IZhushouHelperService extends IInterface {

	public static abstract class Stub extends Binder implements IZhushouHelperService {
		/**
		 * Proxy writes this string as the interface token and onTransact checks it with
		 * enforceInterface; it is also the key for queryLocalInterface lookups.
		 */
		private static final java.lang.String DESCRIPTOR = "com.qihoo.appstore.zhushouhelper.IZhushouHelperService";

		/**
		 * The codes are counted up from FIRST_CALL_TRANSACTION; installForSilent is one above
		 * download, and both sides must agree on each value.
		 */
		static final int TRANSACTION_download = IBinder.FIRST_CALL_TRANSACTION;

		static final int TRANSACTION_installForSilent = IBinder.FIRST_CALL_TRANSACTION + 1;

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
			// to callers in the same process, so no parceling happens there.
			this.attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into an IZhushouHelperService interface, generating a proxy if needed. */
		public static IZhushouHelperService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null local interface means the binder lives in this process, so it is used
			// directly; otherwise a Proxy marshals every call.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IZhushouHelperService))) {
				return ((IZhushouHelperService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					// Descriptor queries are answered with the descriptor string alone, without a
					// no-exception header.
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_download: {
					// A parcel whose token does not match DESCRIPTOR is rejected with a
					// SecurityException before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					int _startType = data.readInt();
					String _from = data.readString();
					String _url = data.readString();
					String _iconUrl = data.readString();
					String _name = data.readString();
					String _ref = data.readString();
					String _log = data.readString();
					// Booleans travel as ints, so any nonzero value reads as true; Proxy writes 1
					// or 0.
					boolean _isBackgroundDownload = (0 != data.readInt());
					boolean _isAutoOpen = (0 != data.readInt());

					boolean _result = this.download(_startType, _from, _url, _iconUrl, _name, _ref, _log, _isBackgroundDownload, _isAutoOpen);
					// The no-exception header must come before the result, because Proxy calls
					// readException before it reads the int.
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_installForSilent: {
					data.enforceInterface(DESCRIPTOR);
					String _filePath = data.readString();
					boolean _result = this.installForSilent(_filePath);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
			}
			// Unknown codes go to the Binder default handling, which does not dispatch them to
			// these methods.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IZhushouHelperService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean download(int startType,
			                        String from,
			                        String url,
			                        String iconUrl,
			                        String name,
			                        String ref,
			                        String log,
			                        boolean isBackgroundDownload,
			                        boolean isAutoOpen) throws RemoteException {
				// Both parcels come from a pool and are recycled in the finally block, so they are
				// returned even when transact or readException throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					_data.writeInt(startType);
					_data.writeString(from);
					_data.writeString(url);
					_data.writeString(iconUrl);
					_data.writeString(name);
					_data.writeString(ref);
					_data.writeString(log);
					_data.writeInt(isBackgroundDownload ? 1 : 0);
					_data.writeInt(isAutoOpen ? 1 : 0);
					// Flag 0 makes this a blocking two-way call: the calling thread waits until
					// the service writes its reply.
					mRemote.transact(Stub.TRANSACTION_download, _data, _reply, 0);
					// Rethrows any exception the service wrote into the reply, so the result int
					// is only read after a clean header.
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean installForSilent(String filePath) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					_data.writeString(filePath);
					mRemote.transact(Stub.TRANSACTION_installForSilent, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	/**
	 * 下载
	 * @param iconUrl App的iconUrl
	 * @param name App的名字
	 * @param isBackgroundDownload 是否后台下载
	 * @param isAutoOpen 是否自动打开
	 */
	boolean download(int startType,
	                 String from,
	                 String url,
	                 String iconUrl,
	                 String name,
	                 String ref,
	                 String log,
	                 boolean isBackgroundDownload,
	                 boolean isAutoOpen) throws RemoteException;

	/**
	 * 静默安装
	 * @param filePath apk文件路径
	 */
	boolean installForSilent(String filePath) throws RemoteException;
}
