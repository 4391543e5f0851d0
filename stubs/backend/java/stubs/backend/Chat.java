// Stand-in for the app's Socket.IO chat server (Common.CHATSERVERURL, port 8015), part of the stand-in backend.
package stubs.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.handler.ClientHead;
import com.corundumstudio.socketio.handler.ClientsBox;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.scheduler.HashedWheelTimeoutScheduler;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.concurrent.DefaultThreadFactory;

import stubs.backend.Backend.User;

/**
 * Stand-in for the chat server of Common.CHATSERVERURL: Socket.IO over TLS on port 8015 (see
 * Backend). A socket belongs to the user named by "from" in its last Heartbeat (room = msisdn).
 * Payloads the app's missing classes send: Heartbeat, changeSt {from, status}; GetMessages {from};
 * MessageAck {from, id}; sendFormToBecomeAgent {from, email, country, age, languages, gender};
 * rateAgent {from, to, rating}; startBroadcastEvent {room, live 1|0} (the server tells every socket
 * startBroadcastEvent {room, live}, and live 0 when the presenter's socket goes);
 * broadcastTick {from, room}. "from" may be left out once the socket has sent its Heartbeat.
 */
class Chat {
    static SocketIOServer server;
    static final Set<String> liveRooms = new LinkedHashSet<>(), seen = new HashSet<>();

