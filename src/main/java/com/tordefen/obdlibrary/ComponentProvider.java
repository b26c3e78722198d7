/*
 * Exposes the shared AppComponent, which callers reach by casting the Application to this
 * interface.
 */
package com.tordefen.obdlibrary;

public interface ComponentProvider {
    AppComponent getComponent();
}
