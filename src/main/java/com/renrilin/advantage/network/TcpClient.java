/*
 * Connects to a port on the loopback address, on a new thread for each connect call, and logs
 * every line it reads. Reading stops when the peer ends the stream, a socket error occurs or close
 * is called. close sets the flag and closes the current socket, which ends a blocked read with an
 * IOException that the thread logs.
 */
package com.renrilin.advantage.network;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The wall screen's client of the local TCP service on this device (127.0.0.1). connect opens
 * the socket on its own thread and logs what the service sends until close.
 */
public class TcpClient {
    private static final String TAG = "TcpClient";

    private final int port;
    /**
     * Set by the reader thread as soon as it creates the socket, so close can reach it; volatile
     * because close runs on another thread.
     */
    private volatile Socket socket;
    private volatile boolean closed = false;

    public TcpClient(Context context, int port) {
        this.port = port;
    }

    public void connect(final int timeoutMs, final boolean keepAlive) throws IOException {
        if (closed) {
            throw new IOException("TcpClient is closed");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the socket however the loop ends.
                try (Socket s = new Socket()) {
                    socket = s;
                    s.setKeepAlive(keepAlive);
                    s.connect(new InetSocketAddress("127.0.0.1", port), timeoutMs);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // closed is checked only between lines; a close during a blocked read ends it
                    // through the closed socket instead.
                    while (!closed && (line = reader.readLine()) != null) {
                        Log.d(TAG, "received " + line);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "local client on port " + port + ": " + e);
                }
            }
        }, "TcpClient").start();
    }

    public void close() {
        closed = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e);
            }
        }
    }
}
