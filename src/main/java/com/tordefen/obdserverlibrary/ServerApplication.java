/*
 * Abstract application base for the server side. It keeps one lazily built ServerController,
 * returned both as the AppComponent and as the controller, and a cached Gson that decodes Date
 * fields with DateDeserializer. On creation it prepares Params, stores the phone's Bluetooth
 * address and starts the main server service.
 */
package com.tordefen.obdserverlibrary;

import android.bluetooth.BluetoothAdapter;

import com.tordefen.obdlibrary.AppComponent;
import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.params.Params;
import com.tordefen.obdserverlibrary.params.ServerAliasResolver;
import com.tordefen.obdserverlibrary.communication.server.DateDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public abstract class ServerApplication extends ObdApplication implements ServerAppInterface {

    private ServerController controller;
    private Gson gson;

    /**
     * Casts the shared instance, so the running application must implement ServerAppInterface or
     * this throws ClassCastException.
     */
    public static ServerAppInterface getAppInterface() {
        return (ServerAppInterface) instance;
    }

    public static ServerApplication getInstance() {
        return (ServerApplication) instance;
    }

    /**
     * The sender id (project number) that the app registers with for push messages.
     */
    public abstract String getSenderId();

    @Override
    public AppComponent getComponent() {
        // getComponent and getController share this field, so whichever runs first creates the
        // single controller and the other returns it.
        if (controller == null) {
            controller = new ServerController();
            controller.setApplication(this);
        }
        return controller;
    }

    public Gson getGson() {
        // Built on first use and reused afterwards.
        if (gson != null)
            return gson;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gson = gsonBuilder.create();
        return gson;
    }

    @Override
    public ServerController getController() {
        if (controller == null) {
            controller = new ServerController();
            controller.setApplication(this);
        }
        return (ServerController) controller;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Params must be initialised before the alias resolver is set and before the values below
        // are stored.
        Params.initialize(this);
        Params.setAliasResolver(new ServerAliasResolver());

        // Set before startServerService, which builds its Intent from ObdApplication.instance.
        ServerApplication.instance = this;
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        // The colons are removed from the adapter address, so AA:BB:CC becomes AABBCC; a device
        // without Bluetooth stores an empty string under AE.
        String deviceId = myDevice == null ? "" : myDevice.getAddress().replaceAll("\\:", "");
        Params.putString("AE", deviceId);
        Params.commit();
        AppLogger.debug("OBDApplication", "SERVER APP CREATED:" + this
                + ", phone mac address:" + deviceId);
        getController().startServerService();

    }


}
