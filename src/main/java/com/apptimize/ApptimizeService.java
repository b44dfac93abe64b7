/*
 * Receives messages from the app's processes through a Messenger whose handler runs on the main
 * looper. It routes each message, by its what code, to the current ConnectionManager. onBind hands
 * out that messenger's binder, so every bound client shares the one handler and all routing
 * happens in arrival order on the main thread.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * The library's own service, in the app's primary process: the app's processes bind it (ServiceClient) and send
 * their handshake, checks, values, sync, flush and close messages, which it hands to that process's ConnectionManager.
 */
public class ApptimizeService extends Service {
    static final String TAG = ApptimizeService.class.getSimpleName();

    /**
     * Built once with the service, so every bind returns the same binder; handle is the handler's
     * callback, so its return value decides whether the Handler's own handleMessage also runs.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    boolean handle(Message message) {
        ConnectionManager manager = ConnectionManager.current();
        // With no manager yet, the message is logged and reported as handled, so it is dropped
        // rather than passed on.
        if (manager == null) {
            Logger.warn(TAG, "");
            return true;
        }
        switch (message.what) {
            case 1:
                manager.deliverEvent(message);
                break;
            case 2:
                manager.connect(message.getData().getInt(""), message.replyTo);
                break;
            case 3:
                manager.deliverValue(message);
                break;
            case 4:
                manager.sync(message.replyTo);
                break;
            case 5:
                manager.flush();
                break;
            case 6:
                manager.disconnectAll();
                break;
            // An unknown what code returns false and is left to the Handler's default handling.
            default:
                return false;
        }
        return true;
    }
}
