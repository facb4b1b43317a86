/*
 * Keeps one process-wide connection to the fiscal core service, bound by explicit package and
 * class name, and sends it Android Message commands through Messengers. connectService starts an
 * asynchronous bind, and the ServiceConnection callbacks set the outgoing messenger and the bound
 * flag. sendCommand therefore works only after onServiceConnected has run. Each sent message
 * carries the receiving messenger given at creation, and replies can be stored as text through the
 * synchronized accessors.
 */
package it.brasabex.library.printerlibrary.axon.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class ServiceCommunication {

	private static final String TAG = "ServiceComm";

	public static final int MSG_PROTOCOL = 1;
	public static final int MSG_KEYBOARD = 2;
	public static final int MSG_DISPLAY = 3;
	public static final int MSG_CONFIGURATION = 4;

	public static final String SERVICE_CLS_NAME = "com.apesse.d1.fiscal_core.FiscalCoreService";
	public static final String SERVICE_NO_PKG_CLS_NAME = "FiscalCoreService";
	private static final String SERVICE_PKG_NAME = "com.apesse.d1.fiscal_core";

	/**
	 * Created lazily by the two-argument getIstance; the no-argument getIstance returns null until
	 * then.
	 */
	private static ServiceCommunication istance;

	private final Context mCont;
	private boolean mBound;
	private boolean mBindRequested;
	private Messenger mServiceRx;
	private Messenger mServiceTx;
	private String replyPacketData = null;

	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mServiceTx = new Messenger(service);
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mServiceTx = null;
			mBound = false;
		}
	};

	/**
	 * Private so that instances come only from getIstance.
	 */
	private ServiceCommunication(Context cont, Messenger rx) {
		mCont = cont;
		mServiceRx = rx;
	}

	public synchronized String getReplyPacketData() {
		return replyPacketData;
	}

	public synchronized void setReplyPacketData(String data) {
		this.replyPacketData = data;
	}

	public static ServiceCommunication getIstance() {
		return istance;
	}

	public static ServiceCommunication getIstance(Context cont, Messenger rx) {
		// Only the first call's context and messenger are kept; later arguments are ignored.
		if (istance == null)
			istance = new ServiceCommunication(cont, rx);
		return istance;
	}

	public void connectService() {
		Intent i = new Intent();
		i.setComponent(new ComponentName(SERVICE_PKG_NAME, SERVICE_CLS_NAME));
		// A true result only means the bind was requested; mBound becomes true later, in
		// onServiceConnected.
		if (mCont.bindService(i, mConnection, Context.BIND_AUTO_CREATE))
			mBindRequested = true;
		else
			Log.e(TAG, "Cannot bind service");
	}

	public void disconnectService() {
		// Unbinds only after a successful bind request, since Android throws when asked to unbind
		// a connection it never registered.
		if (mBindRequested) {
			mCont.unbindService(mConnection);
			mBindRequested = false;
			mBound = false;
		}
	}

	public void sendCommand(Message msg) throws RemoteException {
		// Fails fast with a RemoteException before the connection exists or when the message is
		// null.
		if (!this.mBound || msg == null)
			throw new RemoteException();

		// Setting replyTo lets the service answer through the receiving messenger supplied at
		// creation.
		msg.replyTo = mServiceRx;
		mServiceTx.send(msg);
	}

	public boolean ismBound() {
		return mBound;
	}
}
