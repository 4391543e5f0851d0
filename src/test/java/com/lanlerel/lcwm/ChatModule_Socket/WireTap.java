package com.lanlerel.lcwm.ChatModule_Socket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Manager;
import io.socket.engineio.client.Socket;
import io.socket.engineio.parser.Packet;

/** What the app's socket sends, read off the engine.io socket under it (connected). */
class WireTap {
    private final List<JSONArray> sent = new CopyOnWriteArrayList<>();

    WireTap(io.socket.client.Socket socket) throws Exception {
        Field engine = Manager.class.getDeclaredField("engine");
        engine.setAccessible(true);
        ((Socket) engine.get(socket.io())).on(Socket.EVENT_PACKET_CREATE, args -> {
            Object data = ((Packet) args[0]).data;
            // A socket.io event is "2[name, payload]" (after an optional packet id).
            if (data instanceof String && ((String) data).startsWith("2")) {
                try {
                    sent.add(new JSONArray(((String) data).replaceFirst("^2\\d*", "")));
                } catch (Exception ignored) {
                }
            }
        });
    }

    /** Payloads of the event sent so far, in order. */
    List<JSONObject> sent(String event) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONArray a : sent) if (a.getString(0).equals(event)) out.add(a.getJSONObject(1));
        return out;
    }
}
