/*
 * Stand-in for the app's event server, which can't be had here: a small HTTP server on 127.0.0.1,
 * written from this library's calls alone. It takes a POST on any path and decrypts the body as
 * AESHelper lays it out (Base64 of a 12-byte IV followed by the AES/GCM ciphertext with its
 * 128-bit tag, key = the UTF-8 bytes of KEY), or takes it as plain JSON where it is not encrypted.
 * It prints one line per event with the path, the pkg query value and the JSON, and answers 200
 * with what it received; a body that neither decrypts nor parses gets 400.
 *
 * Run: java stubs/EventServer.java PORT KEY
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class EventServer {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/EventServer.java PORT KEY");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        SecretKeySpec key = new SecretKeySpec(args[1].getBytes(UTF_8), "AES");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, key));
        server.start();
        System.out.println("event server stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, SecretKeySpec key) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8).trim();
        String json = decrypt(body, key);
        if (json == null && Json.valid(body)) {
            json = body;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || json == null) {
            answer(exchange, 400, "{\"error\":\"not an event\"}");
            return;
        }
        System.out.println("path=" + exchange.getRequestURI().getPath()
                + " pkg=" + pkg(exchange.getRequestURI().getRawQuery()) + " " + json);
        answer(exchange, 200, "{\"received\":" + json + "}");
    }

    private static String pkg(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("pkg=")) {
                    return URLDecoder.decode(pair.substring(4), UTF_8);
                }
            }
        }
        return "";
    }

    private static String decrypt(String body, SecretKeySpec key) {
        try {
            byte[] message = Base64.getDecoder().decode(body.replace(' ', '+'));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, message, 0, IV_LENGTH));
            return new String(cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Checks that a text is one JSON value, without building it. */
    private static final class Json {
        private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static boolean valid(String text) {
            Json json = new Json(text);
            try {
                json.value();
                json.skipSpace();
                return json.at == text.length();
            } catch (RuntimeException e) {
                return false;
            }
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private char peek() {
            skipSpace();
            return text.charAt(at);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + at);
            }
            at++;
        }

        /** Reads a ',' and says true, or the closing character and says false. */
        private boolean more(char close) {
            char c = peek();
            at++;
            if (c != ',' && c != close) {
                throw new IllegalArgumentException("unexpected " + c + " at " + at);
            }
            return c == ',';
        }

        private void value() {
            char c = peek();
            if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                at++;
                if (peek() == close) {
                    at++;
                    return;
                }
                do {
                    if (c == '{') {
                        string();
                        expect(':');
                    }
                    value();
                } while (more(close));
            } else if (c == '"') {
                string();
            } else if (text.startsWith("true", at) || text.startsWith("null", at)) {
                at += 4;
            } else if (text.startsWith("false", at)) {
                at += 5;
            } else {
                Matcher number = NUMBER.matcher(text).region(at, text.length());
                if (!number.lookingAt()) {
                    throw new IllegalArgumentException("no value at " + at);
                }
                at = number.end();
            }
        }

        private void string() {
            expect('"');
            while (text.charAt(at) != '"') {
                at += text.charAt(at) == '\\' ? 2 : 1;
            }
            at++;
        }
    }
}
