/*
 * Stand-in for Twitter and twitpic, servers that can't be had here (Twitter's sign-in is a plain
 * stand-in). One JDK HTTP server on 127.0.0.1:80 and an HTTPS one on 127.0.0.1:443, with the key and
 * certificate that the build makes (target/twitter-stand-in.p12, the JVM's javax.net.ssl key and
 * trust store); the JVM reaches them for twitter.com, api.twitter.com and api.twitpic.com through the
 * hosts file stubs/hosts (-Djdk.net.hosts.file=stubs/hosts), so the app's URLs stay. OAuth is served
 * over HTTPS only. It issues request and access tokens,
 * answers the authorize page with an allow and a deny link to the callback, stores each upload whose
 * OAuth Echo header carries an issued access token and answers its <url>, and records each status
 * update from an issued token. It checks tokens it issued, not signatures; it prints a line for each
 * request, and refuses what it cannot match with an HTTP error.
 * Run it alone (as root, for ports 80 and 443), after a build: java
 * -Djavax.net.ssl.keyStore=target/twitter-stand-in.p12 -Djavax.net.ssl.keyStorePassword=stand-in
 * stubs/TwitterServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

public class TwitterServer {
    public static final String SCREEN_NAME = "shaker";

    /** Issued tokens and their secrets. */
    public final Map<String, String> requestTokens = new HashMap<>();
    public final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    /** Stored uploads' image bytes and recorded statuses, in arrival order. */
    public final List<byte[]> uploads = new ArrayList<>();
    public final List<String> statuses = new ArrayList<>();
    /** Set by a test: status updates are refused (503), as when Twitter is over capacity. */
    public volatile boolean statusesDown;
    private final HttpServer server;
    private final HttpsServer secureServer;

    public TwitterServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        secureServer.createContext("/", this::handle);
        secureServer.start();
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new TwitterServer();
        System.out.println("twitter stand-in: listening on 127.0.0.1:80 and 443");
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The parameters of an OAuth header (key="percent-encoded value", ...). */
    private static Map<String, String> oauth(String header) {
        Map<String, String> params = new HashMap<>();
        if (header != null) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The parameters of a query or a form body. */
    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The named parts of a multipart/form-data body, as bytes. */
    private static Map<String, byte[]> parts(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> auth = oauth(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String answer;
        synchronized (this) {
            if (path.startsWith("/oauth/") && !(exchange instanceof HttpsExchange)) {
                status = 403;
                answer = "oauth needs https";
            } else if (path.equals("/oauth/request_token")) {
                String token = newToken();
                requestTokens.put(token, newToken());
                callbacks.put(token, auth.get("oauth_callback"));
                answer = "oauth_token=" + token + "&oauth_token_secret=" + requestTokens.get(token)
                        + "&oauth_callback_confirmed=true";
            } else if (path.equals("/oauth/authorize") && requestTokens.containsKey(query.get("oauth_token"))) {
                String token = query.get("oauth_token");
                verifiers.put(token, newToken());
                String callback = callbacks.get(token);
                answer = "<html><body><p>Allow this app to use your account?</p>"
                        + "<a href=\"" + callback + "?oauth_token=" + token + "&amp;oauth_verifier=" + verifiers.get(token)
                        + "\">Allow</a> <a href=\"" + callback + "?denied=" + token + "\">Deny</a></body></html>";
            } else if (path.equals("/oauth/access_token") && auth.get("oauth_verifier") != null
                    && auth.get("oauth_verifier").equals(verifiers.get(auth.get("oauth_token")))) {
                requestTokens.remove(auth.get("oauth_token"));
                verifiers.remove(auth.get("oauth_token"));
                String token = newToken();
                accessTokens.put(token, newToken());
                answer = "oauth_token=" + token + "&oauth_token_secret=" + accessTokens.get(token)
                        + "&user_id=1&screen_name=" + SCREEN_NAME;
            } else if (path.equals("/statuses/update.xml") && statusesDown) {
                status = 503;
                answer = "over capacity";
            } else if (path.equals("/statuses/update.xml") && accessTokens.containsKey(auth.get("oauth_token"))) {
                statuses.add(form(new String(body, StandardCharsets.UTF_8)).get("status"));
                answer = "<status><id>" + statuses.size() + "</id></status>";
            } else if (path.equals("/2/upload.xml") && accessTokens.containsKey(
                    oauth(exchange.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization")).get("oauth_token"))) {
                uploads.add(parts(body, exchange.getRequestHeaders().getFirst("Content-Type")).get("media"));
                answer = "<image><id>" + uploads.size() + "</id><url>http://twitpic.com/" + uploads.size() + "</url></image>";
            } else {
                status = 401;
                answer = "refused";
            }
        }
        System.out.println("twitter stand-in: " + exchange.getRequestMethod() + " " + path + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
