// Stand-in for the host platform's TCP client: connects, writes one message, closes; in order on a background thread.
package rogo.iot.module.platform.localnwk;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessStatus;

public class IoTTcpClientHandler {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> IoTTcpServerHandler.daemon(r, "IoTTcpClient"));

    /** Reports the result through status (which may be null). */
    public void sendToLocal(String ip, int port, byte[] data, SuccessStatus status) {
        executor.execute(() -> {
            boolean ok;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), 3000);
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                socket.shutdownOutput();
                ok = true;
            } catch (Exception e) {
                ILogR.E("IoTTcpClientHandler", "send failed", ip, port, e);
                ok = false;
            }
            if (status != null) status.onStatus(ok);
        });
    }
}
