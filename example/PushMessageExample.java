/*
 * The library's one short example. It does a calling app's part under Robolectric, against the
 * stand-in back end in stubs/: bob starts the client, alice sends him a text and a voice message.
 * Run it with: mvn -B test -Dtest=PushMessageExample
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixmetec.pushmessage.MessageClient;
import com.ixmetec.pushmessage.entity.MessageRequest;
import com.ixmetec.pushmessage.entity.MessageType;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.common.Callback;
import org.xutils.x;

import pushbackend.MessageService;

@RunWith(RobolectricTestRunner.class)
public class PushMessageExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sends below go through xUtils, which must be given the application before its first
        // request.
        x.Ext.init(app);
        // startBackEnd opens a new PushServer's manager and push sockets and the HTTP service, all
        // on loopback ports the system picks. Bob logs in through the manager's port.
        MessageService backEnd = MessageService.startBackEnd();

        // bob's app starts the client; the repeating alarm's first broadcast connects it
        BlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        // The listener adds every pushed message to bobReceived, so this thread can wait on the
        // queue.
        MessageClient.getInstance().start(app, "bob", "127.0.0.1", backEnd.push.managerPort(), bobReceived::add);
        app.sendBroadcast(new Intent("ACTION.START.WAKE.UP"));
        // Robolectric delivers broadcasts on the main looper, so idle() is what runs the client's
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // alice's app sends bob a text message, then a voice message
        MessageRequest text = new MessageRequest();
        text.MessageType = MessageType.Text;
        text.Content = "Hello bob";
        text.SenderUid = "alice";
        text.ReceiverUid = "bob";
        // A text message carries no file, so null is passed. The back end stamps SendTime and
        // queues the request for bob as type 102.
        send(backEnd, text, null);
        // The voice file is uploaded first, and the request then carries the URL the upload
        // returned.
        File voice = File.createTempFile("voice", ".amr");
        Files.write(voice.toPath(), new byte[]{1, 2, 3, 4});
        MessageRequest voiceRequest = new MessageRequest();
        voiceRequest.MessageType = MessageType.Voice;
        voiceRequest.SenderUid = "alice";
        voiceRequest.ReceiverUid = "bob";
        send(backEnd, voiceRequest, voice);

        // One poll for each message sent. After 10 s with nothing, poll returns null and "null" is
        // printed instead of failing.
        for (int i = 0; i < 2; i++) {
            System.out.println("bob received: " + bobReceived.poll(10, TimeUnit.SECONDS));
        }
        MessageClient.getInstance().stop();
        backEnd.stop();
    }

    private static void send(MessageService backEnd, MessageRequest request, File mediaFile) throws Exception {
        // An anonymous class can capture only effectively final locals, so the callback writes its
        // outcome into this one-element array.
        final String[] outcome = new String[1];
        MessageClient.getInstance().sendMessage(backEnd.sendAddress(), request.toString(), backEnd.uploadAddress(),
                mediaFile, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String sendTime) {
                        outcome[0] = "sent, SendTime " + sendTime;
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        outcome[0] = "not sent: " + ex.getMessage();
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
        // xUtils answers on the main looper, which runs only when idled from this thread. The loop
        // idles and sleeps up to 1000 times, about 10 s.
        for (int i = 0; outcome[0] == null && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If neither callback fired within the wait, outcome[0] is still null and "null" is
        // printed.
        System.out.println("alice " + (mediaFile == null ? "text" : "voice") + " message " + outcome[0]);
    }
}
