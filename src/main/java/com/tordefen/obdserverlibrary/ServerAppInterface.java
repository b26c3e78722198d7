package com.tordefen.obdserverlibrary;

import com.tordefen.obdlibrary.ComponentProvider;

/**
 * The running Application must implement this, because getAppInterface casts to it.
 */
public abstract interface ServerAppInterface extends ComponentProvider {
    public abstract ServerController getController();

    public abstract String getMacAddress();

}
