/*
 * Creates a new SocketConnection from the URI and handler on each call.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

/** Makes the dashboard channel's socket connection. */
class SocketConnectionFactory {
    SocketConnection createConnection(URI uri, SocketEventHandler handler, List<String> headers) {
        return new SocketConnection(uri, handler);
    }
}
