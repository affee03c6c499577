/*
 * Checks MessageClient.sendMessage against MessageService over loopback HTTP. The service's
 * PushServer has its queue overridden to record "uid/type/content" strings instead of sending UDP.
 * Text is posted straight to the send address. Voice is uploaded first, and the posted request
 * then carries the file's URL. Argument errors must reach onError on the calling thread with
 * isOnCallback false. Errors from the service arrive later through the main looper with
 * isOnCallback true.
 */
package com.ixmetec.pushmessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.ixmetec.pushmessage.entity.MessageRequest;
import com.ixmetec.pushmessage.entity.MessageType;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.common.Callback;
import org.xutils.x;

import pushbackend.MessageService;
import pushbackend.PushServer;

@RunWith(RobolectricTestRunner.class)
public class MessageClientSendTest {
    /**
     * Each entry is uid, type and the request's JSON, joined by slashes, for example
     * "bob/102/{...}".
     */
    private final List<String> queued = new ArrayList<>();
    private MessageService service;

    /**
     * Records whichever outcome arrives. await() polls sendTime and error to see that one has.
     */
    private static class Result implements Callback.CommonCallback<String> {
        String sendTime;
        Throwable error;
        boolean isOnCallback;

        @Override
        public void onSuccess(String result) {
            sendTime = result;
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            error = ex;
            this.isOnCallback = isOnCallback;
        }

        @Override
        public void onCancelled(CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }
    }

    @Before
    public void startService() throws Exception {
        // xUtils must have the application before any x.http() request is made.
        x.Ext.init(RuntimeEnvironment.getApplication());
        // The PushServer constructor still opens and serves both UDP sockets, but with queue
        // overridden no datagram is ever sent. service.stop() closes those sockets.
        service = new MessageService(new PushServer() {
            @Override
            public synchronized void queue(String uid, int type, String content) {
                queued.add(uid + "/" + type + "/" + content);
            }
        });
        service.start();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * The request is built as JSON through MessageRequest.toString, which MessageService parses
     * back with Gson.
     */
    private static String request(int type, String receiverUid) {
        MessageRequest request = new MessageRequest();
        request.MessageType = type;
        request.Content = "hi";
        request.SenderUid = "alice";
        request.ReceiverUid = receiverUid;
        return request.toString();
    }

    /** xUtils answers on the main looper. */
    private static Result await(Result result) throws InterruptedException {
        // Callbacks run only when the main looper is idled from this thread, so the loop idles,
        // sleeps 10 ms and retries for up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (result.sendTime == null && result.error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    @Test
    public void textMessageIsPostedAndQueuedForItsReceiver() throws Exception {
        Result result = new Result();
        MessageClient.getInstance().sendMessage(service.sendAddress(), request(MessageType.Text, "bob"), result);
        // The pattern matches the "yyyy-MM-dd HH:mm:ss" SendTime that the service stamps on each
        // request.
        assertTrue(await(result).sendTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).startsWith("bob/102/"));
        // substring(8) skips "bob/102/" (3+1+3+1 characters) to reach the JSON. The queued
        // SendTime must equal the one passed to onSuccess.
        assertEquals(result.sendTime, new Gson().fromJson(queued.get(0).substring(8), MessageRequest.class).SendTime);
    }

    @Test
    public void voiceMessageIsUploadedThenPostedWithItsUrl() throws Exception {
        File voice = File.createTempFile("voice", ".amr");
        Files.write(voice.toPath(), new byte[]{1, 2, 3, 4});
        Result result = new Result();
        MessageClient.getInstance().sendMessage(service.sendAddress(), request(MessageType.Voice, "bob"),
                service.uploadAddress(), voice, result);
        assertTrue(await(result).sendTime != null);
        // Content of the posted request is the URL returned by the upload. Reading it through the
        // service's /files/ route must give back the same four bytes.
        MessageRequest sent = new Gson().fromJson(queued.get(0).substring(8), MessageRequest.class);
        try (InputStream in = new URL(sent.Content).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes());
        }
    }

    @Test
    public void badArgumentsFailBeforeAnyRequest() throws Exception {
        MessageClient client = MessageClient.getInstance();
        Result noAddress = new Result();
        // The message text is compared exactly, so changing its wording breaks this check.
        // isOnCallback false shows the error was raised before any request, so no await is needed.
        client.sendMessage("", request(MessageType.Text, "bob"), noAddress);
        assertEquals("sendAddress参数不能为空", noAddress.error.getMessage());
        assertFalse(noAddress.isOnCallback);
        Result badJson = new Result();
        client.sendMessage(service.sendAddress(), "{", badJson);
        assertEquals("messageRequestStr参数JSON字符串格式错误", badJson.error.getMessage());
        assertFalse(badJson.isOnCallback);
        Result video = new Result();
        // Video is rejected in the form without a file. startsWith allows for more text after the
        // fixed part.
        client.sendMessage(service.sendAddress(), request(MessageType.Video, "bob"), video);
        assertTrue(video.error.getMessage().startsWith("messageRequest参数属性MessageType错误"));
        Result noFile = new Result();
        // A missing file fails the existence check before any upload. The message ends with the
        // file's path followed by 不存在.
        client.sendMessage(service.sendAddress(), request(MessageType.Image, "bob"), service.uploadAddress(),
                new File("missing.png"), noFile);
        assertTrue(noFile.error.getMessage().endsWith("missing.png不存在"));
        // None of the four bad calls reached the service.
        assertTrue(queued.isEmpty());
    }

    @Test
    public void serviceErrorReachesOnError() throws Exception {
        Result result = new Result();
        // An empty ReceiverUid makes the service reply with ErrorCode 2. Its ErrorMessage must
        // come back as the exception's message, delivered from the response (isOnCallback true).
        MessageClient.getInstance().sendMessage(service.sendAddress(), request(MessageType.Text, ""), result);
        assertEquals("ReceiverUid is empty", await(result).error.getMessage());
        assertTrue(result.isOnCallback);
    }
}