    static void start(String keyStore) throws Exception {
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(8015);
        c.setKeyStore(new FileInputStream(keyStore));
        c.setKeyStoreFormat("PKCS12");
        c.setKeyStorePassword("stubpass");
        c.setSSLProtocol("TLS");
        c.getSocketConfig().setReuseAddress(true);
        // The library's threads are not daemons; these are, so a JVM holding the backend can end.
        // One worker thread: the library sends a new client's namespace CONNECT before it registers
        // the client, so on a second thread that client's first events could arrive unregistered and be lost.
        server = new SocketIOServer(c) {
            @Override
            protected void initGroups() {
                set(SocketIOServer.class, this, "bossGroup", new NioEventLoopGroup(1, new DefaultThreadFactory("chat-boss", true)));
                set(SocketIOServer.class, this, "workerGroup", new NioEventLoopGroup(1, new DefaultThreadFactory("chat", true)));
            }
        };
        // Engine.IO servers answer each poll with a noop while a probed websocket upgrade is pending, so the
        // client can pause polling and upgrade. The library does so once, at the probe; a poll sent after it
        // waited until the upgrade timed out, and the client reconnected without the events it had sent.
        final Set<UUID> probed = ConcurrentHashMap.newKeySet();
        final ClientsBox clients = new ClientsBox();
        SocketIOChannelInitializer init = new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(XHR_POLLING_TRANSPORT, "upgradeNoop", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                        boolean poll = msg instanceof HttpRequest && HttpMethod.GET.equals(((HttpRequest) msg).method());
                        super.channelRead(ctx, msg);
                        ClientHead client = poll ? clients.get(ctx.channel()) : null;
                        if (client != null && client.getCurrentTransport() == Transport.POLLING && probed.contains(client.getSessionId())) {
                            client.send(new Packet(PacketType.NOOP), Transport.POLLING);
                        }
                    }
                });
            }
        };
        set(SocketIOChannelInitializer.class, init, "clientsBox", clients);
        set(SocketIOChannelInitializer.class, init, "scheduler", new HashedWheelTimeoutScheduler(new DefaultThreadFactory("chat-timer", true)));
        server.setPipelineFactory(init);

        on("Heartbeat", (s, d) -> {
            if (d.get("from") == null) return;
            String me = d.get("from") + "";
            if (!me.equals(s.get("u")) && s.has("u")) s.leaveRoom(s.get("u"));
            s.set("u", me);
            s.joinRoom(me);
            status(d);
            for (String room : liveRooms) s.sendEvent("startBroadcastEvent", Backend.m("room", room, "live", 1));
        });
        on("changeSt", (s, d) -> status(d));
        on("Message", (s, d) -> message(s, d, false));
        on("WallMessage", (s, d) -> message(s, d, true));
        on("GetMessages", (s, d) -> {
            for (Iterator<Map<String, Object>> i = Backend.pending.iterator(); i.hasNext(); ) {
                Map<String, Object> msg = i.next();
                if (msg.get("to").equals(d.get("from"))) {
                    s.sendEvent("GetMessages", msg);
                    i.remove();
                }
            }
        });
        on("MessageAck", (s, d) -> Backend.pending.removeIf(msg -> msg.get("to").equals(d.get("from"))
                && String.valueOf(msg.get("id")).equals(String.valueOf(d.get("id")))));
        on("sendFormToBecomeAgent", (s, d) -> {
            User u = Backend.user(d.get("from"));
            if (u == null) return;
            u.agent = true;
            for (String k : new String[]{"country", "age", "languages", "gender"}) {
                if (d.get(k) != null) set(User.class, u, k, d.get(k) + "");
            }
            Map<String, Object> agent = Backend.m("msisdn", u.msisdn, "Name", Backend.b64(u.name), "ProfilePic",
                    u.profilePic, "Status", u.status, "deptName", u.country);
            // UsersList reads the agent under data.nameValuePairs.
            server.getBroadcastOperations().sendEvent("makeAgent",
                    Backend.m("active", 1, "msisdn", u.msisdn, "data", Backend.m("nameValuePairs", agent)));
        });
        on("rateAgent", (s, d) -> {
            User agent = Backend.user(d.get("to"));
            if (agent != null && agent.agent) agent.ratings.put(d.get("from") + "", Double.parseDouble(d.get("rating") + ""));
        });
        on("sendReport", (s, d) -> s.sendEvent("sendReport", Backend.m("err", Backend.user(d.get("to")) == null ? 1 : 0)));
        on("broadcastRequest", (s, d) -> {
            User from = Backend.user(d.get("from"));
            d.put("fromName", from == null ? "" : from.name);
            server.getRoomOperations(d.get("to") + "").sendEvent("broadcastRequest", d);
        });
        on("startBroadcastEvent", (s, d) -> {
            String room = d.get("room") + "";
            boolean live = "1".equals(d.get("live") + "");
            if (live) {
                liveRooms.add(room);
                s.set("presenting", room);
            } else {
                liveRooms.remove(room);
            }
            server.getBroadcastOperations().sendEvent("startBroadcastEvent", Backend.m("room", room, "live", live ? 1 : 0));
        });
        on("broadcastTick", (s, d) -> Backend.ticks.add(Backend.m("room", d.get("room") + "", "from", d.get("from"), "date", Backend.now())));
        on("sendBroadcastUrlByEmail", (s, d) -> {
            User u = Backend.user(d.get("msisdn"));
            s.sendEvent("sendBroadcastUrlByEmail", u == null || !(d.get("email") + "").contains("@") ? Backend.m("err", 1)
                    : Backend.m("err", 0, "url", "https://broadcast-service.example/bc/presenter.php?msisdn=" + u.msisdn));
        });
        server.addPingListener(s -> {
            if (s.getTransport() == Transport.POLLING) probed.add(s.getSessionId());
        });
        server.addDisconnectListener(s -> {
            probed.remove(s.getSessionId());
            synchronized (Backend.lock) {
                String room = s.get("presenting");
                if (room != null && liveRooms.remove(room)) {
                    server.getBroadcastOperations().sendEvent("startBroadcastEvent", Backend.m("room", room, "live", 0));
                }
                User u = Backend.user(s.get("u"));
                if (u != null && server.getRoomOperations(u.msisdn).getClients().stream()
                        .allMatch(o -> o.getSessionId().equals(s.getSessionId()))) u.online = "1";
            }
        });
        server.start();
    }

    /** Registers a handler that runs under the backend's lock, with "from" filled in from the socket. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void on(String event, BiConsumer<SocketIOClient, Map<String, Object>> f) {
        server.addEventListener(event, Map.class, (s, d, ack) -> {
            Map<String, Object> m = d == null ? new LinkedHashMap<>() : new LinkedHashMap<String, Object>(d);
            if (m.get("from") == null && s.has("u")) m.put("from", s.get("u"));
            synchronized (Backend.lock) {
                f.accept(s, m);
            }
        });
    }

    private static void status(Map<String, Object> d) {
        User u = Backend.user(d.get("from"));
        if (u != null && d.get("status") != null) u.online = d.get("status") + "";
    }

    /**
     * Charges a sender who is not an agent the price of the type, then delivers to "to" (a wall
     * message to every other user's socket) or keeps it for GetMessages; answers MessageRes.
     */
    private static void message(SocketIOClient s, Map<String, Object> d, boolean wall) {
        User from = Backend.user(d.get("from")), to = Backend.user(d.get("to"));
        Object id = d.get("id");
        if (from == null || to == null) {
            s.sendEvent("MessageRes", Backend.m("id", id, "err", 1, "message", "Unknown user"));
            return;
        }
        // The app sends unsent messages again on reconnect: a known (from, id) is answered, not redone.
        if (seen.contains(from.msisdn + "/" + id)) {
            s.sendEvent("MessageRes", Backend.m("id", id, "err", 0));
            return;
        }
        String type = d.get("type") + "";
        long price = from.agent ? 0 : Backend.data.prices.getOrDefault(type, 0L);
        if (price > from.balance) {
            s.sendEvent("MessageRes", Backend.m("id", id, "err", 2, "message",
                    "Your balance (" + from.balance + ") is too low: this message costs " + price + "."));
            return;
        }
        seen.add(from.msisdn + "/" + id);
        from.balance -= price;
        if (price > 0) Backend.expense(from, type, price, to.msisdn);
        d.put("type", type);
        d.put("timestamp", Backend.now());
        d.remove("Name");
        d.remove("name");
        d.remove("fromImage");
        Map<String, Object> msg = enrich(d);
        if (wall) msg.put("wall", true);
        Backend.history.add(msg);
        if (wall) {
            for (SocketIOClient c : server.getAllClients()) {
                if (c.has("u") && !from.msisdn.equals(c.get("u"))) c.sendEvent("Message", msg);
            }
        } else {
            Collection<SocketIOClient> sockets = server.getRoomOperations(to.msisdn).getClients();
            for (SocketIOClient c : sockets) c.sendEvent("Message", msg);
            if (sockets.isEmpty()) Backend.pending.add(msg);
        }
        s.sendEvent("MessageRes", Backend.m("id", id, "err", 0));
    }

    /** Adds the sender's name and picture as ChatList reads them. */
    static Map<String, Object> enrich(Map<String, Object> msg) {
        User from = Backend.user(msg.get("from"));
        String name = from == null ? "" : from.name;
        msg.putIfAbsent("Name", name);
        msg.putIfAbsent("name", name);
        msg.putIfAbsent("userNameFrom", name);
        msg.putIfAbsent("fromImage", from == null ? "" : from.profilePic);
        msg.remove("pending");
        return msg;
    }

    static void set(Class<?> c, Object o, String field, Object v) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(o, v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
