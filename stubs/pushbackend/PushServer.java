/*
 * Stand-in for the push back end's manager server and push server, which can't be had here.
 * Both listen on loopback UDP and speak the client's backtick-separated protocol in GB2312.
 * Written from MessageClient's and WakeupMessageHelper's calls alone.
 */
package pushbackend;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PushServer {
    private static final String CHARSET = "GB2312";

    private final DatagramSocket manager;
    private final DatagramSocket push;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Map<Integer, String>> pending = new HashMap<>();//uid -> sid -> message fields
    private int lastConnectId;
    private int lastSid;
    private int lastBatch;

    private static class Session {
        String connectId;
        String token;
        SocketAddress address;
    }

    public PushServer() throws SocketException {
        manager = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        push = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        serve(manager);
        serve(push);
    }

    public int managerPort() {
        return manager.getLocalPort();
    }

    /**
     * Queues a message for uid and pushes it at once where the uid's address is known. Messages
     * not acked are sent again with the next push or wake-up.
     */
    public synchronized void queue(String uid, int type, String content) throws IOException {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        int sid = ++lastSid;
        pending.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(sid, sid + "`" + date + "`" + type + "`" + content);
        Session session = sessions.get(uid);
        if (session != null && session.address != null) {
            sendPending(uid, session);
        }
    }

    public void close() {
        manager.close();
        push.close();
    }

    private void serve(final DatagramSocket socket) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String msg = new String(packet.getData(), 0, packet.getLength(), CHARSET);
                    handle(socket, msg.split("`"), packet.getSocketAddress());
                } catch (IOException | RuntimeException e) {
                    // a closed socket ends the loop; a malformed request is dropped
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void handle(DatagramSocket socket, String[] f, SocketAddress from) throws IOException {
        if (socket == manager && f[0].equals("34")) {
            login(f[3], from);
        } else if (socket == push && f[0].equals("36") && f[1].equals("1")) {
            wakeup(f, from);
        } else if (socket == push && f[0].equals("36") && f[1].equals("2")) {
            Map<Integer, String> messages = pending.get(f[5]);
            for (int i = 8; messages != null && i < f.length; i++) {
                messages.remove(Integer.parseInt(f[i]));
            }
        }
    }

    private void login(String uid, SocketAddress from) throws IOException {
        if (uid.isEmpty()) {
            send(manager, from, "35`1`ucall``1");
            return;
        }
        Session old = sessions.get(uid);
        if (old != null && old.address != null) {
            // the same user logged in again elsewhere: the older session is logged out
            send(push, old.address, "37`3`ucall`" + old.connectId + "`" + uid + "`" + old.token);
        }
        Session session = new Session();
        session.connectId = String.valueOf(++lastConnectId);
        session.token = UUID.randomUUID().toString();
        sessions.put(uid, session);
        send(manager, from, "35`1`ucall`" + uid + "`0`" + session.token + "`"
                + push.getLocalAddress().getHostAddress() + "`" + push.getLocalPort() + "`" + session.connectId);
    }

    private void wakeup(String[] f, SocketAddress from) throws IOException {
        String uid = f[5];
        Session session = sessions.get(uid);
        boolean ok = session != null && session.connectId.equals(f[3]) && session.token.equals(f[4]);
        send(push, from, "37`1`ucall`" + f[3] + "`" + f[4] + "`" + f[6] + "`" + (ok ? 0 : 1));
        if (!ok) {
            return;
        }
        session.address = from;
        sendPending(uid, session);
    }

    private void sendPending(String uid, Session session) throws IOException {
        Map<Integer, String> messages = pending.get(uid);
        if (messages != null && !messages.isEmpty()) {
            StringBuilder batch = new StringBuilder("37`2`ucall`").append(session.connectId).append("`")
                    .append(session.token).append("`").append(++lastBatch).append("`").append(uid)
                    .append("`").append(messages.size());
            for (String message : messages.values()) {
                batch.append("`").append(message);
            }
            send(push, session.address, batch.toString());
        }
    }

    private void send(DatagramSocket socket, SocketAddress to, String msg) throws IOException {
        byte[] data = msg.getBytes(CHARSET);
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
