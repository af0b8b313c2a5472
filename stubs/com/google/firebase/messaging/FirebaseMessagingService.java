// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: Google's push service cannot
// be reached from here. Subclasses override onMessageReceived; a test delivers a message by
// calling it with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
