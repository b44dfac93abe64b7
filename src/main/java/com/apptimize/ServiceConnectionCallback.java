/*
 * Bridges Android's bind callbacks to the ServiceClient. On connection it wraps the binder in a
 * Messenger and sends the handshake; on disconnection it resets the client and then notifies it.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/** ServiceClient's connection to the service: on connecting it sends the handshake. */
class ServiceConnectionCallback implements ServiceConnection {
    final ServiceClient client;

    ServiceConnectionCallback(ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A null binder only logs, leaving the client's messenger as it was.
        if (service == null) {
            Logger.warn(ServiceClient.logTag, "");
            return;
        }
        client.serviceMessenger = new Messenger(service);
        client.sendHandshake();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.reset();
        client.onDisconnected();
    }
}
