/*
 * Stand-in for the Sysabex hub (the companion app com.sysabex.identity), which these machines lack.
 * The embedded SDK binds the hub's service and talks to it with raw binder transactions; under
 * Robolectric this binder is bound in the service's place. It records each transaction it receives
 * (its code and payload), keeps its menu shown or hidden as asked, answers a screenshot request
 * with the broadcast that the SDK listens for, and sends the hub's other broadcasts on request.
 */
package com.tordefen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

import com.sysabex.common.utils.TransactCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInHub extends Binder {

    public static final String PACKAGE = "com.sysabex.identity";

    /** A transaction as the hub received it. */
    public static final class Transaction {
        public final int code;
        private final byte[] payload;

        Transaction(int code, byte[] payload) {
            this.code = code;
            this.payload = payload;
        }

        /** The payload, to be read in the order the SDK wrote it. */
        public Parcel payload() {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(payload, 0, payload.length);
            parcel.setDataPosition(0);
            return parcel;
        }
    }

    public final List<Transaction> received = new CopyOnWriteArrayList<>();
    public volatile boolean menuShown = false;
    private final Application app;

    private StandInHub(Application app) {
        this.app = app;
    }

    /** Installs the hub on the phone of this app, its service bound where the SDK looks for it. */
    public static StandInHub install(Application app) {
        PackageInfo hub = new PackageInfo();
        hub.packageName = PACKAGE;
        hub.applicationInfo = new ApplicationInfo();
        hub.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(hub);
        StandInHub binder = new StandInHub(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(PACKAGE, PACKAGE + ".services.SysabexService"), binder);
        return binder;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        received.add(new Transaction(code, data.marshall()));
        if (code == TransactCode.OPEN_UT_PAGE.getValue()) {
            menuShown = true;
        } else if (code == TransactCode.HIDE_UT_PAGE.getValue()) {
            menuShown = false;
        } else if (code == TransactCode.TAKE_SCREENSHOT.getValue()) {
            send("screen");
        }
        return true;
    }

    /** The last transaction of this code, or null. */
    public Transaction last(TransactCode code) {
        Transaction found = null;
        for (Transaction transaction : received) {
            if (transaction.code == code.getValue()) found = transaction;
        }
        return found;
    }

    /** A broadcast of the hub to the app: "screen" (take a screenshot) or "issue" (post one). */
    public void send(String what) {
        app.sendBroadcast(new Intent(PACKAGE).putExtra(what, true));
    }
}
