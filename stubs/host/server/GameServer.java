// Stand-in for the game's socket.io server, on netty-socketio, for runs and tests: it listens on
// loopback, answers "heartbeat" with "heartbeat", and sends each game event that it is told of,
// with its payload type, back to the client that sent it.
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.EngineIOVersion;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

public final class GameServer implements AutoCloseable {
    private final SocketIOServer server;
    private final int port;

    public GameServer() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("heartbeat", Object.class, (client, data, ack) -> client.sendEvent("heartbeat", data));
        server.start();
    }

    /** Sends the event, whose payload is of this type, back to its sender from now on. */
    public <T> GameServer echo(final String event, Class<T> payload) {
        server.addEventListener(event, payload, (client, data, ack) -> {
            Object echo = data;
            if (data instanceof byte[] && client.getEngineIOVersion() == EngineIOVersion.V3
                    && client.getTransport() == Transport.WEBSOCKET) {
                // netty-socketio leaves the engine.io packet type (4) in front of a binary
                // attachment that comes over websocket, and adds its own when sending.
                byte[] bytes = (byte[]) data;
                echo = Arrays.copyOfRange(bytes, 1, bytes.length);
            }
            client.sendEvent(event, echo);
        });
        return this;
    }

    public String uri() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        server.stop();
    }
}
