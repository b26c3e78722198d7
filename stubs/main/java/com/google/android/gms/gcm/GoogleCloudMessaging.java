/*
 * Plain stand-in for Google Cloud Messaging of Google Play services, which these machines lack
 * (play-services-gcm is served by no registry). Registration gives a token made from the app's
 * package and the sender ids; the pushes sent to that token reach the app's receiver as a
 * "com.google.android.c2dm.intent.RECEIVE" broadcast (the tracking-server stand-in sends them).
 * A received push is typed as the real client does it, from its "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        // Never throws or uses the network, unlike the real blocking call.
        return context.getPackageName() + ":" + String.join(",", senderIds);
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
