/*
 * Stand-in for the app's cloud server (the sign-in and data service), for runs and tests on this machine.
 * A TCP server on 127.0.0.1 that speaks the app's protocol: bare UTF-8 JSON objects sent back to back in
 * both directions. It keeps in memory the users, reset codes, tokens, device bindings and the uploaded 106
 * data, answers commands 96-132 from that state, and can push a 120 pass-through frame to the phone that
 * last came with a battery's MAC. Reset codes (98) are "mailed" by printing them to stdout.
 * Every message is written alone, followed by a pause; push120 with several frames writes them all at once.
 */
package com.teldavo.ble.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class CloudServer {
    /** Pause after each write, as a server that answers one request at a time. */
    private static final long WRITE_GAP_MS = 100;

    public static class User {
        public String account, password, name, phone, email;
    }

    private final Map<String, User> users = new HashMap<>();          // account -> user
    private final Map<String, String> resetCodes = new HashMap<>();   // account -> code
    private final Map<String, String> tokens = new HashMap<>();       // token -> account
    private final Map<String, String> owners = new LinkedHashMap<>(); // MAC -> account
    private final Map<String, JsonObject> uploads = new HashMap<>();  // MAC -> section -> latest value
    private final Map<String, Conn> phones = new HashMap<>();         // MAC -> connection last seen with it
    private final ArrayList<Conn> conns = new ArrayList<>();
    private final Random random = new Random();
    private JsonObject last121;
    private final Map<Integer, JsonObject> lastRequests = new HashMap<>(); // command -> last request
    private int pushCount;
    private ServerSocket serverSocket;

    public static void main(String[] args) throws Exception {
        new CloudServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 10241);
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Listens on 127.0.0.1:port (0 = any free port, see getPort()). */
    public CloudServer start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Conn c = new Conn(serverSocket.accept());
                        synchronized (CloudServer.this) {
                            if (serverSocket.isClosed()) { // accepted while stop() ran: stop() has not seen it
                                c.socket.close();
                                continue;
                            }
                            conns.add(c);
                        }
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(c);
                            }
                        }, "cloud-conn");
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    // the server socket was closed by stop()
                }
            }
        }, "cloud-accept");
        accept.setDaemon(true);
        accept.start();
        log("listening on 127.0.0.1:" + getPort());
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        serverSocket.close();
        for (Conn c : conns) {
            c.socket.close();
        }
    }

    private void serve(Conn c) {
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            reader.setLenient(true); // lets one reader take object after object from the stream
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                JsonObject request = JsonParser.parseReader(reader).getAsJsonObject();
                log("<- " + request);
                c.send(handle(c, request));
            }
        } catch (Exception e) {
            // the phone closed the link, or sent something that is not a JSON object
        }
        synchronized (this) {
            conns.remove(c);
            phones.values().removeAll(Collections.singleton(c));
        }
        try {
            c.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private synchronized JsonObject handle(Conn c, JsonObject req) {
        int cmd = req.get("command").getAsInt();
        lastRequests.put(cmd, req);
        JsonObject d = req.has("data") && req.get("data").isJsonObject() ? req.getAsJsonObject("data") : new JsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("command", cmd + 1); // 130 is answered as 131, as the app checks
        reply.addProperty("code", 0);
        reply.add("txnNo", req.get("txnNo"));
        JsonObject data = new JsonObject();
        reply.add("data", data);
        String account = str(d, "email");
        String mac = str(d, "macAddr");
        User user = null;
        if (cmd != 98 && cmd != 100 && cmd != 102 && cmd != 124) {
            user = users.get(tokens.get(str(d, "token")));
            if (user == null) {
                reply.addProperty("code", 1001);
                return result(reply, 0, "Please log in again");
            }
            if (!mac.isEmpty() && cmd != 128) {
                phones.put(mac, c);
            }
        }
        switch (cmd) {
            case 96: // heartbeat
                return result(reply, 1, "ok");
            case 98: { // send a password-reset code
                if (!users.containsKey(account)) {
                    return result(reply, 0, "Account does not exist");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                resetCodes.put(account, code);
                log("mail to " + account + ": your password reset code is " + code);
                return result(reply, 1, "The code has been sent");
            }
            case 100: { // register
                String password = str(d, "password");
                if (account.isEmpty() || password.isEmpty()) {
                    return result(reply, 0, "Account and password are required");
                }
                if (users.containsKey(account)) {
                    return result(reply, 0, "This account is already registered");
                }
                addUser(account, password);
                return result(reply, 1, "Registered");
            }
            case 102: { // log in
                User u = users.get(account);
                if (u == null) {
                    return result(reply, 0, "Account does not exist");
                }
                if (!u.password.equals(str(d, "password"))) {
                    return result(reply, 0, "Wrong password");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, account);
                data.addProperty("token", token);
                data.addProperty("username", u.name);
                data.addProperty("phone", u.phone);
                data.addProperty("email", u.email);
                return result(reply, 1, "Login successful");
            }
            case 104: // log out
                tokens.remove(str(d, "token"));
                return result(reply, 1, "Logged out");
            case 106: { // data upload: one section per message, kept by MAC and section key
                JsonObject sections = uploads.get(mac);
                if (sections == null) {
                    sections = new JsonObject();
                    uploads.put(mac, sections);
                }
                for (Map.Entry<String, JsonElement> e : d.entrySet()) {
                    if (!e.getKey().equals("token") && !e.getKey().equals("macAddr")) {
                        sections.add(e.getKey(), e.getValue());
                    }
                }
                return result(reply, 1, "ok");
            }
            case 118: // bind the battery to this user
                if (owners.containsKey(mac) && !owners.get(mac).equals(user.account)) {
                    return result(reply, 0, "This battery is bound to another account");
                }
                owners.put(mac, user.account);
                return result(reply, 1, "Bound successfully");
            case 121: // the battery's answer to a 120 push
                last121 = req;
                return result(reply, 1, "ok");
            case 122: // device permission: the battery's owner has it
                data.addProperty("hasPermission", user.account.equals(owners.get(mac)));
                return result(reply, 1, "ok");
            case 124: { // reset the password with the mailed code
                User u = users.get(account);
                if (u == null) {
                    return result(reply, 0, "Account does not exist");
                }
                if (!str(d, "code").equals(resetCodes.get(account))) {
                    return result(reply, 0, "Wrong verification code");
                }
                u.password = str(d, "newPwd");
                resetCodes.remove(account);
                return result(reply, 1, "Password reset");
            }
            case 126: // personal info
                user.email = str(d, "email");
                user.phone = str(d, "phone");
                return result(reply, 1, "Saved");
            case 128: // unbind
                if (!user.account.equals(owners.get(mac))) {
                    return result(reply, 0, "This battery is not bound to your account");
                }
                owners.remove(mac);
                return result(reply, 1, "Unbound");
            case 130: // can this battery be bound?
                data.addProperty("canBind", !owners.containsKey(mac));
                return result(reply, 1, "ok");
            case 132: { // bound-device list
                JsonArray list = new JsonArray();
                for (Map.Entry<String, String> e : owners.entrySet()) {
                    if (e.getValue().equals(user.account)) {
                        JsonObject row = new JsonObject();
                        row.addProperty("name", deviceName(e.getKey()));
                        row.addProperty("macAddr", e.getKey());
                        list.add(row);
                    }
                }
                reply.add("data", list);
                return result(reply, 1, "ok");
            }
            default:
                return result(reply, 0, "Unknown command");
        }
    }

    /** Top-level status and message; status also goes inside an object "data" (98, 124 and 126 read it there). */
    private static JsonObject result(JsonObject reply, int status, String message) {
        if (reply.get("data").isJsonObject()) {
            reply.getAsJsonObject("data").addProperty("status", status);
        }
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** The name shown in the 132 list: the Bluetooth name from the last basic-info upload, if any. */
    private String deviceName(String mac) {
        JsonObject sections = uploads.get(mac);
        JsonElement info = sections == null ? null : sections.get("basicInfobasicInfo");
        return info != null && info.isJsonObject() ? str(info.getAsJsonObject(), "bluetoothName") : "";
    }

    private static void log(String text) {
        System.out.println("[cloud] " + text);
    }

    /**
     * Pushes a 120 pass-through frame (hex of a whole BMS frame) per content to the phone last seen with this MAC,
     * all in one write, as a server sends what it has queued. Returns the last push's txnNo, which its 121 answer
     * carries, or null if no phone is linked to the MAC.
     */
    public String push120(String mac, String... hexContents) throws IOException {
        Conn c;
        JsonObject[] msgs = new JsonObject[hexContents.length];
        synchronized (this) {
            c = phones.get(mac);
            if (c == null) {
                return null;
            }
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = new JsonObject();
                msgs[i].addProperty("command", 120);
                msgs[i].addProperty("code", 0);
                msgs[i].addProperty("txnNo", "srv" + (++pushCount));
                JsonObject data = new JsonObject();
                data.addProperty("content", hexContents[i]);
                msgs[i].add("data", data);
            }
        }
        c.send(msgs);
        return msgs[msgs.length - 1].get("txnNo").getAsString();
    }

    public synchronized void addUser(String account, String password) {
        User u = new User();
        u.account = account;
        u.password = password;
        u.name = account; // registration sends no name
        if (account.contains("@")) {
            u.email = account;
        } else {
            u.phone = account;
        }
        users.put(account, u);
    }

    public synchronized User getUser(String account) {
        return users.get(account);
    }

    /** The last reset code "mailed" to this account (98), or null. */
    public synchronized String getResetCode(String account) {
        return resetCodes.get(account);
    }

    public synchronized void bind(String mac, String account) {
        owners.put(mac, account);
    }

    public synchronized String getOwner(String mac) {
        return owners.get(mac);
    }

    /** The latest 106 upload of this section key (e.g. "deivceRealtimeInfo") for this MAC, or null. */
    public synchronized JsonElement getUploaded(String mac, String section) {
        JsonObject sections = uploads.get(mac);
        return sections == null ? null : sections.get(section);
    }

    /** The last 121 request received (whole message: txnNo and data.content), or null. */
    public synchronized JsonObject getLast121() {
        return last121;
    }

    /** The last request received with this command (e.g. 96, the heartbeat), or null. */
    public synchronized JsonObject getLastRequest(int command) {
        return lastRequests.get(command);
    }

    /** The number of links from phones now open. */
    public synchronized int getConnectionCount() {
        return conns.size();
    }

    private class Conn {
        final Socket socket;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
        }

        /** Writes the messages back to back in one write. */
        synchronized void send(JsonObject... msgs) throws IOException {
            StringBuilder text = new StringBuilder();
            for (JsonObject msg : msgs) {
                log("-> " + msg);
                text.append(msg);
            }
            socket.getOutputStream().write(text.toString().getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            try {
                Thread.sleep(WRITE_GAP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
