package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the MuNetas app's cloud server, which can't be had here. It speaks the protocol
 * described in CloudHandler: a POST to /login, /fp, /cp, /rd, /panic or /update_all_peripherals
 * with a UTF-8 form body, answered in plain text. "0" when done, a fresh token for login, "-1"
 * with 403 when refused and "-1" with 404 for an unknown command. Accounts are given at start,
 * everything else is kept in memory only. Run with:
 * java stubs/cloud/cloudstub/CloudServer.java 8765 demo@example.com:secret
 */
public class CloudServer {

    private static final List<String> COMMANDS = Arrays.asList("login", "fp", "cp", "rd", "panic", "update_all_peripherals");

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    /** token -> email of the account it was given to */
    private final Map<String, String> tokens = new HashMap<>();
    /** email -> uuid -> state fields */
    private final Map<String, Map<String, Map<String, String>>> tags = new HashMap<>();
    private final List<String> panics = new ArrayList<>();
    private final List<String> resetMails = new ArrayList<>();

    private CloudServer(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            int colon = account.indexOf(':');
            if (colon < 0)
                throw new IllegalArgumentException("account must be email:password: " + account);
            passwords.put(account.substring(0, colon), account.substring(colon + 1));
            tags.put(account.substring(0, colon), new LinkedHashMap<String, Map<String, String>>());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: CloudServer <port> [email:password ...]");
            System.exit(2);
        }
        CloudServer cloudServer = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("cloud stand-in listening on http://localhost:" + cloudServer.port() + "/");
    }

    /**
     * Starts a server on localhost; port 0 picks a free port, see port().
     */
    public static CloudServer start(int port, String... accounts) throws IOException {
        CloudServer cloudServer = new CloudServer(port, accounts);
        cloudServer.server.start();
        return cloudServer;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The tags kept for an account, uuid to state fields; empty for an unknown account.
     */
    public synchronized Map<String, Map<String, String>> tags(String email) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        Map<String, Map<String, String>> accountTags = tags.get(email);
        if (accountTags != null)
            for (Map.Entry<String, Map<String, String>> entry : accountTags.entrySet())
                copy.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        return copy;
    }

    /**
     * Panics received, each as "email temperature".
     */
    public synchronized List<String> panics() {
        return new ArrayList<>(panics);
    }

    /**
     * Emails a reset mail was sent to.
     */
    public synchronized List<String> resetMails() {
        return new ArrayList<>(resetMails);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring(1);
        String reply;
        try {
            reply = answer(command, parseForm(exchange.getRequestBody()));
        } catch (IllegalArgumentException e) {
            reply = "-1"; // malformed form
        }
        int status = !reply.equals("-1") ? 200 : COMMANDS.contains(command) ? 403 : 404;
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Applies one command to the kept state and returns the reply body.
     */
    private synchronized String answer(String command, List<String[]> form) {
        String email = value(form, "email");
        String username = value(form, "username");
        switch (command) {
            case "login":
                if (email == null || !passwords.containsKey(email) || !passwords.get(email).equals(value(form, "password")))
                    return "-1";
                String token = UUID.randomUUID().toString();
                tokens.put(token, email);
                return token;
            case "fp":
                if (email == null || !passwords.containsKey(email))
                    return "-1";
                System.out.println("reset mail to " + email + ": follow the link to choose a new MuNetas password");
                resetMails.add(email);
                return "0";
        }
        if (!COMMANDS.contains(command))
            return "-1";
        if (username == null || !username.equals(tokens.get(value(form, "token"))))
            return "-1";
        Map<String, Map<String, String>> accountTags = tags.get(username);
        String uuid = value(form, "uuid");
        switch (command) {
            case "cp":
                if (uuid != null && !accountTags.containsKey(uuid))
                    accountTags.put(uuid, new LinkedHashMap<String, String>());
                return "0";
            case "rd":
                accountTags.remove(uuid);
                return "0";
            case "panic":
                System.out.println("PANIC from " + username + ", temperature " + value(form, "temperature"));
                panics.add(username + " " + value(form, "temperature"));
                return "0";
            default: // update_all_peripherals: every field after a uuid belongs to that tag
                Map<String, String> tag = null;
                for (String[] field : form) {
                    if (field[0].equals("uuid")) {
                        tag = accountTags.get(field[1]);
                        if (tag == null) {
                            tag = new LinkedHashMap<>();
                            accountTags.put(field[1], tag);
                        }
                    } else if (tag != null) {
                        tag.put(field[0], field[1]);
                    }
                }
                return "0";
        }
    }

    /**
     * First value of a form field, or null when it is missing.
     */
    private static String value(List<String[]> form, String name) {
        for (String[] field : form)
            if (field[0].equals(name))
                return field[1];
        return null;
    }

    /**
     * Decodes a UTF-8 form body into name/value pairs, keeping their order and repeated names.
     */
    private static List<String[]> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        List<String[]> form = new ArrayList<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            if (pair.isEmpty())
                continue;
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.add(new String[]{URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")});
        }
        return form;
    }
}
