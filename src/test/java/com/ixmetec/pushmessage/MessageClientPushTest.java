/*
 * Drives MessageClient's UDP push path under Robolectric, against PushServer or against a plain
 * loopback socket that the test answers by hand. Each test starts the singleton client as bob,
 * fires the wake-up broadcast, and checks what reaches the listener queue or the wire. Each test
 * ends with stop(), so the next test starts with a stopped client. The strings show the protocol:
 * 34 is a log-in to the manager; 35 is its reply with token, push address, port and connect id; 36
 * is a wake-up or an ack; 37 is a reply or a push.
 */
package com.ixmetec.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import pushbackend.PushServer;

@RunWith(RobolectricTestRunner.class)
public class MessageClientPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow shows whether start scheduled the repeating alarm and whether stop or a logout
     * cancelled it.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * JUnit builds a new instance for each test, so every test gets its own PushServer on fresh
     * ports, and closePushServer closes it afterwards.
     */
    private final PushServer push = newPushServer();
    /**
     * Holds the last datagram received, so that answer() replies to its sender's address and port.
     */
    private DatagramPacket packet;

    /**
     * A field initializer cannot throw the checked SocketException, so the error is rethrown as an
     * AssertionError.
     */
    private static PushServer newPushServer() {
        try {
            return new PushServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void closePushServer() {
        push.close();
    }

    private void start(int managerPort) throws Exception {
        MessageClient.getInstance().start(app, "bob", "127.0.0.1", managerPort, received::add);
    }

    /** Fires the alarm's broadcast. The client runs work() at most once in 48 s of wall-clock time, so that time is taken as passed. */
    private void wakeUp() throws Exception {
        // setLong with a null target works only while lastTime is a static long field. Renaming it
        // or changing its type breaks every test that wakes the client.
        Field lastTime = MessageClient.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        lastTime.setLong(null, 0);
        app.sendBroadcast(new Intent("ACTION.START.WAKE.UP"));
        // Robolectric delivers broadcasts on the main looper, so idle() is what actually runs the
        // client's receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String receive(DatagramSocket socket) throws Exception {
        packet = new DatagramPacket(new byte[4096], 4096);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), "GB2312");
    }

    private void answer(DatagramSocket socket, String msg) throws Exception {
        byte[] data = msg.getBytes("GB2312");
        // Replies go to the client's own ephemeral port, which is known only from the last
        // datagram, so answer() must follow a receive().
        socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
    }

    @Test
    public void pushedMessagesReachTheListenerInOrderAndAreAcked() throws Exception {
        // All three messages wait in PushServer until bob's wake-up succeeds, and then go out as
        // one batch. The type 101 message is not passed to the listener, so the second poll must
        // return "second".
        push.queue("bob", 102, "first");
        push.queue("bob", 101, "not for the listener");
        push.queue("bob", 102, "second");
        start(push.managerPort());
        wakeUp();
        assertEquals("first", received.poll(10, TimeUnit.SECONDS));
        assertEquals("second", received.poll(10, TimeUnit.SECONDS));

        // queue() resends every message still pending. If the acks for first and second had not
        // yet arrived, they would be pushed again with third, and this poll could return "first".
        Thread.sleep(500);// the client acks from its own pool thread
        push.queue("bob", 102, "third");
        assertEquals("third", received.poll(10, TimeUnit.SECONDS));
        MessageClient.getInstance().stop();
        // After stop, nothing more may reach the listener within 500 ms.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aSecondLoginOfTheSameUserLogsTheClientOut() throws Exception {
        push.queue("bob", 102, "hello");
        start(push.managerPort());
        wakeUp();
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));

        try (DatagramSocket elsewhere = new DatagramSocket()) {
            // A log-in for bob from another socket makes PushServer send a 37`3 logout to the
            // address it knows for bob's client.
            byte[] login = WakeupMessageHelper.getIpAndPort("bob", -1, 300, 0).getBytes("GB2312");
            elsewhere.send(new DatagramPacket(login, login.length, InetAddress.getLoopbackAddress(), push.managerPort()));
        }
        Intent wake = new Intent("ACTION.START.WAKE.UP");
        long deadline = System.currentTimeMillis() + 10000;
        // The logout is handled on the client's own threads, so the test waits up to 10 s for the
        // wake-up receiver to be unregistered.
        while (!shadowOf(app).getReceiversForIntent(wake).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(shadowOf(app).getReceiversForIntent(wake).isEmpty());
        MessageClient.getInstance().stop();// the app's own stop after the logout
    }

    @Test
    public void stopCancelsTheAlarmAndLaterWakeUpsSendNothing() throws Exception {
        // Nothing answers on this socket. The 1 s timeout turns "no request sent" into a
        // SocketTimeoutException.
        try (DatagramSocket manager = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            manager.setSoTimeout(1000);
            start(manager.getLocalPort());
            // start alone schedules the alarm, before any wake-up.
            assertNotNull(alarms.getNextScheduledAlarm());
            MessageClient.getInstance().stop();
            assertNull(alarms.getNextScheduledAlarm());
            // A wake-up broadcast after stop must send no log-in to the manager port.
            wakeUp();
            assertThrows(SocketTimeoutException.class, () -> receive(manager));
        }
    }

    @Test
    public void aFailedEchoSendsTheClientBackToTheManager() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            start(server.getLocalPort());
            wakeUp();
            // The first wake-up sends a log-in to the manager: uid bob, then the fields -1 and
            // 300.
            assertTrue(receive(server).startsWith("34`1`ucall`bob``-1`300``"));
            // The same socket plays the push server too: the reply gives its port, token tok and
            // connect id 7.
            answer(server, "35`1`ucall`bob`0`tok`127.0.0.1`" + server.getLocalPort() + "`7");
            // The client then sends a type-1 wake-up with connect id, token, uid and two zero
            // fields.
            assertEquals("36`1`ucall`7`tok`bob`0`0`", receive(server));
            // A 37`1 reply whose last field is 1 marks a failed wake-up; PushServer sends that
            // when the connect id or token does not match. The client is expected to log in again
            // at once.
            answer(server, "37`1`ucall`7`tok`0`1");
            assertTrue(receive(server).startsWith("34`1`ucall`bob``-1`300``"));
            MessageClient.getInstance().stop();
        }
    }

    @Test
    public void aReplyToAnEarlierRequestKeepsThePushServer() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            start(server.getLocalPort());
            wakeUp();
            // This log-in is left unanswered, so its receive task is still waiting when the next
            // wake-up fires.
            receive(server);
            Thread.sleep(200);// the first request's receive task is waiting
            wakeUp();
            // The second wake-up sends another log-in. A single answer follows for both requests.
            receive(server);
            answer(server, "35`1`ucall`bob`0`tok`127.0.0.1`" + server.getLocalPort() + "`7");
            assertEquals("36`1`ucall`7`tok`bob`0`0`", receive(server));
            Thread.sleep(200);
            wakeUp();
            // A later wake-up goes straight to the push address with the same connect id and token
            // rather than logging in again, so the session taken from the reply was kept.
            assertEquals("36`1`ucall`7`tok`bob`0`0`", receive(server));
            MessageClient.getInstance().stop();
        }
    }

    @Test
    public void startRejectsBadArguments() {
        MessageClient client = MessageClient.getInstance();
        MessageClient.HandleReceivePushMsgListener listener = received::add;
        // Each call supplies one bad argument: a null context, an empty uid, an empty host, a
        // negative port or a null listener. Each must throw ExceptionInInitializerError before any
        // socket is opened.
        assertThrows(ExceptionInInitializerError.class, () -> client.start(null, "bob", "127.0.0.1", 1, listener));
        assertThrows(ExceptionInInitializerError.class, () -> client.start(app, "", "127.0.0.1", 1, listener));
        assertThrows(ExceptionInInitializerError.class, () -> client.start(app, "bob", "", 1, listener));
        assertThrows(ExceptionInInitializerError.class, () -> client.start(app, "bob", "127.0.0.1", -1, listener));
        assertThrows(ExceptionInInitializerError.class, () -> client.start(app, "bob", "127.0.0.1", 1, null));
    }
}
