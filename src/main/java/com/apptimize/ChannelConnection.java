/*
 * Runs one socket connection through a ChannelState machine. connect moves IDLE to STARTING and
 * starts the platform poller, openConnection moves to CONNECTING and opens the socket, and
 * onOpened moves to OPEN and calls the listener's onStart. Text and binary frames are parsed as
 * JSON and passed to the listener only while OPEN, and send writes only in that state.
 * scheduleReconnect moves to RECONNECT_PENDING and schedules a ReconnectTask on a fresh timer,
 * while disconnect and forceClose go to DISCONNECTING or IDLE. State changes happen under this
 * object's monitor; onStart, onEvent and the socket write run outside it.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelConnection
{
    private static final String[] STRINGS = {
        unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
        unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
        unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
        unmask(""), unmask(""), unmask(""), unmask(""), unmask("")
    };
    static final String TAG = ChannelConnection.class.getSimpleName();
    final DelayedTask connectTask;

    private final String url;
    private final EventListener listener;
    private final PollListener connectionCallback;
    private final TaskFactory timerFactory;
    private final AppEnvironment platform;
    private final SocketConnection connection;
    /**
     * Replaced on every scheduleReconnect after the previous timer is cancelled, which discards
     * the reconnect task it still held.
     */
    Timer timer = null;
    ChannelState state = ChannelState.IDLE;
    /**
     * Set by the first connection error or reconnect warning and cleared on open, so repeated
     * failures while CONNECTING are logged only once.
     */
    private boolean reconnectScheduled = false;

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ChannelConnection(String url, SocketConnectionFactory connectionParams, EventListener listener, AppEnvironment platform)
    {
        this.connectionCallback = new PollingCallback(this);

        this.url = url;
        this.listener = listener;
        this.platform = platform;
        this.timerFactory = this.platform.getTaskFactory();

        List<String> headers = Collections.emptyList();
        // The socket is created once, with no extra headers, and is reused for every connect and
        // close cycle.
        this.connection = connectionParams.createConnection(URI.create(url), new SocketEventHandler(this), headers);

        this.connectTask = this.platform.getTaskFactory().createTask(new ChannelTask(this));
    }

    public synchronized boolean isConnected()
    {
        return state == ChannelState.OPEN;
    }

    public String getUrl()
    {
        return url;
    }

    public synchronized void connect()
    {
        // Only valid from IDLE; a call made while a connection is already in progress is logged
        // and ignored.
        if(state != ChannelState.IDLE) {
            Logger.warn(TAG, STRINGS[7]);
            return;
        }

        state = ChannelState.STARTING;
        startConnecting();
    }

    public synchronized void disconnect()
    {
        if(state == ChannelState.IDLE) {
            return;
        }

        // The state is set to IDLE before scheduleReconnect is called, so that method only stops
        // the poller and calls onStop, and no retry is scheduled.
        if (state == ChannelState.CONNECTING) {
            FileLogger.shutdown();
            state = ChannelState.IDLE;
            scheduleReconnect(STRINGS[4]);
            return;
        }

        // From OPEN the socket is closed and the state stays DISCONNECTING until something resets
        // it; onOpened ignores that state.
        if(state == ChannelState.OPEN) {
            FileLogger.shutdown();
            state = ChannelState.DISCONNECTING;
            connection.close();
            return;
        }

        // Any other state, such as STARTING or RECONNECT_PENDING, is only logged.
        Logger.debug(TAG, STRINGS[3]);
    }

    public synchronized void forceClose()
    {
        // Unlike disconnect, closes the socket in every state and goes straight to IDLE, so a
        // later onOpened closes the socket again.
        FileLogger.shutdown();
        connection.close();
        state = ChannelState.IDLE;
    }

    public void send(JSONObject message)
    {
        // The lock covers only the state check; encoding and writing run after it is released.
        synchronized (this) {
            if (state != ChannelState.OPEN) {
                Logger.warn(TAG, STRINGS[18] + message.toString());
                return;
            }
        }

        FileLogger.logField("", message);
        try {
            byte[] data = Checks.encode(message.toString());
            connection.send(data);
        } catch (IOException e) {
            Logger.logError(TAG, STRINGS[19], e);
        }
    }

    final void startConnecting()
    {
        // The callback is set before start, so the poller never runs with a stale callback.
        platform.getPoller().setCallback(connectionCallback);
        platform.getPoller().start();
    }

    final void stopPolling()
    {
        platform.getPoller().stop();
    }

    final synchronized void openConnection()
    {
        // Entry from any state other than RECONNECT_PENDING is logged but still proceeds. The
        // exception is IDLE, where a disconnect already happened and the socket stays closed.
        if (state != ChannelState.RECONNECT_PENDING) {
            Logger.warn(TAG, STRINGS[6] + state);
        }
        if (state == ChannelState.IDLE) {
            Logger.debug(TAG, STRINGS[5]);
            return;
        }
        state = ChannelState.CONNECTING;
        connection.connect();
    }

    final void onOpened()
    {
        synchronized (this) {
            // A connection that opens after disconnect or forceClose set IDLE is closed at once;
            // DISCONNECTING means a close is already under way.
            if (state == ChannelState.IDLE) {
                connection.close();
                return;
            } else if (state == ChannelState.DISCONNECTING) {
                return;
            }
            if (state != ChannelState.CONNECTING) {
                Logger.warn(TAG, STRINGS[11] + state);
            }
            // Clearing the flag lets the next failure log its reconnect message again.
            reconnectScheduled = false;
            state = ChannelState.OPEN;
            FileLogger.enable();
        }
        Logger.verbose(TAG, STRINGS[12]);
        listener.onStart();
    }

    final void onMessage(String message)
    {
        synchronized (this) {
            if (state != ChannelState.OPEN) {
                Logger.debug(TAG, STRINGS[13] + message);
                return;
            }
        }

        try {
            JSONObject event = new JSONObject(message);
            FileLogger.logField("", event);
            listener.onEvent(event);
        } catch (JSONException e) {
            Logger.logError(TAG, STRINGS[14], e);
        }
    }

    void onBinaryMessage(byte[] bytes)
    {
        synchronized (this) {
            if (state != ChannelState.OPEN) {
                Logger.debug(TAG, STRINGS[8]);
                return;
            }
        }

        try {
            // Binary frames are first turned into a string by Checks.decode and then follow the
            // same JSON path as text frames.
            String message = Checks.decode(bytes);

            JSONObject event = new JSONObject(message);
            FileLogger.logField("", event);
            listener.onEvent(event);
        } catch (IOException e) {
            Logger.error(TAG, STRINGS[9]);
        } catch (JSONException e) {
            Logger.logError(TAG, STRINGS[10], e);
        }
    }

    void scheduleReconnect(String exitReason)
    {
        try {
            synchronized (this) {
                // After a disconnect no retry is scheduled; the poller is stopped instead, and
                // onStop still runs from the finally block.
                if (state == ChannelState.IDLE) {
                    stopPolling();
                    return;
                }
                // Called before the state becomes RECONNECT_PENDING, so it can still tell whether
                // the failure happened while CONNECTING or while OPEN.
                warnIfReconnecting();
                state = ChannelState.RECONNECT_PENDING;

                if (timer!=null) {
                    timer.cancel();
                }
                timer = timerFactory.createTimer();
                // java.util.Timer delays are in milliseconds, so the retry starts three seconds
                // later.
                timer.schedule(new ReconnectTask(this), 3000L);
            }
        } finally {
            // onStop is reported on every path, including IDLE and a failure to create or schedule
            // the timer.
            listener.onStop();
        }
    }

    private synchronized void warnIfReconnecting()
    {
        if (state == ChannelState.DISCONNECTING || state == ChannelState.IDLE) {
            return;
        }
        // While CONNECTING, only the first failure is logged until an open clears the flag; from
        // other active states the message is logged each time.
        if (reconnectScheduled && state == ChannelState.CONNECTING) {
            return;
        }
        reconnectScheduled = true;

        String message;
        if (state == ChannelState.CONNECTING) {
            message = STRINGS[1];
        } else {
            message = STRINGS[0];
        }
        message += STRINGS[2];

        Logger.info(TAG, message);
    }

    synchronized void onError(Exception ex)
    {
        // Errors during an intentional close are logged only at debug level. While CONNECTING,
        // only the first error is logged, using the flag shared with warnIfReconnecting. In other
        // states the error is logged as a warning. No branch changes the state or starts a
        // reconnect.
        if (state == ChannelState.DISCONNECTING || state == ChannelState.IDLE) {
            Logger.logDebug(TAG, STRINGS[15], ex);
            return;
        } else if (state == ChannelState.CONNECTING) {
            if (reconnectScheduled) {
                return;
            } else {
                reconnectScheduled = true;
                Logger.info(TAG, STRINGS[17]);
                return;
            }
        }
        Logger.logWarning(TAG, STRINGS[16], ex);
    }
}
