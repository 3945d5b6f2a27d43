/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging):
 * real pushes come from Google's FCM servers through the Google Play services app, neither of
 * which any machine here has. As with the real service, the app declares its subclass for the
 * action "com.google.firebase.MESSAGING_EVENT"; starting it with that action delivers a
 * message: every String extra of the intent becomes an entry of RemoteMessage.getData(), and
 * onMessageReceived runs on a worker thread, one message after another. A message can also be
 * handed straight to onMessageReceived (RemoteMessage.Builder builds one from a Map).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !"com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        RemoteMessage message = new RemoteMessage.Builder(getPackageName()).setData(data).build();
        executor.execute(() -> {
            onMessageReceived(message);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String messageId) {
    }

    public void onNewToken(String token) {
    }

    public void onSendError(String messageId, Exception exception) {
    }
}
