package com.tordefen.obdserverlibrary;

/**
 * The server library's application as an app extends it, for the library's own tests.
 */
public class TestServerApplication extends ServerApplication {

    @Override
    public String getMacAddress() {
        return "02:00:00:A1:B2:C3";
    }

    /** The log upload of the server, as the app gives it. */
    @Override
    public String getServerUrl() {
        return "https://webservices.vendor.example/rest-services/application/log";
    }

    @Override
    public String getSenderId() {
        return "0";
    }
}
