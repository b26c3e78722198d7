/*
 * Process-wide record of the host app's api key, app id, package name and version, created lazily
 * by getInstance with every field null until set. setInstance replaces the shared object, for
 * example with a deserialized copy. Passing null makes the next getInstance start over with an
 * empty one.
 */
package com.sysabex.common.models;

import java.io.Serializable;

public class AppInfo implements Serializable {
    private static AppInfo mInstance = null;

    private String mApiKey;
    private String mAppId;
    private String mPackageName;
    private String mVersionCode;
    private String mVersionName;

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        if (mInstance == null)
            mInstance = new AppInfo();
        return mInstance;
    }

    public static void setInstance(AppInfo mAppInfo) {
        AppInfo.mInstance = mAppInfo;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Joins name and code with a space, so name "1.2" and code "34" give "1.2 34"; an unset part
     * appears as the text null.
     */
    public String getBuildNumber() {
        return new StringBuilder().append(mVersionName).append(" ").append(mVersionCode).toString();
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setApiKey(String value) {
        mApiKey = value;
    }

    public void setAppId(String value) {
        mAppId = value;
    }

    public void setPackageName(String value) {
        mPackageName = value;
    }

    public void setVersionCode(String value) {
        mVersionCode = value;
    }

    public void setVersionName(String value) {
        mVersionName = value;
    }


}
