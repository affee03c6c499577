/*
 * Stand-in for the push back end's HTTP message service (send and upload addresses), which can't
 * be had here. It listens on loopback and hands each sent message to the PushServer stand-in.
 * startBackEnd() starts the whole stand-in back end: manager, push server and this service.
 */
package pushbackend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmetec.pushmessage.entity.MessageRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class MessageService extends NanoHTTPD {
    public final PushServer push;
    private final File folder = Files.createTempDirectory("uploads").toFile();
    private int lastFile;

    public MessageService(PushServer push) throws IOException {
        super("127.0.0.1", 0);
        this.push = push;
    }

    public static MessageService startBackEnd() throws IOException {
        MessageService service = new MessageService(new PushServer());
        service.start();
        return service;
    }

    public String sendAddress() {
        return "http://127.0.0.1:" + getListeningPort() + "/send";
    }

    public String uploadAddress() {
        return "http://127.0.0.1:" + getListeningPort() + "/upload";
    }

    @Override
    public void stop() {
        super.stop();
        push.close();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            String uri = session.getUri();
            if (session.getMethod() == Method.POST && uri.equals("/send")) {
                return send(files.get("postData"));
            } else if (session.getMethod() == Method.POST && uri.equals("/upload")) {
                return upload(files, session.getParms());
            } else if (session.getMethod() == Method.GET && uri.startsWith("/files/")) {
                File file = new File(folder, uri.substring("/files/".length()));
                if (file.isFile()) {
                    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                            new FileInputStream(file), file.length());
                }
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        } catch (IOException | ResponseException e) {
            return reply(1, "ErrorMessage", e.getMessage());
        }
    }

    private Response send(String body) throws IOException {
        MessageRequest request;
        try {
            request = new Gson().fromJson(body, MessageRequest.class);
        } catch (RuntimeException e) {
            return reply(1, "ErrorMessage", "bad request: " + e.getMessage());
        }
        if (request == null || request.ReceiverUid == null || request.ReceiverUid.isEmpty()) {
            return reply(2, "ErrorMessage", "ReceiverUid is empty");
        }
        request.SendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        push.queue(request.ReceiverUid, 102, request.toString());
        return reply(0, "SendTime", request.SendTime);
    }

    private synchronized Response upload(Map<String, String> files, Map<String, String> names) throws IOException {
        for (Map.Entry<String, String> part : files.entrySet()) {
            // a part with a file name is an uploaded file; plain fields come without one
            String fileName = names.get(part.getKey());
            if (fileName != null) {
                String name = ++lastFile + "-" + new File(fileName).getName();
                Files.copy(new File(part.getValue()).toPath(), new File(folder, name).toPath());
                return reply(0, "Url", "http://127.0.0.1:" + getListeningPort() + "/files/" + name);
            }
        }
        return reply(3, "ErrorMessage", "no file uploaded");
    }

    private Response reply(int errorCode, String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty("ErrorCode", errorCode);
        json.addProperty(key, value);
        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
    }
}
