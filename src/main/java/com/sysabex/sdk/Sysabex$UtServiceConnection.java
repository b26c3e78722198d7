package com.sysabex.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.models.PackageInfo;
import com.sysabex.common.utils.TransactCode;

/**
 * Bridges SDK calls to the bound service. Every call is a no-op while mBinder is null, i.e. before
 * onServiceConnected or after onServiceDisconnected. Binder errors are printed and swallowed,
 * never rethrown.
 */
class Sysabex$UtServiceConnection implements ServiceConnection {

	final Sysabex sysabex;
	
	Sysabex$UtServiceConnection(Sysabex sysabex) {
		this.sysabex = sysabex;
	}
	
	final void hideUtButton() {
		if (sysabex.mBinder != null) {
			try {
				// Flags 0 makes this a two-way call that waits for the service to reply. The empty
				// parcels carry no payload.
				sysabex.mBinder.transact(TransactCode.HIDE_UT_BUTTON.getValue(), Parcel.obtain(), Parcel.obtain(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final void hideUtPage() {
		if (sysabex.mBinder != null) {
			try {
				sysabex.mBinder.transact(TransactCode.HIDE_UT_PAGE.getValue(), Parcel.obtain(), Parcel.obtain(), 0);	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	final void openUtPage() {
		if (sysabex.mBinder != null) {
			try {
				sysabex.mBinder.transact(TransactCode.OPEN_UT_PAGE.getValue(), Parcel.obtain(), Parcel.obtain(), 0);	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showUtButton() {
		if (sysabex.mBinder != null) {
			try {
				sysabex.mBinder.transact(TransactCode.SHOW_UT_BUTTON.getValue(), Parcel.obtain(), Parcel.obtain(), 0);	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	final void takeScreenshot() {
		if (sysabex.mBinder != null) {
			try {
				sysabex.mBinder.transact(TransactCode.TAKE_SCREENSHOT.getValue(), Parcel.obtain(), Parcel.obtain(), 0);	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	final void terminateConnection() {
		if (sysabex.mBinder != null) {
			try {
				sysabex.mBinder.transact(TransactCode.TERMINATE.getValue(), Parcel.obtain(), Parcel.obtain(), 0);	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The service reads fields in write order: locking mode, activation mode, then the int.
	 * Reordering breaks the reader.
	 */
	public void init(LockingMode lockingMode, ActivationMode activationMode) {
		if (sysabex.mBinder != null) {
			Parcel data = Parcel.obtain();
			data.writeSerializable(lockingMode);
			data.writeSerializable(activationMode);
			data.writeInt(1248);
			try {
				sysabex.mBinder.transact(TransactCode.INIT_CHANGED.getValue(), data, Parcel.obtain(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
			
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be stored first, because sendPackageInfo does nothing while mBinder is
		// null.
		sysabex.mBinder = service;
		sendPackageInfo();							
	}

	/**
	 * The binder is cleared before teardown so calls made during closeUtService or terminate skip
	 * the dead service.
	 */
	public void onServiceDisconnected(ComponentName name) {
		
		sysabex.mBinder = null;
		sysabex.closeUtService();
		sysabex.terminate();
	}

	public void postIssue(ExtraDataMap dataMap) {
	
		if (this.sysabex.mBinder != null) {	
			Parcel data = Parcel.obtain();
			data.writeSerializable(dataMap);
			try {
				sysabex.mBinder.transact(TransactCode.ISSUE.getValue(), data, Parcel.obtain(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void screenSaved(String url) {
		
		if (sysabex.mBinder != null) {
			try {
				Parcel data = Parcel.obtain();
				data.writeString(url);
				sysabex.mBinder.transact(TransactCode.SCREENSHOT_SAVED.getValue(), data, Parcel.obtain(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Nothing is sent for a null throwable. Payload order is throwable, crash type, data map.
	 */
	public void sendCrash(Throwable throwable, String crashType, ExtraDataMap dataMap) {
		
		if (sysabex.mBinder != null && throwable != null) {
			try {
				Parcel data = Parcel.obtain();
				// writeValue stores a Throwable as a Serializable.
				data.writeValue(throwable);
				data.writeString(crashType);
				data.writeSerializable(dataMap);
				sysabex.mBinder.transact(TransactCode.CRASH.getValue(), data, Parcel.obtain(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendLogs(String tag) {
		if (sysabex.mBinder != null) {
			Parcel data = Parcel.obtain();
	        data.writeString(tag);
			try {
				sysabex.mBinder.transact(TransactCode.LOGS.getValue(), data, Parcel.obtain(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Takes a snapshot of the Sysabex static settings at call time. Later changes to them are
	 * not sent until this runs again.
	 */
	public void sendPackageInfo() {
		
		if (sysabex.mBinder != null) {
			
			try {
				PackageInfo packageInfo = new PackageInfo();
				packageInfo.setActivationMode(Sysabex.mActivationMode);
				packageInfo.setLockingMode(Sysabex.mLockingMode);
				packageInfo.setIsIgnored(Sysabex.mIsIgnore);
				packageInfo.setAppDir(Sysabex.mAppDir);
				packageInfo.setAppInfo(Sysabex.mAppInfo);
				packageInfo.setLibInfo(Sysabex.mLibInfo);
				Parcel data = Parcel.obtain();
				data.writeSerializable(packageInfo);
				// The same int trailer init writes follows the serialized object.
				data.writeInt(1248);
				sysabex.mBinder.transact(TransactCode.PACKAGE_INFO.getValue(), data, Parcel.obtain(), 0);
				data.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
