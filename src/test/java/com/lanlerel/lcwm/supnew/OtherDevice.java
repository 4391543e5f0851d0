package com.lanlerel.lcwm.supnew;

import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.utils.Common;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

/** Another user's device in the tests: a plain Socket.IO client of the stand-in chat server. */
public class OtherDevice {
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final Socket socket;

    public OtherDevice(String uid, String event) throws Exception {
        IO.Options o = new IO.Options();
        o.forceNew = true;
        socket = IO.socket(Common.CHATSERVERURL, o);
        socket.on(event, args -> received.add((JSONObject) args[0]));
        socket.connect();
        emit("Heartbeat", new JSONObject().put("from", uid).put("status", "0"));
        heard(socket);
    }

    /** The server answers a socket's events in order: its answer means s's Heartbeat is done. */
    public static void heard(Socket s) throws Exception {
        boolean[] answered = {false};
        s.once("sendReport", args -> answered[0] = true);
        s.emit("sendReport", new JSONObject().put("to", ""));
        TestSupport.waitUntil(() -> answered[0]);
    }

    public void emit(String event, JSONObject obj) {
        socket.emit(event, obj);
    }

    public void close() {
        socket.disconnect();
    }
}
