/*
 * Reads a string from the application's manifest meta-data. The organization-token entry is tried
 * first, and the project-id entry only when that is null or empty.
 */
package com.sysabex.sdk.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class MetadataReader {
    private static final String PROJECT_ID_TAG = "sysabex_project_id";
    private static final String ORGANIZATION_TOKEN_TAG = "sysabex_organization_token";

    public static String readProjectId(Context context) {
        String projectId = null;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Without a meta-data bundle, null is returned.
            projectId = applicationInfo.metaData == null ? null : applicationInfo.metaData.getString(ORGANIZATION_TOKEN_TAG);

            if(TextUtils.isEmpty(projectId) && applicationInfo.metaData != null)
                projectId = applicationInfo.metaData.getString(PROJECT_ID_TAG);

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package also leaves the result null.
            e.printStackTrace();
        }

        return projectId;
    }
}
