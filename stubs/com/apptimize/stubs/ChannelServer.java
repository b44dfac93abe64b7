/*
 * TCP server on the loopback address: a daemon thread accepts clients and starts a reader for each
 * that stores every frame's payload as UTF-8 text, dropping the kind byte, while send writes one
 * frame to every connected client. A socket leaves the list on a read failure, dropClients or
 * stop.
 */
package com.apptimize.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain stand-in for the dashboard's channel, which can't be had: a ServerSocket on 127.0.0.1 (JDK only) that
 * accepts connections, sends what the test tells it and records what it receives. Frames: 1 byte kind
 * (1 text, 2 binary), a 4-byte big-endian length, the payload.
 */
public final class ChannelServer {
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile int connections;

    private ChannelServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static ChannelServer start(int port) throws IOException {
        return new ChannelServer(port);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void send(String json) throws IOException {
        sendFrame(1, json.getBytes(StandardCharsets.UTF_8));
    }

    public void sendBinary(byte[] data) throws IOException {
        sendFrame(2, data);
    }

    public List<String> received() {
        return received;
    }

    /** The peer drops: closes every open client socket; the server goes on listening. */
    public void dropClients() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
        clients.clear();
    }

    public boolean awaitConnections(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (connections < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return connections >= count;
    }

    public void stop() throws IOException {
        server.close();
        dropClients();
    }

    private void sendFrame(int kind, byte[] payload) throws IOException {
        for (Socket client : clients) {
            synchronized (client) {
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                out.writeByte(kind);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                connections++;
                Thread reader = new Thread(() -> read(client));
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void read(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                received.add(new String(payload, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            clients.remove(client);
        }
    }
}
