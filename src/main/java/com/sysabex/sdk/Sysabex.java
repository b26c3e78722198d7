package com.sysabex.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.AppInfo;
import com.sysabex.common.models.LibraryInfo;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.utils.Const;
import com.sysabex.common.utils.TransactCode;
import com.sysabex.sdk.tools.Log;
import com.sysabex.sdk.tools.MetadataReader;
import com.sysabex.sdk.utility.ActivityTracker;
import com.sysabex.sdk.utility.CrashLogger;
import com.sysabex.sdk.utility.LockScreen;
import com.sysabex.sdk.utility.Logger;
import com.sysabex.sdk.utility.StringProvider;
import com.sysabex.sdk.utility.VideoRecorderThread;
import com.sysabex.sdk.utility.screenshot.DefaultScreenshotProvider;
import com.sysabex.sdk.utility.screenshot.IScreenshotListener;
import com.sysabex.sdk.utility.screenshot.IScreenshotProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sysabex implements CrashLogger.IListener, Logger.OnLogUpdated, IScreenshotListener {

    static LockingMode mLockingMode = LockingMode.DisableSysabex;
    static ActivationMode mActivationMode = ActivationMode.Widget;

    static AppInfo mAppInfo;
    static LibraryInfo mLibInfo;

    public static final String LIB_VERSION = "_SRETSETREBUKDSREVB^version:2.0.5^build:2.0.5^api:1.0^type:Beta^SRETSETREBUKDSREVE_";
    private static final String SYSABEX_INSTALL = "http://beta.example/m";
    private static final String SYSABEX_APP = "com.sysabex.identity";
    private static final String SYSABEX_SERVICE = "com.sysabex.identity.services.SysabexService";
    private static final String PLATFORM_TYPE = "2";

    static Handler mHandler = new Handler();

    Application mApp;

    private static Sysabex mInstance;
    private static boolean mIsStarted = false;

    static String mAppDir = "";
    static boolean mIsIgnore = false;

    LockScreen mLockScreen;

    boolean mIsScreenshotInProgress = false;

    // region Service Fields

    // Communication with the service
    IBinder mBinder;
    protected UtServiceConnection mConnection = new UtServiceConnection(this);

    // Utility - screenshot
    private IScreenshotProvider mScreenshotProvider = new DefaultScreenshotProvider();

    // Utility - service communicator
    private BroadcastReceiver mReceiver = new ServiceReceiver(this);

    // Utility - video recorder
    private VideoRecorderThread mVideoRecorder = null;

    // Custom Time
    static long sTimeOffset = 0;

    // endregion

    //region Listeners

    private IBeforeSendCrashListener mBeforeSendCrashListener;
    private IBeforeSendIssueListener mBeforeSendIssueListener;

    //endregion

    // region Methods

    private Sysabex(Application app) {

        if (mScreenshotProvider != null) {
            mScreenshotProvider.setListener(this);
        }

        this.mApp = app;

        Logger.setOnLogUpdatedListener(this);
        ActivityTracker.setOnLogUpdatedListener(this);
    }

    private static boolean checkAllPermissions(Context context) {
        boolean isAllOk = false;

        // GET_TASKS is only checked below API 21
        if (Build.VERSION.SDK_INT < 21) {
            isAllOk = checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context)
                    && checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, context)
                    && checkPermission(Manifest.permission.GET_TASKS, context);
        } else {
            isAllOk = checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context)
                    && checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, context);
        }

        return isAllOk;
    }

    private static boolean checkPermission(String permission, Context context) {
        boolean isOk = false;

        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            final Toast toast = Toast.makeText(context, StringProvider.addPermission() + permission, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            isOk = true;
        }

        return isOk;

    }

    private static void setupAppInfo(Application app) {
        try {
            String appId = "";
            String apiKey = MetadataReader.readProjectId(app);

            if (apiKey == null) {
                apiKey = "";
            }

            String packageName = app.getPackageName();
            String versionName = "";
            String versionCode = "";

            try {
                PackageInfo info = app.getPackageManager().getPackageInfo(packageName, 0);
                versionName = info.versionName;
                versionCode = String.valueOf(info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            appId = PLATFORM_TYPE + '_' + packageName + "__" + versionName + "__" + versionCode;

            String enc = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);

            appId = trimAppID(enc);

            mAppInfo = AppInfo.getInstance();
            mAppInfo.setApiKey(apiKey);
            mAppInfo.setAppId(appId);
            mAppInfo.setPackageName(packageName);
            mAppInfo.setVersionCode(versionCode);
            mAppInfo.setVersionName(versionName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Strips trailing Base64 padding and line breaks
    private static String trimAppID(String appId) {
        char lastLetter = appId.charAt(appId.length() - 1);

        while (lastLetter == '=' || lastLetter == '\n') {

            appId = appId.substring(0, appId.length() - 1);

            lastLetter = appId.charAt(appId.length() - 1);
        }

        return appId;
    }

    private static String getLibKeyValue(String keyName) {

        String value = "";

        try {

            Pattern pattern = Pattern.compile(keyName + ":[^\\^]+");
            Matcher matcher = pattern.matcher(Sysabex.LIB_VERSION);

            if (matcher.find()) {
                String group = matcher.group();
                value = group.substring(group.indexOf(":") + 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;

    }

    private static LibraryInfo parseLibInfo() {

        String api = getLibKeyValue("api");
        String build = getLibKeyValue("build");
        String type = getLibKeyValue("type");
        String version = getLibKeyValue("version");

        LibraryInfo model = LibraryInfo.getInstance();
        model.setVersion(version);
        model.setType(type);
        model.setBuild(build);
        model.setApi(api);

        return model;
    }

    private boolean isSysabexInstalled() {
        boolean isInstalled = true;
        PackageManager pm = mApp.getPackageManager();

        try {
            pm.getPackageInfo(SYSABEX_APP, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    private static boolean isEmulator() {
        boolean result = false;

        try {
            result = "google_sdk".equals(Build.PRODUCT)
                    || "sdk".equals(Build.PRODUCT)
                    || Build.BRAND.equalsIgnoreCase("generic");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private boolean isAppOnTop() {
        boolean isSame = false;

        if (mApp == null || mAppInfo == null || TextUtils.isEmpty(mAppInfo.getPackageName())) {
            return false;
        }

        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningTasks(1);

        if (l != null && !l.isEmpty() && l.get(0) != null) {

            ActivityManager.RunningTaskInfo ti = (ActivityManager.RunningTaskInfo) l.get(0);
            isSame = ti.baseActivity.getPackageName().equals(mAppInfo.getPackageName());
        }

        return isSame;
    }

    private void installRequired() {
        showLockScreen(StringProvider.installLatestVersion(), StringProvider.install(), new InstallRequiredTask(this));
    }

    private void recordVideo() {
        Log.e("Sysabex.recordVideo", "xyz");
        try {
            if (mVideoRecorder == null) {
                Log.e("Sysabex.recordVideo", "start");
                mVideoRecorder = new VideoRecorderThread(mApp);
                mVideoRecorder.start();
            } else {
                Log.e("Sysabex.recordVideo", "stop");
                mVideoRecorder.interrupt();
                mVideoRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLockScreen(final String info, final String btnText, final Runnable task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLockScreen = new LockScreen(mApp, info, btnText, task);
                WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
                // Above every app, as SYSTEM_ALERT_WINDOW allows: the keyguard type is the system's own.
                int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                wm.addView(mLockScreen, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        type, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT));
            }
        });
    }

    private Intent getServiceIntent() {

        Intent i = new Intent();
        ComponentName component = new ComponentName(SYSABEX_APP, SYSABEX_SERVICE);
        i.setComponent(component);

        return i;

    }

    private boolean startUtService() {

        try {
            registerReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent utIntent = getServiceIntent();
        utIntent.putExtra("started", true);

        mApp.startService(utIntent);

        return mApp.bindService(utIntent, mConnection, Context.BIND_IMPORTANT);
    }

    private void registerReceiver() {
        if (mApp != null) {
            IntentFilter filter = new IntentFilter(SYSABEX_APP);
            mApp.registerReceiver(mReceiver, filter);
        }
    }

    final void closeUtService() {
        try {
            mApp.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mBinder != null) {
            mConnection.terminateConnection();
        }
    }

    final void terminate() {

        Application app = mApp;

        try {
            if (app != null) {

                ActivityManager manager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();

                int pid = 0;
                for (ActivityManager.RunningAppProcessInfo p: procList) {
                    if (p.processName.equalsIgnoreCase(mAppInfo.getPackageName())) {
                        pid = p.pid;
                        break;
                    }
                }

                android.os.Process.killProcess(pid);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initialize(Application app) {
        initialize(app, LockingMode.DisableSysabex);
    }

    public static void initialize(Application app, LockingMode mode) {
        initialize(app, mode, ActivationMode.Widget);
    }

    public static void initialize(Application app, LockingMode mode, ActivationMode activationMode) {

        boolean isAllPermissionGood = false;

        Log.setEnable(false);
        Log.w("initialize", "");

        isAllPermissionGood = checkAllPermissions(app);

        if (!isAllPermissionGood || Debug.isDebuggerConnected() || isEmulator()) {
            return;
        }

        boolean isUpdateMode = (mIsStarted && mInstance != null);

        mLockingMode = mode;
        mActivationMode = activationMode;

        if (isUpdateMode) {
            mInstance.mConnection.init(mode, activationMode);
            return;
        }

        mInstance = new Sysabex(app);
        mInstance.start();

        try {
            setupAppInfo(app);
            mLibInfo = parseLibInfo();

            mInstance.onResuming();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void takeScreenshot() {
        if (mInstance == null || mInstance.mBinder == null)
            return;

        mInstance.mConnection.takeScreenshot();
    }

    public static void showMenu() {

        if (mInstance == null || mInstance.mConnection == null) {
            return;
        }

        mInstance.mConnection.openUtPage();

    }

    public static void hideMenu() {

        if (mInstance == null || mInstance.mConnection == null) {
            return;
        }

        mInstance.mConnection.hideUtPage();

    }

    @Deprecated
    public static void showUtPage() {
        showMenu();
    }

    @Deprecated
    public static void hideUtPage() {
        hideMenu();
    }

    public static void sendCrash(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        try {

            Throwable throwable = new Throwable(message);
            StackTraceElement[] trace = throwable.getStackTrace();
            List<StackTraceElement> list = new ArrayList<StackTraceElement>();
            for(StackTraceElement el : trace) {
                if (!el.toString().contains("com.sysabex.sdk.Sysabex.sendCrash")) {
                    list.add(el);
                }
            }

            throwable.setStackTrace(list.toArray(new StackTraceElement[list.size()]));

            CrashLogger.getInstance().uncaughtException(null, throwable);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setBeforeSendCrashListener(IBeforeSendCrashListener beforeSendCrashListener) {
        if (mInstance != null)
            mInstance.mBeforeSendCrashListener = beforeSendCrashListener;
    }

    public static void setBeforeSendIssueListener(IBeforeSendIssueListener beforeSendIssueListener) {
        if (mInstance != null)
            mInstance.mBeforeSendIssueListener = beforeSendIssueListener;
    }

    public static void setScreenshotProvider(IScreenshotProvider provider) {
        if (provider != null && mInstance != null) {
            mInstance.mScreenshotProvider = provider;
            mInstance.mScreenshotProvider.setFolderPath(getAppDir() + "/UT-Screenshots/");
            mInstance.mScreenshotProvider.setListener(mInstance);
        }
    }

    public static void disableCrashHandler() {
        CrashLogger.disableCrashLogging();
    }

    public static String getAppDir() {
        return mAppDir;
    }

    public static long getTimeOffset() {
        return sTimeOffset;
    }

    public static synchronized Logger logger() {
        return Logger.getInstance();
    }

    final void saveScreenshot() {
        if (isAppOnTop()) {
            if (!mInstance.mIsScreenshotInProgress) {
                mInstance.mIsScreenshotInProgress = true;
                mInstance.mScreenshotProvider.takeScreenshot("screenshot" + System.currentTimeMillis(), 55);
            }
        }
    }

    final void postIssue() {
        ExtraDataMap extraDataMap = null;

        if (mBeforeSendIssueListener != null) {
            extraDataMap = new ExtraDataMap();
            mBeforeSendIssueListener.addExtraIssueParameter(extraDataMap);
        }

        mConnection.postIssue(extraDataMap);
    }

    private void start() {
        if (mIsStarted) {
            return;
        }

        mAppDir = "";

        try {
            File dir = mApp.getExternalCacheDir();
            if (dir != null) {
                String appDir = dir.getAbsolutePath();
                mAppDir = appDir;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mIsStarted = true;
        CrashLogger.enableCrashLogging(this, false);
        // Each activity's window reports the user's actions through UTCallBack.
        mApp.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                Window.Callback callback = activity.getWindow().getCallback();
                if (!(callback instanceof UTCallBack)) activity.getWindow().setCallback(new UTCallBack(activity, callback));
            }
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public void onResuming() {
        if (!isSysabexInstalled() || !startUtService()) {
            installRequired();
        }
    }

    //endregion

    // region Interface Overrides

    @Override
    public void onCrash(Thread.UncaughtExceptionHandler defaultHandler, Thread thread, Throwable throwable, String message) {
        ExtraDataMap extraDataMap = null;

        if (mInstance.mBeforeSendCrashListener != null) {
            extraDataMap = new ExtraDataMap();
            mInstance.mBeforeSendCrashListener.addExtraIssueParameter(extraDataMap);
        }

        mConnection.sendCrash(throwable, message, extraDataMap);

        if (defaultHandler != null && thread != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            mConnection.hideUtButton();
        }
    }

    @Override
    public void onNewLogsGot(String logs) {
        if (mVideoRecorder != null) {
            mVideoRecorder.takeScreenshot();
        }

        if (mConnection != null) {
            mConnection.sendLogs(logs);
        }
    }

    @Override
    public void onScreenshotSaved(String path) {
        mHandler.post(new ScreenSavedTask(this, path));
    }

    // endregion

    public interface IBeforeSendCrashListener {
        void addExtraIssueParameter(ExtraDataMap map);
    }

    public interface IBeforeSendIssueListener {
        void addExtraIssueParameter(ExtraDataMap map);
    }


	/**
	 * Bridges SDK calls to the bound service. Every call is a no-op while mBinder is null, i.e. before
	 * onServiceConnected or after onServiceDisconnected. Binder errors are printed and swallowed,
	 * never rethrown.
	 */
	static class UtServiceConnection implements ServiceConnection {

		final Sysabex sysabex;
	
		UtServiceConnection(Sysabex sysabex) {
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
				data.writeInt(Const.USE_ADDITIONAL_ISSUE_INFO_FLAG);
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
					com.sysabex.common.models.PackageInfo packageInfo = new com.sysabex.common.models.PackageInfo();
					packageInfo.setActivationMode(Sysabex.mActivationMode);
					packageInfo.setLockingMode(Sysabex.mLockingMode);
					packageInfo.setIsIgnored(Sysabex.mIsIgnore);
					packageInfo.setAppDir(Sysabex.mAppDir);
					packageInfo.setAppInfo(Sysabex.mAppInfo);
					packageInfo.setLibInfo(Sysabex.mLibInfo);
					Parcel data = Parcel.obtain();
					data.writeSerializable(packageInfo);
					// The same int trailer init writes follows the serialized object.
					data.writeInt(Const.USE_ADDITIONAL_ISSUE_INFO_FLAG);
					sysabex.mBinder.transact(TransactCode.PACKAGE_INFO.getValue(), data, Parcel.obtain(), 0);
					data.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
