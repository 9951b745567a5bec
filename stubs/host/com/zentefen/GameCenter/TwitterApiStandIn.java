// Stand-in for Twitter's API server, for tests only (the real service cannot be reached here).
// It serves on 127.0.0.1 the calls twitter4j makes for ZenteFenTwitterHelper: the OAuth 1.0a
// sign-in (request token, authorize page, access token), followers/ids, users/lookup,
// statuses/update and direct_messages/events/new. Users and followers are seeded by the caller;
// tweets and messages posted are kept in memory. Every API call must carry a valid HMAC-SHA1
// signature made with the consumer key and a token this server issued.
package com.zentefen.GameCenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterApiStandIn {

    public static class User {
        public final long id;
        public final String screenName;
        public final String name;
        public final List<Long> followerIds = new ArrayList<>();

        User(long id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }
    }

    /** A tweet (recipientId -1) or a direct message. */
    public static class Post {
        public final long id;
        public final long senderId;
        public final long recipientId;
        public final String text;

        Post(long id, long senderId, long recipientId, String text) {
            this.id = id;
            this.senderId = senderId;
            this.recipientId = recipientId;
            this.text = text;
        }
    }

    /** A token this server issued: its secret, and the user it belongs to once signed in. */
    private static class Token {
        final String secret;
        final String callback;
        long userId = -1;
        String verifier;

        Token(String secret, String callback) {
            this.secret = secret;
            this.callback = callback;
        }
    }

    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final String consumerKey;
    private final String consumerSecret;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, Token> requestTokens = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private long nextPostId = 1;
    public final List<Post> tweets = Collections.synchronizedList(new ArrayList<>());
    public final List<Post> messages = Collections.synchronizedList(new ArrayList<>());

    public TwitterApiStandIn(String consumerKey, String consumerSecret) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User addUser(long id, String screenName, String name) {
        User user = new User(id, screenName, name);
        users.put(id, user);
        return user;
    }

    /** The app owner's own token for a user, as the developer site hands it out: {token, secret}. */
    public synchronized String[] issueAccessToken(long userId) {
        String token = userId + "-" + randomString();
        Token issued = new Token(randomString(), null);
        issued.userId = userId;
        accessTokens.put(token, issued);
        return new String[] {token, issued.secret};
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }

            if (path.equals("/oauth/authorize")) {
                authorizePage(exchange, method, params);
                return;
            }

            Map<String, String> oauth = oauthParams(exchange);
            if (oauth == null || !consumerKey.equals(oauth.get("oauth_consumer_key"))) {
                reply(exchange, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
                return;
            }
            String tokenName = oauth.get("oauth_token");

            if (path.equals("/oauth/request_token")) {
                if (!signatureMatches(exchange, oauth, params, "")) {
                    reply(exchange, 401, "Invalid signature");
                    return;
                }
                String token = randomString();
                Token issued = new Token(randomString(), oauthValue("oauth_callback", oauth, params));
                requestTokens.put(token, issued);
                reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + issued.secret
                        + "&oauth_callback_confirmed=true");
                return;
            }

            if (path.equals("/oauth/access_token")) {
                Token request = tokenName == null ? null : requestTokens.get(tokenName);
                if (request == null || request.verifier == null
                        || !request.verifier.equals(oauthValue("oauth_verifier", oauth, params))
                        || !signatureMatches(exchange, oauth, params, request.secret)) {
                    reply(exchange, 401, "Invalid request token or verifier");
                    return;
                }
                requestTokens.remove(tokenName);
                User user = users.get(request.userId);
                String[] access = issueAccessToken(user.id);
                reply(exchange, 200, "oauth_token=" + access[0] + "&oauth_token_secret=" + access[1]
                        + "&user_id=" + user.id + "&screen_name=" + user.screenName);
                return;
            }

            Token access = tokenName == null ? null : accessTokens.get(tokenName);
            if (access == null || !signatureMatches(exchange, oauth, params, access.secret)) {
                reply(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                return;
            }
            User me = users.get(access.userId);

            if (path.equals("/1.1/followers/ids.json")) {
                // Every follower comes back in one response with both cursors 0, and any cursor or
                // count parameter is ignored, unlike Twitter, which pages followers/ids at up to
                // 5000 ids per call.
                User user = users.get(Long.parseLong(params.get("user_id")));
                JSONObject ids = new JSONObject();
                ids.put("ids", new JSONArray(user.followerIds));
                ids.put("next_cursor", 0).put("next_cursor_str", "0");
                ids.put("previous_cursor", 0).put("previous_cursor_str", "0");
                reply(exchange, 200, ids.toString());
            } else if (path.equals("/1.1/users/lookup.json")) {
                JSONArray found = new JSONArray();
                // Only user_id is read, so a lookup by screen_name alone fails here, unlike
                // Twitter, which accepts either.
                for (String id : params.get("user_id").split(",")) {
                    User user = users.get(Long.parseLong(id.trim()));
                    if (user != null) {
                        found.put(userJson(user));
                    }
                }
                reply(exchange, found.length() > 0 ? 200 : 404, found.toString());
            } else if (path.equals("/1.1/statuses/update.json") && method.equals("POST")) {
                // Any status is stored, including a repeat of an earlier tweet or a missing one
                // (null text), unlike Twitter, which refuses duplicate and overlong statuses.
                Post tweet = new Post(nextPostId++, me.id, -1, params.get("status"));
                tweets.add(tweet);
                JSONObject status = new JSONObject();
                status.put("id", tweet.id).put("id_str", String.valueOf(tweet.id)).put("text", tweet.text);
                // The format uses the JVM's default time zone, whereas Twitter always gives
                // created_at in +0000.
                status.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
                status.put("user", userJson(me));
                reply(exchange, 200, status.toString());
            } else if (path.equals("/1.1/direct_messages/events/new.json") && method.equals("POST")) {
                JSONObject create = new JSONObject(body).getJSONObject("event").getJSONObject("message_create");
                long recipientId = create.getJSONObject("target").getLong("recipient_id");
                // The recipient only has to exist. Twitter can also refuse a message because of
                // the recipient's message settings.
                if (!users.containsKey(recipientId)) {
                    reply(exchange, 404, "{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}");
                    return;
                }
                Post message = new Post(nextPostId++, me.id, recipientId, create.getJSONObject("message_data").getString("text"));
                messages.add(message);
                create.put("sender_id", String.valueOf(me.id));
                JSONObject event = new JSONObject().put("type", "message_create").put("id", String.valueOf(message.id))
                        .put("created_timestamp", String.valueOf(System.currentTimeMillis())).put("message_create", create);
                reply(exchange, 200, new JSONObject().put("event", event).toString());
            } else {
                reply(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
            }
        } catch (Exception e) {
            // A missing or malformed parameter throws and ends up here as a 500 with the exception
            // text, where Twitter answers with a 400-class error in its JSON error format.
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /**
     * GET shows the sign-in form for a request token; posting the form as a known user redirects
     * to the app's callback with oauth_token and oauth_verifier, or with denied when refused.
     */
    private void authorizePage(HttpExchange exchange, String method, Map<String, String> params) throws IOException {
        String tokenName = params.get("oauth_token");
        Token request = tokenName == null ? null : requestTokens.get(tokenName);
        if (request == null) {
            reply(exchange, 403, "<html><head><title>Error</title></head><body>Invalid request token.</body></html>");
            return;
        }
        if (method.equals("GET")) {
            reply(exchange, 200, "<html><head><title>Authorize app</title></head><body>"
                    + "<form method=\"post\" action=\"/oauth/authorize\">"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + tokenName + "\">"
                    + "<input name=\"screen_name\">"
                    + "<input type=\"submit\" name=\"allow\" value=\"Authorize app\">"
                    + "<input type=\"submit\" name=\"deny\" value=\"Cancel\">"
                    + "</form></body></html>");
            return;
        }
        String location;
        if (params.containsKey("deny")) {
            requestTokens.remove(tokenName);
            location = callbackWith(request.callback, "denied=" + tokenName);
        } else {
            // Signing in takes only a known screen name, with no password, unlike Twitter's real
            // login.
            User user = null;
            for (User candidate : users.values()) {
                if (candidate.screenName.equals(params.get("screen_name"))) {
                    user = candidate;
                }
            }
            if (user == null) {
                reply(exchange, 403, "<html><head><title>Error</title></head><body>Unknown user.</body></html>");
                return;
            }
            request.userId = user.id;
            request.verifier = randomString();
            location = callbackWith(request.callback, "oauth_token=" + tokenName + "&oauth_verifier=" + request.verifier);
        }
        exchange.getResponseHeaders().set("Location", location);
        reply(exchange, 302, "");
    }

    private static String callbackWith(String callback, String query) {
        return callback + (callback.contains("?") ? "&" : "?") + query;
    }

    /**
     * Only these five fields are sent, a small subset of Twitter's user object.
     */
    private static JSONObject userJson(User user) throws Exception {
        return new JSONObject().put("id", user.id).put("id_str", String.valueOf(user.id))
                .put("name", user.name).put("screen_name", user.screenName)
                .put("followers_count", user.followerIds.size());
    }

    /** The oauth_* values of the Authorization header, or null without one. */
    private static Map<String, String> oauthParams(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> oauth = new HashMap<>();
        Matcher matcher = AUTH_PARAM.matcher(header);
        while (matcher.find()) {
            oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
        }
        return oauth;
    }

    /** A protocol value, sent either in the Authorization header or as a request parameter. */
    private static String oauthValue(String name, Map<String, String> oauth, Map<String, String> params) {
        return oauth.containsKey(name) ? oauth.get(name) : params.get(name);
    }

    /** OAuth 1.0a HMAC-SHA1 over the method, the URL and every oauth, query and form parameter. */
    private boolean signatureMatches(HttpExchange exchange, Map<String, String> oauth, Map<String, String> params,
            String tokenSecret) throws Exception {
        // Only the signature is checked here. oauth_timestamp and oauth_nonce go into the base
        // string but are never compared with the clock or with earlier requests, unlike Twitter,
        // which rejects stale timestamps and reused nonces.
        TreeMap<String, String> all = new TreeMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            all.put(encode(entry.getKey()), encode(entry.getValue()));
        }
        for (Map.Entry<String, String> entry : oauth.entrySet()) {
            if (!entry.getKey().equals("oauth_signature") && !entry.getKey().equals("realm")) {
                all.put(encode(entry.getKey()), encode(entry.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(oauth.get("oauth_signature"));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private String randomString() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
