/*
 * Process-wide registry of Scheduler stores by key, plus a map from process id to Messenger for
 * the connected processes. Event and value messages are relayed to every client except the one
 * whose id the message carries. sync answers with one checksum message per store that has an
 * entry, and flush persists each such entry. Both maps are guarded by this object's monitor; loops
 * work on copies, so sending never holds the lock.
 */
package com.apptimize;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This process's hub of the mirroring: the owners' stores by key and the sink that reports to the other processes.
 * In the process that runs the service it also keeps the connected processes and passes their reports on.
 */
class ConnectionManager {
    static final String TAG = ConnectionManager.class.getSimpleName();
    static boolean debug;
    private static ConnectionManager current;

    private final boolean local;
    private final Map<String, Scheduler> stores = new HashMap<>();
    private final Map<Integer, Messenger> clients = new HashMap<>();
    /**
     * Volatile so that a sink attached on one thread is visible to other threads.
     */
    volatile EventSink sink;

    /** local: this is the process that runs the service (ClientEnvironment.isPrimaryProcess()). */
    ConnectionManager(boolean local) {
        this.local = local;
        // The most recently constructed instance is the one current() returns; an earlier instance
        // is replaced without any check.
        current = this;
    }

    static ConnectionManager current() {
        return current;
    }

    void attach(EventSink sink) {
        this.sink = sink;
    }

    boolean isLocal() {
        return local;
    }

    /** A second scheduler of the same owner adds its methods to the owner's store. */
    synchronized void register(Scheduler store) {
        Scheduler known = stores.get(store.key);
        // Merging requires the same owner object. For example, if A(key k, owner o) is known and
        // B(k, o) registers, B's methods are copied into A, overwriting equal names; a different
        // owner under k replaces A outright.
        if (known != null && known.owner == store.owner) {
            known.methods.putAll(store.methods);
        } else {
            stores.put(store.key, store);
        }
    }

    synchronized Scheduler getStore(String key) {
        return stores.get(key);
    }

    /** The handshake: the process pid answers at replyTo. */
    void connect(int pid, Messenger replyTo) {
        // Only the map update holds the lock; the answer is sent outside it.
        synchronized (this) {
            clients.put(pid, replyTo);
        }
        Message answer = Message.obtain();
        answer.what = 2;
        send(pid, replyTo, answer);
    }

    synchronized void disconnectAll() {
        clients.clear();
    }

    void deliverEvent(Message message) {
        forward(message);
    }

    void deliverValue(Message message) {
        forward(message);
    }

    // To every connected process but the sender.
    private void forward(Message message) {
        // The sender's id comes from the message's data; if it is absent, getInt reads 0.
        int sender = message.getData().getInt("");
        for (Map.Entry<Integer, Messenger> client : clients()) {
            if (client.getKey() != sender) {
                // Each client gets its own copy through Message.obtain(message), instead of all
                // sharing the one incoming message.
                send(client.getKey(), client.getValue(), Message.obtain(message));
            }
        }
    }

    /** Answers a sync request with this process's checksum of each store, as checks. */
    void sync(Messenger replyTo) {
        for (Scheduler store : stores()) {
            CacheEntry entry = store.getEntry();
            // A store without an entry sends no check, so the requester can receive fewer messages
            // than there are stores.
            if (entry != null) {
                Bundle data = new Bundle();
                data.putLong("", entry.getChecksum());
                data.putString("", store.key);
                Message check = Message.obtain();
                check.what = 1;
                check.setData(data);
                send(-1, replyTo, check);
            }
        }
    }

    /** Saves every store's state now. */
    void flush() {
        for (Scheduler store : stores()) {
            CacheEntry entry = store.getEntry();
            if (entry != null) {
                entry.persist();
            }
        }
    }

    /**
     * Copied under the lock, so callers can loop and send without holding it; a client removed by
     * a failed send during a loop does not disturb the iteration.
     */
    private synchronized List<Map.Entry<Integer, Messenger>> clients() {
        return new ArrayList<>(clients.entrySet());
    }

    private synchronized List<Scheduler> stores() {
        return new ArrayList<>(stores.values());
    }

    private void send(int pid, Messenger to, Message message) {
        try {
            to.send(message);
        } catch (DeadObjectException e) {
            synchronized (this) {
                clients.remove(pid);
            }
        } catch (RemoteException e) {
            Logger.error(TAG, "", e);
        }
    }
}
