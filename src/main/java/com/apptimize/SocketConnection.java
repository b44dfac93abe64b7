/*
 * A framed TCP client. connect starts a daemon reader thread, which opens a socket, publishes it
 * and reads frames until the stream ends, while send writes binary frames on the caller's thread.
 * The socket field is shared under the object's lock, and close and send act on whichever socket
 * is current. Every run ends by clearing its own socket and calling the handler's onClose, whether
 * it ended normally or with an error.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * The dashboard channel's socket to the host and port of the channel's URI. Frames: one kind byte (1 text,
 * 2 binary), a 4-byte big-endian length, the payload. Each connect opens a new socket and reads it on a thread
 * of its own; the handler hears open, messages, errors and the close.
 */
class SocketConnection implements Runnable {
    static final int TEXT = 1;
    static final int BINARY = 2;

    private final URI uri;
    private final SocketEventHandler handler;
    /**
     * Null before the reader connects and after its run ends; guarded by this object's lock.
     */
    private Socket socket;

    SocketConnection(URI uri, SocketEventHandler handler) {
        this.uri = uri;
        this.handler = handler;
    }

    void connect() {
        Thread reader = new Thread(this, SocketConnection.class.getSimpleName());
        reader.setDaemon(true);
        reader.start();
    }

    void close() {
        Socket open;
        synchronized (this) {
            open = socket;
        }
        closeQuietly(open);
    }

    /**
     * Synchronized so that frames sent from different threads do not interleave; it throws
     * IOException while no socket is open.
     */
    synchronized void send(byte[] data) throws IOException {
        if (socket == null) {
            throw new IOException();
        }
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeByte(BINARY);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    @Override
    public void run() {
        Socket own = new Socket();
        try {
            own.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
            synchronized (this) {
                socket = own;
            }
            handler.onOpen();
            DataInputStream in = new DataInputStream(own.getInputStream());
            while (true) {
                // Any kind other than text is delivered as binary. Example: the bytes 01 00 00 00
                // 03 followed by three payload bytes deliver a three-byte UTF-8 string to onText.
                int kind = in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (kind == TEXT) {
                    handler.onText(new String(payload, StandardCharsets.UTF_8));
                } else {
                    handler.onBinary(payload);
                }
            }
        } catch (EOFException e) {
            // the peer closed the socket
        } catch (IOException e) {
            handler.onError(e);
        } finally {
            synchronized (this) {
                // The field is cleared only if it still holds this run's socket, so a newer
                // connection made in the meantime is left alone.
                if (socket == own) {
                    socket = null;
                }
            }
            closeQuietly(own);
            // Runs on every exit, including after onError.
            handler.onClose("");
        }
    }

    private static void closeQuietly(Socket open) {
        if (open == null) {
            return;
        }
        try {
            open.close();
        } catch (IOException e) {
            Logger.debug(SocketEventHandler.class.getSimpleName(), "", e);
        }
    }
}
