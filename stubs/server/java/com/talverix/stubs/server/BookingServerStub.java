// Stand-in for the Talverix booking server (the JSON API TBookingClient calls, the parking API, the parking web flow, help pages and icons), in memory on 127.0.0.1, seeded from /bookingserver.json.
package com.talverix.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class BookingServerStub {

    public static final int PORT = 18080;
    public static final long DEFAULT_STEP_MILLIS = 60000;
    private static final long PREBOOKING_TTL_MILLIS = 30 * 60000L;
    private static final int ENTRY_CHANNEL_APP = 12;

    private static final String[] USER_FIELDS = {"id", "emailUser", "mobileNumber", "mobileNumberPrefix", "password", "name", "surname",
            "isMobileNumberVerified", "additionalInfo", "deviceTokenAndroid"};
    private static final String[] AUTH_FIELDS = {"id", "updatedAt", "alias", "dateValidFrom", "dateExpiration", "status", "paymentMethodType", "idPaymentAccount"};
    private static final String[] BREAK_FIELDS = {"type", "id", "title", "order", "mandatory", "defaultValue", "list", "regex", "note", "value", "suggestions"};
    private static final String[] CARD_FIELDS = {"brand", "hint", "alias", "type", "customerId", "cardId", "idUser", "status", "id"};
    private static final String[] FAV_FIELDS = {"id", "idUser", "alias", "addressField", "lat", "lon"};
    private static final String[] PM_FIELDS = {"id", "name", "description", "idCard", "isDefault"};
    private static final String[] ADDRESS_FIELDS = {"addressField", "lat", "lon", "idPoi"};
    private static final String[] MESSAGE_FIELDS = {"id", "idService", "idSupplier", "sender", "readers", "status", "type", "message", "timestampCreated"};
    private static final String[] VALUE_FIELDS = {"id", "idAuthorizationGroup", "keyProject", "title", "keywords"};

    private final int port;
    private final long stepMillis;
    private final String root;
    private final String whiteLabel;
    private HttpServer server;

    private final Map<Long, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, String> validationCodes = new HashMap<>();
    private final Map<Long, Ride> rides = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> parkingBookings = new LinkedHashMap<>();
    private final Map<Long, Long> parkingOwners = new HashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    private final ArrayNode linkable;
    private final ArrayNode productTypes;
    private final ArrayNode places;
    private final ArrayNode parkings;
    private final ArrayNode taxis;
    private final ObjectNode fleet;
    private final JsonNode breakValues;
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    private long nextId = 20000;
    private int minVersion = 1;
    private int currentVersion = 4;

    /** A taxi booking: the fields the app reads (b) plus the dispatch state kept by the server. */
    private static class Ride {
        final ObjectNode b;
        final long userId;
        final ArrayNode messages = StubHttp.M.createArrayNode();
        final long createdAt;
        long pickupTs;
        long nextStepAt;
        ObjectNode taxi;
        double fromLat;
        double fromLon;
        long assignedAt;

        Ride(ObjectNode b, long userId, long createdAt) {
            this.b = b;
            this.userId = userId;
            this.createdAt = createdAt;
        }

        int status() {
            return b.path("status").asInt();
        }
    }

    public BookingServerStub() {
        this(PORT, DEFAULT_STEP_MILLIS);
    }

    /** stepMillis is how long each automatic dispatch step (requested, assigned, finished) takes. */
    public BookingServerStub(int port, long stepMillis) {
        this.port = port;
        this.stepMillis = stepMillis;
        this.root = "http://127.0.0.1:" + port;
        JsonNode data = StubHttp.loadJson("/bookingserver.json");
        whiteLabel = data.path("whiteLabel").asText();
        for (JsonNode u : data.path("users"))
            users.put(u.path("id").asLong(), (ObjectNode) u.deepCopy());
        linkable = data.path("linkableAuthorizations").deepCopy();
        productTypes = data.path("productTypes").deepCopy();
        places = data.path("places").deepCopy();
        parkings = data.path("parkings").deepCopy();
        fleet = data.path("fleet").deepCopy();
        taxis = (ArrayNode) fleet.remove("taxis");
        breakValues = data.path("bookingBreakValues");
        long now = System.currentTimeMillis();
        for (JsonNode p : data.path("parkingBookings")) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now + p.path("startInHours").asLong() * 3600000L);
            c.set(Calendar.MINUTE, 0);
            ObjectNode pb = newParkingBooking(users.get(p.path("idUser").asLong()), parking(p.path("idParking").asText()),
                    p.path("idUserPaymentProfile").asLong(), c.getTimeInMillis(), p.path("days").asInt(1));
            pb.put("id", p.path("id").asLong());
            pb.put("cancellable", p.path("cancellable").asBoolean());
            pb.put("transportationType", p.path("transportationType").asText());
            pb.put("passengerNotes", p.path("passengerNotes").asText());
            parkingBookings.put(p.path("id").asLong(), pb);
            parkingOwners.put(p.path("id").asLong(), p.path("idUser").asLong());
        }
        for (JsonNode s : data.path("bookings"))
            seedRide(s, now);
    }

    public static void main(String[] args) throws IOException {
        BookingServerStub s = new BookingServerStub(PORT, args.length > 0 ? Long.parseLong(args[0]) : DEFAULT_STEP_MILLIS);
        s.start();
        System.out.println("Booking server stand-in on " + s.root + "/api/" + s.whiteLabel);
    }

    public synchronized void start() throws IOException {
        server = StubHttp.serve(port, "booking-server-stub", this::handle);
    }

    public synchronized void stop() {
        if (server != null) {
            StubHttp.stop(server);
            server = null;
        }
    }

    /** Moves the booking one dispatch step on at once: requested to assigned to finished. Returns the new server status. */
    public synchronized int advance(long bookingId) {
        tick();
        Ride r = rides.get(bookingId);
        if (r == null)
            throw new IllegalArgumentException("No booking " + bookingId);
        if (r.status() == 10)
            assign(r, true);
        else if (r.status() == 20)
            finish(r);
        return r.status();
    }

    /** The last phone validation code "sent by SMS" to the user with this e-mail, or null. */
    public synchronized String validationCodeOf(String email) {
        ObjectNode u = userByLogin(email);
        return u == null ? null : validationCodes.get(u.path("id").asLong());
    }

    /** Every API token stops working; the next call of each client gets HTTP 401. */
    public synchronized void revokeAllTokens() {
        tokens.clear();
    }

    /** Replaces the stored password hash, as if the password had been changed elsewhere. */
    public synchronized void setPasswordHash(String email, String passwordHash) {
        userByLogin(email).put("password", passwordHash);
    }

    public synchronized void setAppVersions(int minVersion, int currentVersion) {
        this.minVersion = minVersion;
        this.currentVersion = currentVersion;
    }

    /** Texts of the e-mails "sent" to this address (password recovery, authorization codes). */
    public synchronized List<String> mailsTo(String email) {
        List<String> l = new ArrayList<>();
        for (String[] m : outbox)
            if (m[0].equalsIgnoreCase(email))
                l.add(m[1]);
        return l;
    }

    /** Aliases of the favourite addresses stored for the user with this e-mail, in the server's order. */
    public synchronized List<String> favouritesOf(String email) {
        List<String> l = new ArrayList<>();
        for (JsonNode f : userByLogin(email).path("favourites"))
            l.add(f.path("alias").asText());
        return l;
    }

    /** The taxi bookings of the user with this e-mail as the server holds them, oldest first, each with its messages. */
    public synchronized List<JsonNode> bookingsOf(String email) {
        long uid = userByLogin(email).path("id").asLong();
        List<JsonNode> l = new ArrayList<>();
        for (Ride r : rides.values()) {
            if (r.userId == uid) {
                ObjectNode b = r.b.deepCopy();
                b.set("messages", r.messages.deepCopy());
                l.add(b);
            }
        }
        return l;
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = StubHttp.query(ex);
            byte[] raw = StubHttp.body(ex);
            String path = ex.getRequestURI().getPath();
            Object out;
            synchronized (this) {
                tick();
                out = route(ex.getRequestMethod(), path, q, raw, ex.getRequestHeaders().getFirst("Authorization"));
            }
            if (out instanceof JsonNode)
                StubHttp.sendJson(ex, (JsonNode) out);
            else if (out instanceof Integer)
                StubHttp.send(ex, (Integer) out, null, new byte[0]);
            else if (out instanceof byte[])
                StubHttp.send(ex, 200, "image/png", (byte[]) out);
            else
                StubHttp.send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            StubHttp.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Returns a JsonNode (JSON reply), a String (HTML page), a byte[] (PNG) or an Integer (bare HTTP status). */
    private Object route(String method, String path, Map<String, String> q, byte[] raw, String authHeader) {
        if (path.startsWith("/icons/") && path.endsWith(".png"))
            return StubHttp.png(path.substring(7, path.length() - 4));
        if (path.startsWith("/pages/"))
            return page(path.substring(7));
        if (path.startsWith("/parking-web/"))
            return parkingWeb(path, q);
        JsonNode body;
        try {
            body = raw.length == 0 ? StubHttp.M.createObjectNode() : StubHttp.M.readTree(raw);
        } catch (IOException e) {
            return err(400, "The request could not be read", "Malformed JSON");
        }
        String[] seg = path.replaceAll("^/+|/+$", "").split("/+");
        if (seg.length < 3 || !(seg[0].equals("api") || seg[0].equals("parking")))
            return 404;
        boolean tracking = seg[0].equals("api") && seg[1].equals("tracking");
        StringBuilder key = new StringBuilder(method).append(' ').append(seg[0].equals("parking") ? "parking:" : "");
        List<Long> ids = new ArrayList<>();
        for (int i = tracking ? 1 : 2; i < seg.length; i++) {
            if (seg[i].matches("[0-9]+")) {
                ids.add(Long.valueOf(seg[i]));
                key.append("{n}/");
            } else
                key.append(seg[i]).append('/');
        }
        String k = key.substring(0, key.length() - 1);
        if (!tracking && !seg[1].equals(whiteLabel))
            return err(404, "Unknown white label", "Unknown white label " + seg[1]);

        switch (k) {
            case "POST auth/token":
                return apiAuth(authHeader);
            case "POST users":
                return createUser(body);
            case "GET users/password-recovery":
                return passwordRecovery(q.get("email"));
            case "GET app-versions/android":
                return StubHttp.M.createObjectNode().put("minVersion", minVersion).put("currentVersion", currentVersion);
            default:
                break;
        }
        ObjectNode u = null;
        if (authHeader != null && authHeader.startsWith("Token ")) {
            Long uid = tokens.get(authHeader.substring(6).trim());
            u = uid == null ? null : users.get(uid);
        }
        if (u == null)
            return 401;
        long uid = u.path("id").asLong();
        long id = ids.isEmpty() ? 0 : ids.get(0);
        if (k.startsWith("GET users/{n}") || k.startsWith("PUT users/{n}")) {
            if (id != uid)
                return err(403, "You cannot act on another user's account", "User id does not match the token");
        }
        switch (k) {
            case "GET users/me":
                return ok(userResponse(u));
            case "PUT users/{n}":
                return updateUser(u, body);
            case "PUT users/me/password":
                return changePassword(u, body);
            case "GET users/{n}/validation-code":
                sendValidationCode(uid);
                return ok(null);
            case "GET users/{n}/validation-code/check":
                return checkValidationCode(u, q.get("codeValidationMobileNumber"));
            case "PUT users/{n}/authorizations":
                return linkAuthorization(u, body.path("codeAuthorization").asText(""));
            case "GET users/{n}/authorizations":
                return ok(StubHttp.M.createObjectNode().set("authorizations", userBean(u).get("authorizations")));
            case "GET authorizations/resend-code":
                return resendAuthCode(q.get("authorizationEmail"));
            case "POST cards":
                return addCard(u, body);
            case "DELETE cards/{n}":
                return removeCard(u, id);
            case "PUT profiles/{n}":
                return editProfile(u, id, body);
            case "POST favourites":
                return addFavourite(u, body);
            case "DELETE favourites/{n}":
                return removeFavourite(u, id);
            case "POST v2/bookings":
            case "POST bookings":
                return preBooking(u, body.path("booking"), k.contains("v2"));
            case "PUT v2/bookings/{n}":
            case "PUT bookings/{n}":
                return updateBooking(u, id, body, false);
            case "PUT v2/bookings/{n}/edit":
                return updateBooking(u, id, body, true);
            case "GET v2/bookings/active":
                return bookingList(uid, true, false);
            case "GET v2/bookings/historic":
                return bookingList(uid, false, true);
            case "GET users/{n}/bookings":
                return bookingList(uid, true, true);
            case "GET v2/bookings/{n}":
            case "GET v2/bookings/historic/{n}":
            case "GET bookings/{n}":
            case "GET bookings/{n}/simple":
                return bookingDetails(uid, id);
            case "POST v2/bookings/shared-compatible":
                return sharedCompatible(uid, body);
            case "GET v2/bookings/{n}/pre-cancel":
                return preCancel(uid, id);
            case "GET v2/bookings/{n}/share-text":
                return shareText(uid, id);
            case "POST v2/bookings/{n}/call-from-driver":
                return callFromDriver(u, id);
            case "GET tracking/taxi":
                return taxiLocation(uid, q.get("idService"));
            case "GET v2/suggested-addresses":
                return suggestedAddresses(q, false);
            case "GET pois":
                return suggestedAddresses(q, true);
            case "GET bookingbreaks/{n}/values":
                return breakValues(u, id, q.get("keyword"), "STRICT".equals(q.get("seekType")));
            case "GET parking:bookings/active":
                return parkingList(uid);
            case "DELETE parking:bookings/{n}":
                return cancelParking(uid, id);
            default:
                return 404;
        }
    }

    private static ObjectNode meta(int code, String message, String detail) {
        ObjectNode m = StubHttp.M.createObjectNode().put("status", code).put("code", code);
        if (detail != null)
            m.put("errorDetail", detail);
        if (message != null)
            m.put("errorMessage", message);
        return m;
    }

    private static ObjectNode ok(JsonNode response) {
        ObjectNode o = StubHttp.M.createObjectNode();
        o.set("meta", meta(200, null, null));
        if (response != null)
            o.set("response", response);
        return o;
    }

    private static ObjectNode err(int code, String message, String detail) {
        ObjectNode o = StubHttp.M.createObjectNode();
        o.set("meta", meta(code, message, detail));
        return o;
    }

    private static ObjectNode pick(JsonNode src, String... fields) {
        ObjectNode o = StubHttp.M.createObjectNode();
        for (String f : fields)
            if (src.hasNonNull(f))
                o.set(f, src.get(f).deepCopy());
        return o;
    }

    private String abs(String url) {
        return url != null && url.startsWith("/") ? root + url : url;
    }

    private long id() {
        return nextId++;
    }

    private synchronized String format(long ts) {
        return dateFormat.format(new Date(ts));
    }

    // ---- accounts

    private ObjectNode userByLogin(String login) {
        if (login == null)
            return null;
        String digits = login.replaceAll("[^0-9]", "");
        for (ObjectNode u : users.values()) {
            if (login.equalsIgnoreCase(u.path("emailUser").asText()))
                return u;
            String phone = u.path("mobileNumber").asText().replaceAll("[^0-9]", "");
            if (!login.contains("@") && !phone.isEmpty()
                    && (digits.equals(phone) || digits.equals(u.path("mobileNumberPrefix").asText() + phone)))
                return u;
        }
        return null;
    }

    private JsonNode apiAuth(String authHeader) {
        ObjectNode u = null;
        String hash = null;
        if (authHeader != null && authHeader.startsWith("Basic ")) {
            try {
                String cred = new String(Base64.getDecoder().decode(authHeader.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = cred.indexOf(':');
                if (colon > 0) {
                    u = userByLogin(cred.substring(0, colon));
                    hash = cred.substring(colon + 1);
                }
            } catch (IllegalArgumentException e) {
                u = null;
            }
        }
        if (u == null || !hash.equals(u.path("password").asText()))
            return err(401, "The user or the password is not correct", "Bad credentials");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.path("id").asLong());
        ObjectNode r = StubHttp.M.createObjectNode().put("token", token);
        r.putArray("permissions").add("BOOKINGS").add("PROFILE");
        return ok(r);
    }

    private ObjectNode userResponse(ObjectNode u) {
        ObjectNode r = StubHttp.M.createObjectNode();
        r.set("user", userBean(u));
        return r;
    }

    private ObjectNode userBean(ObjectNode u) {
        ObjectNode o = pick(u, USER_FIELDS);
        ArrayNode auths = o.putArray("authorizations");
        for (JsonNode a : u.path("authorizations")) {
            ObjectNode ab = pick(a, AUTH_FIELDS);
            ArrayNode bbs = ab.putArray("bookingBreaks");
            for (JsonNode bb : a.path("bookingBreaks"))
                bbs.add(breakBean(bb));
            auths.add(ab);
        }
        ArrayNode cards = o.putArray("cards");
        for (JsonNode c : u.path("cards"))
            cards.add(pick(c, CARD_FIELDS).put("idUser", u.path("id").asLong()));
        ArrayNode favs = o.putArray("favourites");
        for (JsonNode f : u.path("favourites"))
            favs.add(pick(f, FAV_FIELDS).put("idUser", u.path("id").asInt()));
        ArrayNode profiles = o.putArray("profiles");
        for (JsonNode p : u.path("profiles"))
            profiles.add(profileBean(p));
        return o;
    }

    private ObjectNode breakBean(JsonNode bb) {
        ObjectNode o = pick(bb, BREAK_FIELDS);
        if (bb.hasNonNull("filter"))
            o.put("filter", bb.path("filter").asText().startsWith("/") ? root + "/api/" + whiteLabel + bb.path("filter").asText() : bb.path("filter").asText());
        return o;
    }

    private static JsonNode defaultMethod(JsonNode profile) {
        for (JsonNode pm : profile.path("paymentMethods"))
            if (pm.path("isDefault").asBoolean())
                return pm;
        return profile.path("paymentMethods").size() > 0 ? profile.path("paymentMethods").get(0) : null;
    }

    private ObjectNode profileBean(JsonNode p) {
        ObjectNode o = pick(p, "id", "title", "idCompany", "isCarHailing", "isParking", "isCarPooling");
        JsonNode def = defaultMethod(p);
        o.put("iconURL", abs(p.path("iconURL").asText(null)));
        o.put("status", def == null ? 0 : 1);
        o.put("description", def == null ? "Add a payment method" : def.path("name").asText());
        o.put("paymentMethod", def == null ? 0 : def.path("paymentMethod").asInt());
        o.put("idCard", def == null ? 0 : def.path("idCard").asLong());
        ArrayNode pms = o.putArray("paymentMethods");
        for (JsonNode pm : p.path("paymentMethods"))
            pms.add(pick(pm, PM_FIELDS).put("isDefault", pm == def).put("iconURL", abs(pm.path("iconURL").asText(null))));
        return o;
    }

    private ObjectNode newPersonalProfile() {
        ObjectNode p = StubHttp.M.createObjectNode().put("id", id()).put("title", "Personal").put("iconURL", "/icons/personal.png")
                .put("idCompany", 0).put("isCarHailing", true).put("isParking", false).put("isCarPooling", false).put("acceptsCards", true);
        p.putArray("paymentMethods").addObject().put("id", id()).put("paymentMethod", 11).put("name", "Cash")
                .put("description", "Pay the driver").put("iconURL", "/icons/cash.png").put("isDefault", true);
        return p;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }

    private JsonNode createUser(JsonNode in) {
        String email = in.path("emailUser").asText("").trim();
        if (!email.contains("@"))
            return err(400, "Please enter a valid e-mail address", "Missing emailUser");
        if (in.path("password").asText("").isEmpty())
            return err(400, "Please choose a password", "Missing password");
        if (userByLogin(email) != null)
            return err(409, "There is already an account with this e-mail address", "User already exists");
        String phone = digits(in.path("mobileNumber").asText(""));
        for (ObjectNode o : users.values())
            if (!phone.isEmpty() && phone.equals(digits(o.path("mobileNumber").asText()))
                    && digits(in.path("mobileNumberPrefix").asText("")).equals(digits(o.path("mobileNumberPrefix").asText())))
                return err(409, "There is already an account with this phone number", "Phone already registered");
        ObjectNode u = pick(in, "mobileNumber", "password", "name", "surname", "additionalInfo");
        u.put("id", id()).put("emailUser", email).put("mobileNumberPrefix", digits(in.path("mobileNumberPrefix").asText("")))
                .put("isMobileNumberVerified", false);
        u.putArray("authorizations");
        u.putArray("cards");
        u.putArray("favourites");
        u.putArray("profiles").add(newPersonalProfile());
        users.put(u.path("id").asLong(), u);
        return ok(userResponse(u));
    }

    private JsonNode updateUser(ObjectNode u, JsonNode in) {
        if (!in.has("emailUser") && !in.has("name"))
            return err(400, "No user data was received", "Missing user data");
        String email = in.path("emailUser").asText("").trim();
        if (!email.isEmpty() && !email.equalsIgnoreCase(u.path("emailUser").asText())) {
            if (userByLogin(email) != null)
                return err(409, "There is already an account with this e-mail address", "E-mail taken");
            u.put("emailUser", email);
        }
        if (in.hasNonNull("mobileNumber")) {
            String prefix = digits(in.path("mobileNumberPrefix").asText(""));
            if (!digits(in.path("mobileNumber").asText()).equals(digits(u.path("mobileNumber").asText()))
                    || (!prefix.isEmpty() && !prefix.equals(digits(u.path("mobileNumberPrefix").asText())))) {
                u.put("mobileNumber", in.path("mobileNumber").asText()).put("isMobileNumberVerified", false);
                sendValidationCode(u.path("id").asLong());
                if (!prefix.isEmpty())
                    u.put("mobileNumberPrefix", prefix);
            }
        }
        u.setAll(pick(in, "name", "surname"));
        for (String f : new String[]{"additionalInfo", "deviceTokenAndroid"})
            if (in.has(f))
                u.set(f, in.get(f));
        if (!in.path("password").asText("").isEmpty())
            u.put("password", in.path("password").asText());
        return ok(userResponse(u));
    }

    private JsonNode changePassword(ObjectNode u, JsonNode in) {
        if (in.path("newPassword").asText("").isEmpty())
            return err(400, "Please enter the new password", "Missing newPassword");
        if (!in.path("oldPassword").asText("").equals(u.path("password").asText()))
            return err(400, "The current password is not correct", "Wrong oldPassword");
        u.put("password", in.path("newPassword").asText());
        return ok(null);
    }

    private JsonNode passwordRecovery(String email) {
        ObjectNode u = email == null || !email.contains("@") ? null : userByLogin(email);
        if (u == null)
            return err(404, "There is no account with this e-mail address", "Unknown e-mail");
        outbox.add(new String[]{u.path("emailUser").asText(), "Reset your password: " + root + "/pages/web?reset="
                + UUID.randomUUID()});
        return ok(null);
    }

    /** A new phone validation code "sent by SMS" to the user; it replaces the previous one. */
    private void sendValidationCode(long uid) {
        validationCodes.put(uid, String.format("%04d", random.nextInt(10000)));
    }

    private JsonNode checkValidationCode(ObjectNode u, String code) {
        String expected = validationCodes.get(u.path("id").asLong());
        if (expected == null || !expected.equals(code == null ? null : code.trim()))
            return err(400, "The code is not correct", "Invalid validation code");
        validationCodes.remove(u.path("id").asLong());
        u.put("isMobileNumberVerified", true);
        return ok(null);
    }

    private JsonNode linkAuthorization(ObjectNode u, String code) {
        for (JsonNode l : linkable) {
            if (!l.path("code").asText().equalsIgnoreCase(code.trim()))
                continue;
            if (l.has("usedBy"))
                return err(409, "This authorization code has already been used", "Code already linked");
            ObjectNode auth = l.path("authorization").deepCopy();
            ((ArrayNode) u.path("authorizations")).add(auth);
            ObjectNode p = l.path("profile").deepCopy();
            p.put("id", id()).put("idCompany", auth.path("idPaymentAccount").asLong());
            for (JsonNode pm : p.path("paymentMethods"))
                ((ObjectNode) pm).put("id", id());
            ((ArrayNode) u.path("profiles")).add(p);
            ((ObjectNode) l).put("usedBy", u.path("id").asLong());
            return ok(null);
        }
        return err(404, "This authorization code is not valid", "Unknown authorization code");
    }

    private JsonNode resendAuthCode(String email) {
        for (JsonNode l : linkable) {
            if (!l.has("usedBy") && l.path("email").asText().equalsIgnoreCase(email == null ? "" : email.trim())) {
                outbox.add(new String[]{l.path("email").asText(), "Your authorization code for " + l.path("authorization").path("alias").asText()
                        + " is " + l.path("code").asText()});
                return ok(null);
            }
        }
        return err(404, "There is no pending authorization for this e-mail address", "No pending authorization");
    }

    // ---- cards, profiles, favourites

    private static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1)
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private JsonNode addCard(ObjectNode u, JsonNode in) {
        String number = in.path("cardNumber").asText("").replaceAll("[ -]", "");
        if (!number.matches("[0-9]{13,19}") || !luhn(number))
            return err(400, "The card number is not valid", "Invalid card number");
        String brand;
        int pmType;
        if (number.startsWith("34") || number.startsWith("37")) {
            brand = "AMEX";
            pmType = 14;
        } else if (number.startsWith("4")) {
            brand = "VISA";
            pmType = 13;
        } else if (number.matches("^(5[1-5]|2[2-7]).*")) {
            brand = "MASTERCARD";
            pmType = 12;
        } else if (number.matches("^(36|38|30[0-5]).*")) {
            brand = "DINERS";
            pmType = 15;
        } else
            return err(400, "This card brand is not accepted", "Unknown card brand");
        Calendar now = Calendar.getInstance();
        int month = in.path("month").asInt(), year = in.path("year").asInt();
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
            return err(400, "The card has expired or the expiry date is not valid", "Invalid expiry date");
        if (!in.path("cvc").asText("").matches(brand.equals("AMEX") ? "[0-9]{4}" : "[0-9]{3}"))
            return err(400, "The security code is not valid", "Invalid cvc");
        long cardId = id();
        String hint = "**** " + number.substring(number.length() - 4);
        String alias = in.path("alias").asText("").isEmpty() ? brand + " " + hint : in.path("alias").asText();
        ObjectNode card = StubHttp.M.createObjectNode().put("id", cardId).put("cardId", "card_" + UUID.randomUUID().toString().substring(0, 12))
                .put("brand", brand).put("alias", alias).put("hint", hint).put("customerId", "cus_" + u.path("id").asLong())
                .put("type", "CREDIT").put("status", true);
        ((ArrayNode) u.path("cards")).add(card);
        String label = brand.charAt(0) + brand.substring(1).toLowerCase() + " " + hint;
        for (JsonNode p : u.path("profiles"))
            if (p.path("acceptsCards").asBoolean())
                ((ArrayNode) p.path("paymentMethods")).addObject().put("id", id()).put("paymentMethod", pmType).put("name", label)
                        .put("description", alias).put("iconURL", "/icons/card.png").put("idCard", cardId).put("isDefault", false);
        ObjectNode r = StubHttp.M.createObjectNode();
        r.set("card", pick(card, CARD_FIELDS).put("idUser", u.path("id").asLong()));
        return ok(r);
    }

    private JsonNode removeCard(ObjectNode u, long cardId) {
        if (!removeById(u.path("cards"), cardId))
            return err(404, "The card does not exist", "Unknown card");
        for (JsonNode p : u.path("profiles")) {
            boolean wasDefault = false;
            for (Iterator<JsonNode> it = p.path("paymentMethods").elements(); it.hasNext(); ) {
                JsonNode pm = it.next();
                if (pm.path("idCard").asLong() == cardId) {
                    wasDefault |= pm.path("isDefault").asBoolean();
                    it.remove();
                }
            }
            if (wasDefault && p.path("paymentMethods").size() > 0)
                ((ObjectNode) p.path("paymentMethods").get(0)).put("isDefault", true);
        }
        return ok(null);
    }

    private static boolean removeById(JsonNode array, long id) {
        for (Iterator<JsonNode> it = array.elements(); it.hasNext(); ) {
            if (it.next().path("id").asLong() == id) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static JsonNode profileOf(ObjectNode u, long profileId) {
        for (JsonNode p : u.path("profiles"))
            if (p.path("id").asLong() == profileId)
                return p;
        return null;
    }

    private JsonNode editProfile(ObjectNode u, long profileId, JsonNode in) {
        JsonNode p = profileOf(u, profileId);
        if (p == null)
            return err(404, "The payment profile does not exist", "Unknown profile");
        JsonNode target = null;
        for (JsonNode pm : p.path("paymentMethods"))
            if (pm.path("id").asLong() == in.path("id").asLong() && (!in.hasNonNull("idCard") || pm.path("idCard").asLong() == in.path("idCard").asLong()))
                target = pm;
        if (target == null)
            return err(404, "This payment method is not available in the profile", "Unknown payment method");
        for (JsonNode pm : p.path("paymentMethods"))
            ((ObjectNode) pm).put("isDefault", pm == target);
        ObjectNode o = StubHttp.M.createObjectNode();
        o.set("meta", meta(200, null, null));
        o.set("profile", profileBean(p));
        return o;
    }

    private JsonNode addFavourite(ObjectNode u, JsonNode in) {
        if (in.path("addressField").asText("").isEmpty() || !in.path("lat").isNumber() || !in.path("lon").isNumber())
            return err(400, "The address is not complete", "Missing addressField, lat or lon");
        ObjectNode f = pick(in, "alias", "addressField", "lat", "lon").put("id", (int) id());
        ((ArrayNode) u.path("favourites")).add(f);
        return ok(null);
    }

    private JsonNode removeFavourite(ObjectNode u, long favId) {
        return removeById(u.path("favourites"), favId) ? ok(null) : err(404, "The favourite address does not exist", "Unknown favourite");
    }

    // ---- taxi bookings

    private void seedRide(JsonNode s, long now) {
        ObjectNode b = StubHttp.M.createObjectNode().put("id", s.path("id").asLong()).put("idUser", s.path("idUser").asLong())
                .put("entryChannel", ENTRY_CHANNEL_APP).put("status", 5);
        b.set("origin", pick(s.path("origin"), ADDRESS_FIELDS));
        b.set("destination", pick(s.path("destination"), ADDRESS_FIELDS));
        if (s.path("shared").asBoolean())
            b.put("shared", true);
        Ride r = new Ride(b, s.path("idUser").asLong(), now);
        r.pickupTs = now + s.path("startInMinutes").asLong() * 60000L;
        ObjectNode in = StubHttp.M.createObjectNode().put("idUserPaymentProfile", s.path("idUserPaymentProfile").asLong());
        applyPayment(b, users.get(r.userId), in);
        rides.put(s.path("id").asLong(), r);
        confirm(r, StubHttp.M.createObjectNode().put("idSelectedProductType", s.path("idSelectedProductType").asLong()), StubHttp.M.createArrayNode(), r.pickupTs);
        if (s.path("status").asInt() == 30) {
            JsonNode t = taxi(s.path("taxi").asLong());
            r.b.put("idSupplierTaxi", t.path("id").asInt()).put("supplierTaxiDescription", taxiDescription(t))
                    .put("phoneNumberTaxiDriver", t.path("driverPhone").asText());
            r.b.put("status", 30).put("statusDispatch", 3000).put("statusText", "Finished").put("canRequestCallFromDriver", false);
        }
    }

    private ObjectNode taxi(long taxiId) {
        for (JsonNode t : taxis)
            if (t.path("id").asLong() == taxiId)
                return (ObjectNode) t;
        return null;
    }

    private static String taxiDescription(JsonNode t) {
        return t.path("description").asText() + " · " + t.path("plate").asText();
    }

    private boolean busy(JsonNode taxi) {
        for (Ride r : rides.values())
            if (r.taxi == taxi && r.status() == 20)
                return true;
        return false;
    }

    private ObjectNode nearestFreeTaxi(long productType, double lat, double lon) {
        ObjectNode best = null;
        double bestD = Double.MAX_VALUE;
        for (JsonNode t : taxis) {
            if ((productType > 0 && t.path("productType").asLong() != productType) || busy(t))
                continue;
            double d = StubHttp.distanceM(lat, lon, t.path("lat").asDouble(), t.path("lon").asDouble());
            if (d < bestD) {
                bestD = d;
                best = (ObjectNode) t;
            }
        }
        return best;
    }

    /** Driving minutes for a straight-line distance: 1.3 times longer by road, at 30 km/h, at least 2 minutes. */
    private static long etaMinutes(double metres) {
        return Math.max(2, Math.round(metres * 1.3 / 1000 / 30 * 60));
    }

    private static double roadKm(JsonNode b) {
        JsonNode o = b.path("origin"), d = b.path("destination");
        if (!d.path("lat").isNumber() || (d.path("lat").asDouble() == 0 && d.path("lon").asDouble() == 0))
            return -1;
        return StubHttp.distanceM(o.path("lat").asDouble(), o.path("lon").asDouble(), d.path("lat").asDouble(), d.path("lon").asDouble()) * 1.3 / 1000;
    }

    private JsonNode productType(long id) {
        for (JsonNode p : productTypes)
            if (p.path("id").asLong() == id)
                return p;
        return null;
    }

    private static double fare(JsonNode pt, double km) {
        return pt.path("baseFare").asDouble() + pt.path("perKm").asDouble() * km;
    }

    /** Fills the payment fields of b from the booking's profile, and the authorization with its booking breaks for a business profile. */
    private String applyPayment(ObjectNode b, ObjectNode u, JsonNode in) {
        JsonNode profile = null;
        if (in.path("idUserPaymentProfile").asLong() > 0) {
            profile = profileOf(u, in.path("idUserPaymentProfile").asLong());
            if (profile == null)
                return "The payment profile does not exist";
        } else {
            for (JsonNode p : u.path("profiles"))
                if (profile == null && p.path("isCarHailing").asBoolean(true))
                    profile = p;
        }
        b.remove(List.of("idUserPaymentProfile", "idCard", "idAuthorization", "paymentMethodDescription", "paymentMethodIconURL", "bookingBreaks"));
        JsonNode auth = null;
        if (profile != null) {
            if (!profile.path("isCarHailing").asBoolean(true))
                return "This payment profile cannot be used for taxi bookings";
            JsonNode pm = defaultMethod(profile);
            if (pm == null)
                return "Please add a payment method to the profile first";
            b.put("idUserPaymentProfile", profile.path("id").asLong()).put("paymentMethod", pm.path("paymentMethod").asInt())
                    .put("paymentMethodDescription", pm.path("name").asText()).put("paymentMethodIconURL", abs(pm.path("iconURL").asText(null)));
            if (pm.path("idCard").asLong() > 0)
                b.put("idCard", pm.path("idCard").asLong());
            for (JsonNode a : u.path("authorizations"))
                if (profile.path("idCompany").asLong() > 0 && a.path("idPaymentAccount").asLong() == profile.path("idCompany").asLong())
                    auth = a;
        } else
            b.put("paymentMethod", in.path("paymentMethod").asInt(11));
        if (auth == null && in.path("idAuthorization").asLong() > 0) {
            for (JsonNode a : u.path("authorizations"))
                if (a.path("id").asLong() == in.path("idAuthorization").asLong())
                    auth = a;
            if (auth == null)
                return "The authorization does not exist";
        }
        if (auth != null) {
            b.put("idAuthorization", auth.path("id").asLong());
            ArrayNode bbs = b.putArray("bookingBreaks");
            for (JsonNode bb : auth.path("bookingBreaks"))
                bbs.add(breakBean(bb));
        }
        return null;
    }

    private long pickupOf(JsonNode in, long fallback) {
        if (in.path("asap").asBoolean())
            return 0;
        String t = in.path("timeBookingStart").asText("");
        if (t.isEmpty())
            return fallback;
        try {
            synchronized (this) {
                return dateFormat.parse(t).getTime();
            }
        } catch (ParseException e) {
            return -1;
        }
    }

    private JsonNode preBooking(ObjectNode u, JsonNode in, boolean v2) {
        JsonNode o = in.path("origin");
        if (!in.isObject() || o.path("addressField").asText("").isEmpty() || (o.path("lat").asDouble() == 0 && o.path("lon").asDouble() == 0))
            return err(400, "Please choose a pickup address", "Missing origin");
        long now = System.currentTimeMillis();
        long pickup = pickupOf(in, 0);
        if (pickup < 0)
            return err(400, "The pickup time is not valid", "Bad timeBookingStart");
        if (pickup > 0 && pickup < now - 5 * 60000L)
            return err(400, "The pickup time has already passed", "Pickup time in the past");
        long id = id();
        ObjectNode b = StubHttp.M.createObjectNode().put("id", id).put("idUser", u.path("id").asLong()).put("status", 5)
                .put("entryChannel", ENTRY_CHANNEL_APP).put("canRequestCallFromDriver", false).put("timeZone", TimeZone.getDefault().getID());
        b.set("origin", pick(o, ADDRESS_FIELDS));
        if (in.path("destination").isObject())
            b.set("destination", pick(in.path("destination"), ADDRESS_FIELDS));
        b.setAll(pick(in, "passengerName", "phoneNumberPassenger", "shared"));
        String error = applyPayment(b, u, in);
        if (error != null)
            return err(400, error, "Payment not valid");
        if (pickup == 0)
            b.put("asap", true);
        else
            b.put("timeBookingStart", format(pickup));
        b.put("statusText", "Pending confirmation");
        Ride r = new Ride(b, u.path("id").asLong(), now);
        r.pickupTs = pickup;
        rides.put(id, r);
        ObjectNode resp = StubHttp.M.createObjectNode();
        resp.set("service", bookingBean(r));
        double km = roadKm(b);
        ArrayNode offers = resp.putArray(v2 ? "productTypes" : "fleets");
        for (JsonNode pt : productTypes) {
            ObjectNode t = nearestFreeTaxi(pt.path("id").asLong(), o.path("lat").asDouble(), o.path("lon").asDouble());
            long eta = t == null ? -1 : etaMinutes(StubHttp.distanceM(o.path("lat").asDouble(), o.path("lon").asDouble(), t.path("lat").asDouble(), t.path("lon").asDouble()));
            String start = format(pickup > 0 ? pickup : now + Math.max(eta, 0) * 60000L);
            String price = km < 0 ? null : String.format(Locale.ROOT, "%.2f €", fare(pt, km));
            if (v2) {
                ObjectNode p = pick(pt, "id", "name", "description", "notification", "externalBookingUrl", "externalBookingLabelTitle", "externalBookingLabelSubtitle");
                p.put("iconUrl", abs(pt.path("iconUrl").asText(null))).put("available", t != null).put("timeBookingStart", start);
                if (t != null)
                    p.put("eta", eta + " min");
                if (price != null)
                    p.put("price", price);
                offers.add(p);
            } else if (t != null) {
                offers.addObject().put("id", pt.path("id").asLong()).put("nameLong", fleet.path("fleetLongName").asText() + " - " + pt.path("name").asText())
                        .put("timeServiceStart", start).put("priceCustomerTotal", price).put("pickUpDescription", "The driver waits at the pickup address")
                        .put("isDispatch", true);
            }
        }
        return ok(resp);
    }

    private JsonNode updateBooking(ObjectNode u, long id, JsonNode body, boolean edit) {
        JsonNode in = body.path("booking");
        if (!in.isObject())
            return err(400, "No booking data was received", "Missing booking");
        Ride r = rides.get(id);
        if (r != null && r.userId != u.path("id").asLong())
            r = null;
        if (!edit && in.path("status").asInt() == -20)
            return cancel(r, body.path("messages"));
        if (r == null || (r.status() == 5 && edit))
            return err(404, "Your booking request has expired, please book again", "There is no service unborn with this id");
        if (r.status() == 5) {
            long pickup = pickupOf(in, r.pickupTs);
            if (pickup < 0)
                return err(400, "The pickup time is not valid", "Bad timeBookingStart");
            if (pickup > 0 && pickup < System.currentTimeMillis() - 5 * 60000L)
                return err(400, "The pickup time has already passed", "Pickup time in the past");
            String error = confirm(r, in, body.path("messages"), pickup);
            return error != null ? err(400, error, "Booking not valid") : ok(StubHttp.M.createObjectNode().set("service", bookingBean(r)));
        }
        if (r.status() != 10 && r.status() != 20)
            return err(409, "This booking can no longer be changed", "Booking is closed");
        if (in.path("destination").isObject())
            r.b.set("destination", pick(in.path("destination"), ADDRESS_FIELDS));
        r.b.setAll(pick(in, "passengerName", "phoneNumberPassenger"));
        // The client sends its whole booking, with shared true or null (not shared).
        r.b.put("shared", in.path("shared").asBoolean(false));
        if (r.status() == 10) {
            long pickup = pickupOf(in, r.pickupTs);
            if (pickup >= 0)
                setPickup(r, pickup, System.currentTimeMillis());
            if (in.path("origin").isObject() && !in.path("origin").path("addressField").asText("").isEmpty())
                r.b.set("origin", pick(in.path("origin"), ADDRESS_FIELDS));
        }
        storeMessages(r, body.path("messages"));
        return ok(StubHttp.M.createObjectNode().set("service", bookingBean(r)));
    }

    private String validateBreaks(Ride r, JsonNode in) {
        for (JsonNode def : r.b.path("bookingBreaks")) {
            String value = "";
            for (JsonNode v : in.path("bookingBreaks"))
                if (v.path("id").asLong() == def.path("id").asLong())
                    value = v.path("value").asText("").trim();
            String title = def.path("title").asText();
            if (value.isEmpty()) {
                if (def.path("mandatory").asInt() == 1)
                    return "Please fill in \"" + title + "\"";
                continue;
            }
            if ("LIST".equals(def.path("type").asText())) {
                boolean found = false;
                for (JsonNode l : def.path("list"))
                    found |= l.asText().equals(value);
                if (!found)
                    return "\"" + value + "\" is not a valid " + title;
            }
            if (def.hasNonNull("regex") && def.path("type").asText().startsWith("REGEX") && !value.matches(def.path("regex").asText()))
                return "\"" + value + "\" is not a valid " + title;
            ((ObjectNode) def).put("value", value);
        }
        return null;
    }

    private String confirm(Ride r, JsonNode in, JsonNode messages, long pickup) {
        long now = System.currentTimeMillis();
        long pt = in.path("idSelectedProductType").asLong();
        if (pt > 0 && productType(pt) == null)
            return "The selected service is not available";
        String error = validateBreaks(r, in);
        if (error != null)
            return error;
        if (in.path("destination").isObject())
            r.b.set("destination", pick(in.path("destination"), ADDRESS_FIELDS));
        r.b.setAll(pick(in, "passengerName", "phoneNumberPassenger", "shared"));
        if (pt > 0)
            r.b.put("idSelectedProductType", pt);
        double km = roadKm(r.b);
        if (km >= 0) {
            double fare = fare(pt > 0 ? productType(pt) : productTypes.get(0), km);
            r.b.put("priceCustomerTotal", String.format(Locale.ROOT, "%.2f", fare))
                    .put("priceCustomerTotalFormatted", String.format(Locale.ROOT, "%.2f €", fare));
        }
        r.b.put("status", 10).put("statusDispatch", 1500).put("statusText", "Looking for a taxi")
                .put("idSupplierService", "ZGZ-" + r.b.path("id").asLong()).put("idSupplierFleet", fleet.path("idExternal").asInt())
                .put("phoneNumberSupplier", fleet.path("phoneNumber").asText()).put("pickupDescription", "The driver waits at the pickup address");
        setPickup(r, pickup, now);
        storeMessages(r, messages);
        return null;
    }

    private void setPickup(Ride r, long pickup, long now) {
        r.pickupTs = pickup;
        long ts = pickup == 0 ? now : pickup;
        r.b.remove("asap");
        if (pickup == 0)
            r.b.put("asap", true);
        r.b.put("timeBookingStartTimestamp", ts).put("timeBookingStart", format(ts));
        r.nextStepAt = pickup == 0 ? now + stepMillis : Math.max(now + stepMillis, pickup - 15 * 60000L);
    }

    /** A new user comment (sender 60, readers "60") replaces the previous one; other messages are added. */
    private void storeMessages(Ride r, JsonNode messages) {
        for (JsonNode m : messages) {
            if (m.path("message").asText("").isEmpty())
                continue;
            boolean comment = m.path("sender").asInt() == 60 && m.path("type").asInt() == 22 && "60".equals(m.path("readers").asText());
            if (comment) {
                for (Iterator<JsonNode> it = r.messages.elements(); it.hasNext(); ) {
                    JsonNode old = it.next();
                    if (old.path("sender").asInt() == 60 && old.path("type").asInt() == 22 && "60".equals(old.path("readers").asText()))
                        it.remove();
                }
            }
            addMessage(r, m.path("sender").asInt(60), m.path("readers").asText("60"), m.path("type").asInt(22), m.path("message").asText());
        }
    }

    private void addMessage(Ride r, int sender, String readers, int type, String text) {
        r.messages.add(StubHttp.M.createObjectNode().put("id", id()).put("idService", r.b.path("id").asLong()).put("idSupplier", 0)
                .put("sender", sender).put("readers", readers).put("status", 0).put("type", type).put("message", text)
                .put("timestampCreated", System.currentTimeMillis()));
    }

    private JsonNode cancel(Ride r, JsonNode messages) {
        if (r == null)
            return err(404, "The booking does not exist", "Unknown booking");
        if (r.status() == -20)
            return ok(StubHttp.M.createObjectNode().set("service", bookingBean(r)));
        if (r.status() != 5 && r.status() != 10 && r.status() != 20)
            return err(409, "This booking can no longer be cancelled", "Booking is closed");
        if (r.taxi != null) {
            double[] pos = taxiPosition(r);
            r.taxi.put("lat", pos[0]).put("lon", pos[1]);
            r.taxi = null;
        }
        r.b.put("status", -20).put("statusText", "Cancelled by you").put("canRequestCallFromDriver", false);
        storeMessages(r, messages);
        return ok(StubHttp.M.createObjectNode().set("service", bookingBean(r)));
    }

    /** Expires stale pre-bookings and moves confirmed bookings on whose next step is due. */
    private void tick() {
        long now = System.currentTimeMillis();
        for (Iterator<Ride> it = rides.values().iterator(); it.hasNext(); ) {
            Ride r = it.next();
            if (r.status() == 5 && now - r.createdAt > PREBOOKING_TTL_MILLIS)
                it.remove();
        }
        for (Ride r : rides.values()) {
            if (r.status() == 10 && now >= r.nextStepAt)
                assign(r, false);
            else if (r.status() == 20 && now >= r.nextStepAt)
                finish(r);
        }
    }

    private void assign(Ride r, boolean anyProduct) {
        JsonNode o = r.b.path("origin");
        ObjectNode t = nearestFreeTaxi(r.b.path("idSelectedProductType").asLong(), o.path("lat").asDouble(), o.path("lon").asDouble());
        if (t == null && anyProduct)
            t = nearestFreeTaxi(0, o.path("lat").asDouble(), o.path("lon").asDouble());
        if (t == null)
            return;
        long now = System.currentTimeMillis();
        r.taxi = t;
        r.fromLat = t.path("lat").asDouble();
        r.fromLon = t.path("lon").asDouble();
        r.assignedAt = now;
        r.nextStepAt = now + stepMillis;
        r.b.put("status", 20).put("statusDispatch", 2000).put("statusText", "Taxi on its way").put("idSupplierTaxi", t.path("id").asInt())
                .put("supplierTaxiDescription", taxiDescription(t)).put("phoneNumberTaxiDriver", t.path("driverPhone").asText())
                .put("canRequestCallFromDriver", true);
    }

    private void finish(Ride r) {
        JsonNode end = r.b.path("destination").path("lat").isNumber() ? r.b.path("destination") : r.b.path("origin");
        if (r.taxi != null)
            r.taxi.put("lat", end.path("lat").asDouble()).put("lon", end.path("lon").asDouble());
        r.taxi = null;
        r.b.put("status", 30).put("statusDispatch", 3000).put("statusText", "Finished").put("canRequestCallFromDriver", false);
    }

    /** lat, lon and bearing of the assigned taxi, which drives from where it was to the pickup within one step. */
    private double[] taxiPosition(Ride r) {
        JsonNode o = r.b.path("origin");
        double f = Math.min(1, Math.max(0, (System.currentTimeMillis() - r.assignedAt) / (double) stepMillis));
        double lat = r.fromLat + (o.path("lat").asDouble() - r.fromLat) * f;
        double lon = r.fromLon + (o.path("lon").asDouble() - r.fromLon) * f;
        return new double[]{lat, lon, StubHttp.bearing(r.fromLat, r.fromLon, o.path("lat").asDouble(), o.path("lon").asDouble())};
    }

    private ObjectNode bookingBean(Ride r) {
        ObjectNode b = r.b.deepCopy();
        if (r.status() != 5)
            b.put("fleet", fleet.path("id").asLong());
        return b;
    }

    private JsonNode bookingList(long uid, boolean active, boolean historic) {
        List<Ride> l = new ArrayList<>();
        for (Ride r : rides.values()) {
            int s = r.status();
            boolean alive = s == 10 || s == 20 || s == -30;
            if (r.userId == uid && s != 5 && ((alive && active) || (!alive && historic)))
                l.add(r);
        }
        l.sort((a, b) -> Long.compare(a.b.path("timeBookingStartTimestamp").asLong(), b.b.path("timeBookingStartTimestamp").asLong()) * (active ? 1 : -1));
        ObjectNode resp = StubHttp.M.createObjectNode();
        ArrayNode a = resp.putArray(active && historic ? "bookings" : "services");
        for (Ride r : l)
            a.add(bookingBean(r));
        return ok(resp);
    }

    private Ride ride(long uid, long id) {
        Ride r = rides.get(id);
        return r != null && r.userId == uid ? r : null;
    }

    private JsonNode bookingDetails(long uid, long id) {
        Ride r = ride(uid, id);
        if (r == null)
            return err(404, "The booking does not exist", "Unknown booking");
        ObjectNode s = r.b.deepCopy();
        ObjectNode f = pick(fleet, "id", "fleetName", "fleetLongName", "idExternal").put("phoneNumberDialed", fleet.path("phoneNumber").asText())
                .put("locality", "Zaragoza").put("timeZone", TimeZone.getDefault().getID());
        s.set("fleet", f);
        s.set("messages", r.messages.deepCopy());
        return ok(StubHttp.M.createObjectNode().set("service", s));
    }

    private JsonNode sharedCompatible(long uid, JsonNode in) {
        JsonNode o = in.path("origin"), d = in.path("destination");
        long pickup = pickupOf(in, 0);
        long when = pickup <= 0 ? System.currentTimeMillis() : pickup;
        ObjectNode resp = StubHttp.M.createObjectNode();
        ArrayNode a = resp.putArray("services");
        for (Ride r : rides.values()) {
            JsonNode ro = r.b.path("origin"), rd = r.b.path("destination");
            if (r.userId == uid || !r.b.path("shared").asBoolean() || (r.status() != 10 && r.status() != 20))
                continue;
            if (StubHttp.distanceM(o.path("lat").asDouble(), o.path("lon").asDouble(), ro.path("lat").asDouble(), ro.path("lon").asDouble()) > 1000)
                continue;
            if (d.path("lat").isNumber() && rd.path("lat").isNumber()
                    && StubHttp.distanceM(d.path("lat").asDouble(), d.path("lon").asDouble(), rd.path("lat").asDouble(), rd.path("lon").asDouble()) > 2000)
                continue;
            if (Math.abs(r.b.path("timeBookingStartTimestamp").asLong() - when) > 30 * 60000L)
                continue;
            ObjectNode b = bookingBean(r);
            if (!b.hasNonNull("passengerName"))
                b.put("passengerName", users.get(r.userId).path("name").asText());
            if (!b.hasNonNull("phoneNumberPassenger"))
                b.put("phoneNumberPassenger", "+" + users.get(r.userId).path("mobileNumberPrefix").asText() + users.get(r.userId).path("mobileNumber").asText());
            a.add(b);
        }
        return ok(resp);
    }

    private JsonNode preCancel(long uid, long id) {
        Ride r = ride(uid, id);
        if (r == null)
            return err(404, "The booking does not exist", "Unknown booking");
        String text;
        if (r.status() == 20)
            text = "Taxi " + r.b.path("supplierTaxiDescription").asText() + " is already on its way. If you cancel now a cancellation fee of 3.00 € may apply.";
        else if (r.status() == 5 || r.status() == 10)
            text = "Do you really want to cancel this booking? No taxi has been assigned yet, so cancelling is free.";
        else
            return err(409, "This booking can no longer be cancelled", "Booking is closed");
        return ok(StubHttp.M.createObjectNode().put("message", text));
    }

    private JsonNode shareText(long uid, long id) {
        Ride r = ride(uid, id);
        if (r == null)
            return err(404, "The booking does not exist", "Unknown booking");
        StringBuilder sb = new StringBuilder("I'm taking a taxi from ").append(r.b.path("origin").path("addressField").asText());
        if (r.b.path("destination").hasNonNull("addressField"))
            sb.append(" to ").append(r.b.path("destination").path("addressField").asText());
        sb.append(r.pickupTs == 0 ? " now" : " at " + r.b.path("timeBookingStart").asText());
        if (r.b.hasNonNull("supplierTaxiDescription"))
            sb.append(". Taxi: ").append(r.b.path("supplierTaxiDescription").asText());
        return ok(StubHttp.M.createObjectNode().put("text", sb.append('.').toString()));
    }

    private JsonNode callFromDriver(ObjectNode u, long id) {
        Ride r = ride(u.path("id").asLong(), id);
        if (r == null)
            return err(404, "The booking does not exist", "Unknown booking");
        if (r.status() != 20)
            return err(409, "The driver can call you once a taxi has been assigned", "No taxi assigned");
        String phone = r.b.hasNonNull("phoneNumberPassenger") ? r.b.path("phoneNumberPassenger").asText()
                : "+" + u.path("mobileNumberPrefix").asText() + " " + u.path("mobileNumber").asText();
        String text = "The driver of " + r.b.path("supplierTaxiDescription").asText() + " will call you at " + phone + " shortly.";
        addMessage(r, 90, "60,70", 23, "Call requested by the customer at " + phone);
        return ok(StubHttp.M.createObjectNode().put("message", text));
    }

    private JsonNode taxiLocation(long uid, String idService) {
        Ride r = idService == null || !idService.matches("[0-9]+") ? null : ride(uid, Long.parseLong(idService));
        if (r == null)
            return err(404, "The booking does not exist", "Unknown booking");
        if (r.status() != 20 || r.taxi == null)
            return err(204, null, "No taxi location available");
        double[] p = taxiPosition(r);
        ObjectNode c = StubHttp.M.createObjectNode().put("lat", p[0]).put("lng", p[1]).put("bearing", p[2]);
        return ok(StubHttp.M.createObjectNode().set("coords", c));
    }

    // ---- places and booking breaks

    private JsonNode suggestedAddresses(Map<String, String> q, boolean legacy) {
        double lat, lon;
        try {
            lat = Double.parseDouble(q.getOrDefault("lat", ""));
            lon = Double.parseDouble(q.getOrDefault("lon", ""));
        } catch (NumberFormatException e) {
            return err(400, "The position is not valid", "Bad lat/lon");
        }
        String text = q.getOrDefault("q", "");
        long account = q.containsKey("idPaymentAccount") ? Long.parseLong(q.get("idPaymentAccount")) : 0;
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode p : places) {
            if (p.path("idPaymentAccount").asLong() > 0 && p.path("idPaymentAccount").asLong() != account)
                continue;
            if (StubHttp.distanceM(lat, lon, p.path("lat").asDouble(), p.path("lon").asDouble()) > 30000)
                continue;
            if (!text.isEmpty() && !StubHttp.matches(text, false, p.path("name").asText(), p.path("nameEnglish").asText(), p.path("addressField").asText()))
                continue;
            found.add(p);
        }
        if (found.isEmpty())
            return err(404, "No suggestions found", "No places match");
        found.sort((a, b) -> Double.compare(StubHttp.distanceM(lat, lon, a.path("lat").asDouble(), a.path("lon").asDouble()),
                StubHttp.distanceM(lat, lon, b.path("lat").asDouble(), b.path("lon").asDouble())));
        ObjectNode resp = StubHttp.M.createObjectNode();
        ArrayNode a = resp.putArray(legacy ? "pois" : "suggestedAddresses");
        for (JsonNode p : found.subList(0, Math.min(10, found.size()))) {
            if (legacy)
                a.add(pick(p, "id", "name", "nameEnglish", "addressField", "lat", "lon").put("type", p.path("poiType").asInt()));
            else {
                ObjectNode s = pick(p, "name", "addressField", "lat", "lon").put("idPoi", p.path("id").asInt()).put("iconURL", abs(p.path("iconURL").asText(null)));
                if (q.containsKey("queryAsDestination"))
                    s.put("queryAsDestination", true);
                a.add(s);
            }
        }
        return ok(resp);
    }

    private JsonNode breakValues(ObjectNode u, long breakId, String keyword, boolean strict) {
        boolean own = false;
        for (JsonNode a : u.path("authorizations"))
            for (JsonNode bb : a.path("bookingBreaks"))
                own |= bb.path("id").asLong() == breakId && bb.hasNonNull("filter");
        if (!own)
            return err(404, "This field has no searchable values", "Unknown booking break");
        String k = keyword == null ? "" : keyword.trim().toLowerCase();
        ObjectNode resp = StubHttp.M.createObjectNode();
        ArrayNode a = resp.putArray("projectBeanList");
        for (JsonNode v : breakValues.path(Long.toString(breakId))) {
            String title = v.path("title").asText().toLowerCase(), key = v.path("keyProject").asText().toLowerCase();
            boolean match = k.isEmpty() || (strict ? title.startsWith(k) || key.startsWith(k)
                    : title.contains(k) || key.contains(k) || v.path("keywords").asText().toLowerCase().contains(k));
            if (match)
                a.add(pick(v, VALUE_FIELDS));
        }
        return a.size() == 0 ? err(404, "No values match", "No values match") : ok(resp);
    }

    // ---- parking

    private JsonNode parking(String idParking) {
        for (JsonNode p : parkings)
            if (p.path("idParking").asText().equals(idParking))
                return p;
        return null;
    }

    private ObjectNode newParkingBooking(ObjectNode u, JsonNode park, long profileId, long start, int days) {
        JsonNode profile = profileOf(u, profileId);
        JsonNode pm = profile == null ? null : defaultMethod(profile);
        double price = days * park.path("pricePerDay").asDouble();
        long id = id();
        long end = start + days * 86400000L;
        return StubHttp.M.createObjectNode().put("id", id).put("idParking", park.path("idParking").asText())
                .put("parkingName", park.path("parkingName").asText()).put("parkingAddress", park.path("parkingAddress").asText())
                .put("parkingLat", park.path("lat").asDouble()).put("parkingLon", park.path("lon").asDouble())
                .put("locality", park.path("locality").asText()).put("dateInit", start).put("dateEnd", end)
                .put("dateInitValue", format(start)).put("dateEndValue", format(end))
                .put("customerName", u.path("name").asText() + " " + u.path("surname").asText()).put("customerEmail", u.path("emailUser").asText())
                .put("customerPhone", "+" + u.path("mobileNumberPrefix").asText() + " " + u.path("mobileNumber").asText())
                .put("accessInfo", park.path("accessInfo").asText()).put("status", 1).put("statusText", "Confirmed")
                .put("priceCustomer", price).put("priceSupplier", Math.round(price * 85) / 100.0)
                .put("priceFormatted", String.format(Locale.ROOT, "%.2f €", price)).put("entryChannel", ENTRY_CHANNEL_APP)
                .put("transportationType", "CAR").put("passengerNotes", "")
                .put("paymentMethodDescription", pm == null ? null : pm.path("name").asText())
                .put("paymentMethodIconURL", pm == null ? null : abs(pm.path("iconURL").asText(null)))
                .put("idSupplierBooking", 700000 + id).put("timeZone", TimeZone.getDefault().getID()).put("cancellable", true)
                .put("phoneNumberSupplier", park.path("phoneNumberSupplier").asText()).put("cancellationTerms", park.path("cancellationTerms").asText());
    }

    private JsonNode parkingList(long uid) {
        ObjectNode resp = StubHttp.M.createObjectNode();
        ArrayNode a = resp.putArray("bookings");
        long now = System.currentTimeMillis();
        for (Map.Entry<Long, ObjectNode> e : parkingBookings.entrySet())
            if (parkingOwners.get(e.getKey()) == uid && e.getValue().path("status").asInt() != -1 && e.getValue().path("dateEnd").asLong() > now)
                a.add(e.getValue().deepCopy());
        return ok(resp);
    }

    private JsonNode cancelParking(long uid, long id) {
        ObjectNode pb = parkingBookings.get(id);
        if (pb == null || parkingOwners.get(id) != uid)
            return err(404, "The parking booking does not exist", "Unknown parking booking");
        if (pb.path("status").asInt() != -1) {
            if (!pb.path("cancellable").asBoolean())
                return err(409, "This parking booking cannot be cancelled: " + pb.path("cancellationTerms").asText(), "Not cancellable");
            pb.put("status", -1).put("statusText", "Cancelled").put("cancellable", false);
        }
        return ok(pb.deepCopy());
    }

    /** The new parking booking web flow: /parking-web/new/navHint=start lists car parks, each "finish" link books one and lands on a navHint=endOK page. */
    private String parkingWeb(String path, Map<String, String> q) {
        Long uid = tokens.get(q.getOrDefault("t", ""));
        ObjectNode u = uid == null ? null : users.get(uid);
        String pid = q.getOrDefault("p", "");
        JsonNode profile = u == null || !pid.matches("[0-9]+") ? null : profileOf(u, Long.parseLong(pid));
        if (u == null)
            return pageHtml("Session expired", "<p>Your session has expired. Please open this page again from the app.</p>");
        if (profile == null || !profile.path("isParking").asBoolean())
            return pageHtml("Parking", "<p>This payment profile cannot be used for parking bookings.</p>");
        String auth = "t=" + URLEncoder.encode(q.get("t"), StandardCharsets.UTF_8) + "&amp;p=" + profile.path("id").asLong();
        if (path.startsWith("/parking-web/new/")) {
            List<JsonNode> l = new ArrayList<>();
            parkings.forEach(l::add);
            if (q.containsKey("lat") && q.containsKey("lon")) {
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                l.sort((a, b) -> Double.compare(StubHttp.distanceM(lat, lon, a.path("lat").asDouble(), a.path("lon").asDouble()),
                        StubHttp.distanceM(lat, lon, b.path("lat").asDouble(), b.path("lon").asDouble())));
            }
            StringBuilder sb = new StringBuilder("<p>Choose a car park. The booking starts tomorrow and lasts two days.</p><ul>");
            for (JsonNode p : l)
                sb.append("<li>").append(StubHttp.html(p.path("parkingName").asText())).append(" - ")
                        .append(String.format(Locale.ROOT, "%.2f €/day", p.path("pricePerDay").asDouble()))
                        .append(" <a class=\"finish\" href=\"/parking-web/book/navHint=endOK?").append(auth).append("&amp;parking=")
                        .append(URLEncoder.encode(p.path("idParking").asText(), StandardCharsets.UTF_8)).append("\">Finish booking</a></li>");
            return pageHtml("New parking booking", sb.append("</ul>").toString());
        }
        JsonNode park = parking(q.getOrDefault("parking", ""));
        if (!path.startsWith("/parking-web/book/") || park == null)
            return pageHtml("Parking", "<p>Unknown car park. <a href=\"/parking-web/new/navHint=start?" + auth + "\">Back</a></p>");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        ObjectNode pb = newParkingBooking(u, park, profile.path("id").asLong(), c.getTimeInMillis(), 2);
        parkingBookings.put(pb.path("id").asLong(), pb);
        parkingOwners.put(pb.path("id").asLong(), uid);
        return pageHtml("Parking booked", "<p>Your parking booking " + pb.path("id").asLong() + " at " + StubHttp.html(park.path("parkingName").asText())
                + " is confirmed from " + pb.path("dateInitValue").asText() + " to " + pb.path("dateEndValue").asText() + ".</p>");
    }

    private static String pageHtml(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + StubHttp.html(title) + "</title></head><body><h1>" + StubHttp.html(title) + "</h1>" + body + "</body></html>";
    }

    private Object page(String name) {
        switch (name) {
            case "faq":
                return pageHtml("Frequently asked questions", "<h2>How do I book a taxi?</h2><p>Choose the pickup address, the time and the payment profile, then confirm.</p>"
                        + "<h2>Can I cancel?</h2><p>Yes, free of charge until a taxi is assigned.</p>");
            case "feedback":
                return pageHtml("Feedback", "<p>Tell us what you think: <a href=\"mailto:support@talverix.example\">support@talverix.example</a></p>");
            case "web":
                return pageHtml("Talverix", "<p>Taxi and parking bookings for people and companies.</p>");
            case "terms":
                return pageHtml("Terms of service", "<p>Bookings are made with the taxi fleet on your behalf. Prices shown before a trip are estimates.</p>");
            case "cities":
                return pageHtml("Cities", "<ul><li>Zaragoza</li></ul>");
            case "pickup-spots": {
                StringBuilder sb = new StringBuilder("<ul>");
                for (JsonNode p : places)
                    if (p.path("poiType").asInt() > 0)
                        sb.append("<li>").append(StubHttp.html(p.path("name").asText())).append(": ").append(StubHttp.html(p.path("addressField").asText())).append("</li>");
                return pageHtml("Pickup spots", sb.append("</ul>").toString());
            }
            default:
                return 404;
        }
    }
}
