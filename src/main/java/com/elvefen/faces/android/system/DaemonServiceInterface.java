/*
 * Binder contract between app components and DaemonService. Stub is the service side: onTransact
 * reads each call's arguments from the incoming Parcel and dispatches to the abstract methods that
 * DaemonService implements. Proxy is the caller side: it writes the interface token and arguments
 * in the same order, makes a blocking transact, and reads any exception and result from the reply.
 * The descriptor string and the four transaction codes must agree on both sides.
 */
package com.elvefen.faces.android.system;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public	interface DaemonServiceInterface extends IInterface {
		public	abstract	class Stub	extends	Binder	implements	DaemonServiceInterface {
			/**
			 * Written first by each Proxy call and checked by enforceInterface, which rejects a
			 * call whose token differs.
			 */
			private static final String DESCRIPTOR =
				"com.elvefen.faces.android.system.DaemonServiceInterface";
			/**
			 * Codes are FIRST_CALL_TRANSACTION plus 0 to 3; changing one on only one side routes
			 * calls to the wrong method.
			 */
			static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
			static final int TRANSACTION_getIP = (IBinder.FIRST_CALL_TRANSACTION + 1);
			static final int TRANSACTION_saveDNSCache = (IBinder.FIRST_CALL_TRANSACTION + 2);
			static final int TRANSACTION_getIpFromCache =(IBinder.FIRST_CALL_TRANSACTION +3);

			public Stub() {
				// Registers this object under DESCRIPTOR so queryLocalInterface finds it for
				// in-process callers.
				this.attachInterface(this, DESCRIPTOR);
			}
			/**
			* Cast	an IBinder	object into	an DaemonServiceInterface	interface, 
			* generating a	proxy	if needed.
			*/
			public static	DaemonServiceInterface	asInterface(IBinder	obj) {
				// A null binder gives null.
				if	((obj==null))	{
					return	null;
				}
				// In the same process the stub itself is returned and calls are plain method
				// calls; across processes a Proxy wraps the binder.
				IInterface	iin = obj.queryLocalInterface(DESCRIPTOR);
				if((iin!=null)&&(iin	instanceof	DaemonServiceInterface))	{
					return	((DaemonServiceInterface)iin);
				}
				return	new	DaemonServiceInterface.Stub.Proxy(obj);
			}
			
			public IBinder asBinder() {
				return	this;
			}
			
			@Override
			public	boolean	onTransact(int	code, Parcel data,	Parcel	reply,
				int	flags)
			throws RemoteException	{
				String descriptor = DESCRIPTOR;
				switch	(code)	{
					// Answers the framework's descriptor query.
					case INTERFACE_TRANSACTION:{
						reply.writeString(descriptor);
						return true;
					}
					case TRANSACTION_sendMessage:{
						data.enforceInterface(descriptor);
						int	cmd = data.readInt();
						int	tag = data.readInt();
						Bundle argument = null;
						// A leading int says whether a Bundle follows: 0 means null, matching
						// Proxy.sendMessage, which writes 1 before a Bundle.
						if ((0 != data.readInt())){
							argument = Bundle.CREATOR.createFromParcel(data);
						}
						sendMessage(cmd,tag,argument);
						reply.writeNoException();
						return	true;
					}
					case TRANSACTION_getIP:{
						data.enforceInterface(descriptor);
						String hostName = data.readString();
						String ip = getIP(hostName);
						reply.writeNoException();
						reply.writeString(ip);
						return true;
					}
					case	TRANSACTION_saveDNSCache:{
						data.enforceInterface(descriptor);
						String	host = data.readString();
						String	ip = data.readString();
						saveDNSCache(host,ip);
						reply.writeNoException();
						return	true;
					}
					case	TRANSACTION_getIpFromCache:{
						data.enforceInterface(descriptor);
						String	host = data.readString();
						String	ip = getIpFromCache(host);
						reply.writeNoException();
						reply.writeString(ip);
						return	true;
					}
				}
				// Unknown codes go to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
			
			private static class Proxy implements DaemonServiceInterface {
				private IBinder mRemote;
				
				Proxy(IBinder remote) {
					mRemote = remote;
				}
				
				public IBinder asBinder() {
					return mRemote;
				}
				
				public String getInterfaceDescriptor() {
					return DESCRIPTOR;
				}
				
				public void sendMessage(int cmd, int tag, Bundle args) throws	RemoteException {
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					try {
						_data.writeInterfaceToken(DESCRIPTOR);
						_data.writeInt(cmd);
						_data.writeInt(tag);

						// Write order cmd, tag, null flag, Bundle must match the reads in
						// onTransact.
						if (args != null) {
							_data.writeInt(1);
							args.writeToParcel(_data, 0);
						} else {
							_data.writeInt(0);
						}
						// Flag 0 makes the call synchronous, so it waits until the service's
						// handler returns; readException rethrows an exception reported by the
						// other side.
						mRemote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
						_reply.readException();
					}	finally {
						// Both parcels go back to the pool even when transact throws.
						_reply.recycle();
						_data.recycle();
					}
				}

				@Override
				public String getIP(String hostName) throws RemoteException {
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					String ip = null;
					try {
						_data.writeInterfaceToken(DESCRIPTOR);
						_data.writeString(hostName);
						mRemote.transact(Stub.TRANSACTION_getIP, _data, _reply, 0);
						_reply.readException();
						ip = _reply.readString();
					}	finally {
						_reply.recycle();
						_data.recycle();
					}
					return ip;
				}

				@Override
				public	void	saveDNSCache(String	host, String ip) throws RemoteException {
					Parcel	data = Parcel.obtain();
					Parcel	reply = Parcel.obtain();
					try	{
						data.writeInterfaceToken(DESCRIPTOR);
						data.writeString(host);
						data.writeString(ip);
						mRemote.transact(TRANSACTION_saveDNSCache,	data,	reply,	0);
						reply.readException();
					} finally {
						reply.recycle();
						data.recycle();
					}
				}
				
				@Override
				public String	getIpFromCache(String host) throws RemoteException {
					Parcel	data = Parcel.obtain();
					Parcel	reply = Parcel.obtain();
					String ip = null;
					try	{
						data.writeInterfaceToken(DESCRIPTOR);
						data.writeString(host);
						mRemote.transact(TRANSACTION_getIpFromCache,	data,	reply,	0);
						reply.readException();
						ip = reply.readString();
					}	finally {
						reply.recycle();
						data.recycle();
					}
					return ip;
				}
			}
		}
			
		/**
		 * Each call can throw RemoteException when the binder call fails, as when the service's
		 * process has died.
		 */
		public void sendMessage(int	cmd, int tag, Bundle args)throws RemoteException;
		public String getIP(String hostName) throws RemoteException;
		public void	saveDNSCache(String host, String ip) throws RemoteException;
		public String getIpFromCache(String host) throws RemoteException;
}
