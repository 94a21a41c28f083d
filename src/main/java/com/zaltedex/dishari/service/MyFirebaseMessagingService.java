/*
 * Uses only the data payload of each push message, reading five keys and passing them to
 * MyPersonalData.showNotification; a key the message lacks reaches it as null, since Map.get
 * returns null for absent keys.
 */
package com.zaltedex.dishari.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zaltedex.dishari.activity.MyPersonalData;

import java.util.Map;

/**
 * Receives the app's push messages and shows each one as a notification that opens the screen of
 * its type.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        new MyPersonalData(this).showNotification(data.get("title"), data.get("message"), data.get("type"), data.get("value"), data.get("dated"));
    }
}
