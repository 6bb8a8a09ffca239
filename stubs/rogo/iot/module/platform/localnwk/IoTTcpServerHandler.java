// Stand-in for the host platform's TCP server: listens on 127.0.0.1, one message per connection (read until the peer closes).
package rogo.iot.module.platform.localnwk;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.localnwk.callback.IoTTcpServerCallback;

public class IoTTcpServerHandler {

    private final IoTTcpServerCallback callback;
    private ServerSocket serverSocket;

    public IoTTcpServerHandler(IoTTcpServerCallback callback) {
        this.callback = callback;
    }

    /** Starts listening on an ephemeral port and reports it; does nothing when already started. */
    public void startSocket() {
        ServerSocket server;
        synchronized (this) {
            if (serverSocket != null) return;
            try {
                serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                ILogR.E("IoTTcpServerHandler", "start failed", e);
                callback.onStartFailure();
                return;
            }
            server = serverSocket;
        }
        daemon(() -> acceptLoop(server), "IoTTcpServer-accept").start();
        callback.onStartSuccess(server.getLocalPort());
    }

    /** Stops listening; a later startSocket listens again on a new port. */
    public synchronized void stopSocket() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException e) {
            ILogR.E("IoTTcpServerHandler", "stop failed", e);
        }
        serverSocket = null;
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                daemon(() -> receive(socket), "IoTTcpServer-conn").start();
            } catch (IOException e) {
                if (!server.isClosed()) ILogR.E("IoTTcpServerHandler", "accept failed", e);
            }
        }
    }

    private void receive(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] data = in.readAllBytes();
            if (data.length > 0) callback.onData(s.getInetAddress().getHostAddress(), data);
        } catch (Exception e) {
            ILogR.E("IoTTcpServerHandler", "receive failed", e);
        }
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
