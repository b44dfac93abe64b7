/*
 * Client end of a Messenger link to ApptimizeService, used from the app process. bind() starts the
 * service binding, and sendHandshake sends the pid with a reply Messenger (what 2); a successful
 * handshake releases the latch that sendMessage waits on. Event (1) and value (3) reports, sync
 * (4), flush (5) and close (6) become Messages. These are delivered straight to the manager when
 * it is local, and otherwise queued as HandleMessageTask on a serial executor. Replies reach
 * MessageHandler on the shared LooperThread. onScheduleCheck and handleValueReport compare
 * service-side sequence numbers with local store state.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceClient extends EventSink {
    static final String logTag = ServiceClient.class.getSimpleName();
    /**
     * Filled once by the static block; its entries serve as Bundle keys and log message texts,
     * each looked up by fixed index.
     */
    private static final String[] STRINGS;
    final Context context;
    final Dispatcher dispatcher;
    /**
     * Captured once here and sent in the handshake and in every event and value bundle;
     * requestSync and flush instead read Process.myPid() again into arg1.
     */
    private final int pid;
    private LooperThread platform;
    final ConnectionManager manager;
    PollListener listener = null;
    /**
     * Wraps a MessageHandler running on the shared looper thread; it is attached as replyTo on the
     * handshake and on sync requests.
     */
    private Messenger replyMessenger;
    /**
     * reset() sets this back to null, and sendHandshake and sendMessage dereference it, so it must
     * be set before either runs.
     */
    Messenger serviceMessenger = null;
    /**
     * Guarded by this object's monitor; bind() sets it before calling bindService, and reset()
     * clears it.
     */
    private boolean bound = false;
    boolean closed = false;
    /**
     * A CountDownLatch cannot be re-armed, so reset() replaces it with a new one; sends made after
     * a reset then block until the next handshake succeeds.
     */
    private CountDownLatch connectedLatch = new CountDownLatch(1);
    /**
     * The single-thread executor runs queued tasks one at a time on one background thread, so
     * messages leave in submission order.
     */
    private SerialExecutor executor = new SerialExecutor(Executors.newSingleThreadExecutor());
    /**
     * Holds at most one scheduled re-check per store key; onScheduleCheck reads and writes it only
     * while holding that key's cache entry lock.
     */
    private Map<String, Future> pendingChecks = new HashMap();
    private ServiceConnection serviceConnection = new ServiceConnectionCallback(this);

    static {
        // Encoded literals, decoded with a repeating five-value XOR pattern
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 69;
                        break;
                    case 1:
                        mask = 89;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    default:
                        mask = 100;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            // Interning makes equal decoded strings share one instance.
            STRINGS[index] = new String(chars).intern();
        }
    }

    /**
     * The order matters: the messenger and latch are cleared before bound is dropped. The next
     * bind() then binds again, and the next sendMessage waits for a fresh handshake.
     */
    public void reset() {
        ServiceClient.this.serviceMessenger = null;
        ServiceClient.this.connectedLatch = new CountDownLatch(1);
        synchronized (this) {
            ServiceClient.this.bound = false;
        }
    }

    /**
     * Construction can block, because getLooper() waits until the shared looper thread has
     * prepared its looper.
     */
    public ServiceClient(ConnectionManager manager, Context context, Dispatcher dispatcher) {
        boolean debug = ConnectionManager.debug;
        this.manager = manager;
        this.context = context;
        this.dispatcher = dispatcher;
        this.pid = android.os.Process.myPid();
        this.platform = LooperThread.getInstance();
        this.replyMessenger = new Messenger(new MessageHandler(this, this.platform.getLooper()));
        if (debug) {
            ControlFlags.flag = !ControlFlags.flag;
        }
    }

    @Override
    public int getPid() {
        return this.pid;
    }

    @Override
    public void bind() {
        // The check and set happen under the lock, so concurrent callers issue bindService only
        // once until reset() clears the flag; the system call itself runs outside the lock.
        synchronized (this) {
            if (!this.bound) {
                this.bound = true;
            } else {
                return;
            }
        }
        this.context.bindService(new Intent(this.context, ApptimizeService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Throws InterruptedException if interrupted while waiting, and returns at once when the latch
     * has already been released.
     */
    private void bindAndWait() throws InterruptedException {
        bind();
        this.connectedLatch.await();
    }

    /**
     * Makes up to three attempts, but only a TransactionTooLargeException leads to a retry. For
     * example, if the first send throws it, the loop sleeps 30 ms without logging, then the second
     * send succeeds and releases the latch. Any other RemoteException is logged and ends the loop
     * with the latch still closed.
     */
    final void sendHandshake() {
        boolean debug = ConnectionManager.debug;
        Bundle bundle = new Bundle();
        bundle.putInt(STRINGS[12], this.pid);
        Message message = Message.obtain();
        message.what = 2;
        message.replyTo = this.replyMessenger;
        message.setData(bundle);
        boolean retry = true;
        int attempts = 0;
        while (retry && attempts < 3) {
            retry = false;
            try {
                this.serviceMessenger.send(message);
                this.connectedLatch.countDown();
            } catch (RemoteException e) {
                boolean report = true;
                // Checks the runtime class, so TransactionTooLargeException and any of its
                // subclasses qualify.
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    // A too-large transaction is retried after a short pause
                    retry = true;
                    try {
                        Thread.sleep(30L);
                        report = false;
                    } catch (InterruptedException interrupted) {
                        // An interrupt during the pause leaves retry set, so the loop keeps going;
                        // the error is logged only when debug is on.
                        report = debug;
                    }
                }
                if (report) {
                    Logger.error(logTag, STRINGS[11], e);
                }
            }
            attempts++;
            if (debug) {
                break;
            }
        }
    }

    final void onDisconnected() {
    }

    /**
     * Each attempt binds and waits for the handshake before sending. A DeadObjectException resets
     * the connection state, so the next attempt rebinds and waits for a new handshake. An
     * interrupted wait is logged and the message is dropped. The three-attempt cap counts every
     * kind of failure, so a message is lost after the third.
     */
    final void sendMessage(Message message) {
        boolean debug = ConnectionManager.debug;
        boolean retry = true;
        int attempts = 0;
        while (retry && attempts < 3) {
            retry = false;
            try {
                bindAndWait();
                this.serviceMessenger.send(message);
            } catch (DeadObjectException e) {
                reset();
                retry = true;
            } catch (RemoteException e) {
                boolean report = true;
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    // A too-large transaction is retried after a short pause
                    retry = true;
                    try {
                        Thread.sleep(30L);
                        report = false;
                    } catch (InterruptedException interrupted) {
                        report = debug;
                    }
                }
                if (report) {
                    Logger.error(logTag, STRINGS[20], e);
                }
            } catch (InterruptedException e) {
                Logger.error(logTag, STRINGS[21], e);
            }
            attempts++;
            if (debug) {
                break;
            }
        }
    }

    @Override
    public void reportEvent(String key, String event, long sequence, Object[] params) {
        // Arguments are checked before any bundle is built.
        Checks.checkArguments(params);
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[18], key);
        bundle.putString(STRINGS[17], event);
        bundle.putLong(STRINGS[19], sequence);
        bundle.putInt(STRINGS[15], this.pid);
        bundle.putSerializable(STRINGS[16], params);
        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        // A local manager receives the Message directly, and the executor is skipped.
        if (this.manager.isLocal()) {
            this.manager.deliverEvent(message);
            if (!ConnectionManager.debug) {
                return;
            }
        }
        // In the remote case the report is queued, so reports stay in the order they were made.
        this.executor.execute(new HandleMessageTask(this, message));
    }

    @Override
    public void reportValue(String key, String event, long sequence, Object[] params) {
        Checks.checkArguments(params);
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[2], key);
        bundle.putString(STRINGS[1], event);
        bundle.putLong(STRINGS[4], sequence);
        bundle.putInt(STRINGS[0], this.pid);
        bundle.putSerializable(STRINGS[3], params);
        Message message = Message.obtain();
        // what 3 marks a value report; its bundle keys differ from those used by event reports.
        message.what = 3;
        message.setData(bundle);
        if (this.manager.isLocal()) {
            this.manager.deliverValue(message);
            if (!ConnectionManager.debug) {
                return;
            }
        }
        this.executor.execute(new HandleMessageTask(this, message));
    }

    @Override
    public void setListener(PollListener pollListener) {
        this.listener = pollListener;
    }

    @Override
    public void requestSync() {
        Message message = Message.obtain();
        message.what = 4;
        message.arg1 = android.os.Process.myPid();
        // replyTo is set so the service can answer this sync request through MessageHandler.
        message.replyTo = this.replyMessenger;
        this.executor.execute(new HandleMessageTask(this, message));
    }

    @Override
    public void flush() {
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        this.executor.execute(new HandleMessageTask(this, message));
    }

    @Override
    public void close() {
        // Only the first call queues the what-6 message; later calls do nothing.
        if (!this.closed) {
            this.closed = true;
            Message message = Message.obtain();
            message.what = 6;
            this.executor.execute(new HandleMessageTask(this, message));
        }
    }

    /**
     * Refreshes the key's cache entry and compares its checksum with the sequence the service
     * sent. On a mismatch, any pending re-check is cancelled and a new ScheduledCheckTask is
     * scheduled 2000 ms out with both numbers. On a match, the pending check is cancelled and
     * removed. For example, sequence 7 against checksum 9 schedules a re-check; a later message
     * with sequence 9 clears it.
     */
    final void onScheduleCheck(Message message) {
        Bundle data = message.getData();
        String key = data.getString(STRINGS[14]);
        long sequence = data.getLong(STRINGS[13]);
        CacheEntry entry = this.manager.getStore(key).getEntry();
        synchronized (entry) {
            entry.refresh();
            long current = entry.getChecksum();
            // A mismatch schedules a delayed re-check; a match cancels any pending one
            if (sequence != current) {
                Future future = this.pendingChecks.get(key);
                if (future != null) {
                    // cancel(false) lets a check that is already running finish.
                    future.cancel(false);
                }
                this.pendingChecks.put(key, SchedulerHolder.scheduler.schedule(
                        new ScheduledCheckTask(this, key, sequence, current), 2000L, TimeUnit.MILLISECONDS));
                if (!ConnectionManager.debug) {
                    return;
                }
            }
            Future pending = this.pendingChecks.get(key);
            if (pending != null) {
                pending.cancel(false);
                this.pendingChecks.remove(key);
            }
        }
    }

    /**
     * Replays the event on the key's store and compares the count it returns with the reported
     * sequence. On a mismatch (other than for the event named by STRINGS[5]), it logs a warning
     * and dispatches a LOW-priority ActionParams carrying both numbers. For example, sequence 12
     * against a replay result of 11 triggers both.
     */
    void handleValueReport(Message message) {
        Bundle data = message.getData();
        String key = data.getString(STRINGS[9]);
        String event = data.getString(STRINGS[8]);
        long sequence = data.getLong(STRINGS[10]);
        Object[] params = (Object[]) data.getSerializable(STRINGS[6]);
        long recorded = this.manager.getStore(key).replay(event, params);
        if (sequence != recorded && !event.equals(STRINGS[5])) {
            Logger.warn(logTag, String.format(STRINGS[7], event, key, Arrays.toString(params), Long.valueOf(sequence), Long.valueOf(recorded)));
            this.dispatcher.dispatch(TaskPriority.LOW, new ActionParams(this, key, event, params, sequence, recorded));
        }
    }
}
