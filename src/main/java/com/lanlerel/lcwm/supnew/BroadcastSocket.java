package com.lanlerel.lcwm.supnew;

import android.util.Log;

import com.lanlerel.lcwm.ChatModule_Socket.ServerEvents;
import com.lanlerel.lcwm.Socket.Socket;

import io.socket.emitter.Emitter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the rooms (a presenter's number) the chat server reports live. The server sends
 * startBroadcastEvent {room, live 1|0} to every socket when a broadcast starts or ends, and sends
 * every live room again after each Heartbeat; the set is emptied on each (re)connection so that a
 * broadcast which ended while the socket was away does not stay listed.
 */
public class BroadcastSocket {
    static String TAG = "BC SOCKET";
    private static final Set<String> liveRooms = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Registers on the app's socket; AppController calls it once for the socket it creates,
     * before that socket connects.
     */
    public static void listen(Socket socket) {
        socket.on(Socket.EVENT_CONNECT, onConnect);
        socket.on(ServerEvents.startBroadcastEvent.value, onBroadcastEvent);
    }

    public static boolean isRoomLive(String uid) {
        return liveRooms.contains(uid);
    }

    private static Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            liveRooms.clear();
        }
    };

    private static Emitter.Listener onBroadcastEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject obj = (JSONObject) args[0];
                String room = obj.getString("room");
                if (obj.getInt("live") == 1) liveRooms.add(room);
                else liveRooms.remove(room);
                Log.w(TAG, "room " + room + " live: " + obj.getInt("live"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
