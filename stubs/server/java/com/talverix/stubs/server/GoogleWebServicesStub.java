// Stand-in for the Google Maps web services the app calls (Geocoding, Distance Matrix, Places text search), answering from the gazetteer in /gazetteer.json on 127.0.0.1.
package com.talverix.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GoogleWebServicesStub {

    public static final int PORT = 18081;
    /** Reverse geocoding only answers with places closer than this. */
    private static final double MAX_REVERSE_M = 5000;

    private final int port;
    private final List<JsonNode> places = new ArrayList<>();
    private HttpServer server;

    public GoogleWebServicesStub() {
        this(PORT);
    }

    public GoogleWebServicesStub(int port) {
        this.port = port;
        StubHttp.loadJson("/gazetteer.json").path("places").forEach(places::add);
    }

    public static void main(String[] args) throws IOException {
        new GoogleWebServicesStub().start();
        System.out.println("Google web services stand-in on http://127.0.0.1:" + PORT);
    }

    public synchronized void start() throws IOException {
        server = StubHttp.serve(port, "google-ws-stub", this::handle);
    }

    public synchronized void stop() {
        if (server != null) {
            StubHttp.stop(server);
            server = null;
        }
    }

    /**
     * The handler never reads a key parameter, so requests without an API key still get answers,
     * whereas Google's web services reject them with REQUEST_DENIED.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = StubHttp.query(ex);
            if (path.startsWith("/maps/icons/") && path.endsWith(".png"))
                StubHttp.send(ex, 200, "image/png", StubHttp.png(path.substring(12, path.length() - 4)));
            else if (path.equals("/maps/api/geocode/json"))
                StubHttp.sendJson(ex, q.containsKey("latlng") ? reverseGeocode(q.get("latlng")) : geocode(q.getOrDefault("address", ""), q.get("bounds")));
            else if (path.equals("/maps/api/distancematrix/json"))
                StubHttp.sendJson(ex, distanceMatrix(q.getOrDefault("origins", ""), q.getOrDefault("destinations", "")));
            else if (path.equals("/maps/api/place/textsearch/json"))
                StubHttp.sendJson(ex, textSearch(q.getOrDefault("query", ""), q.get("location"), q.get("radius")));
            else
                StubHttp.send(ex, 404, null, new byte[0]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            StubHttp.send(ex, 500, null, new byte[0]);
        } finally {
            ex.close();
        }
    }

    /** "lat,lng" into two numbers, or null. */
    private static double[] point(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double distance(JsonNode place, double[] pt) {
        return StubHttp.distanceM(pt[0], pt[1], place.path("lat").asDouble(), place.path("lng").asDouble());
    }

    private static boolean hasType(JsonNode place, String... types) {
        for (JsonNode t : place.path("types"))
            for (String type : types)
                if (type.equals(t.asText()))
                    return true;
        return false;
    }

    private static ObjectNode reply(List<JsonNode> results, boolean withNameAndIcon) {
        ObjectNode o = StubHttp.M.createObjectNode();
        ArrayNode a = o.putArray("results");
        for (JsonNode p : results) {
            ObjectNode r = a.addObject();
            if (withNameAndIcon)
                r.put("name", p.path("name").asText());
            r.put("formatted_address", p.path("formatted_address").asText());
            r.putObject("geometry").putObject("location").put("lat", p.path("lat").asDouble()).put("lng", p.path("lng").asDouble());
            r.set("types", p.path("types").deepCopy());
            if (withNameAndIcon)
                r.put("icon", "https://maps.googleapis.com/maps/icons/" + p.path("icon").asText("place") + ".png");
        }
        o.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return o;
    }

    /** Every query word must start a word of the name or address; house numbers are dropped only if nothing matches with them. */
    private List<JsonNode> search(String text) {
        List<JsonNode> found = new ArrayList<>();
        for (int pass = 0; pass < 2 && found.isEmpty(); pass++)
            for (JsonNode p : places)
                if (StubHttp.matches(text, pass == 1, p.path("name").asText(), p.path("formatted_address").asText()))
                    found.add(p);
        return found;
    }

    private ObjectNode geocode(String address, String bounds) {
        // A missing or empty address gives ZERO_RESULTS here, because matches needs at least one
        // usable query word; Google answers a request with no address or location with
        // INVALID_REQUEST.
        List<JsonNode> found = search(address);
        String[] b = bounds == null ? new String[0] : bounds.split("\\|");
        double[] sw = b.length == 2 ? point(b[0]) : null, ne = b.length == 2 ? point(b[1]) : null;
        if (sw != null && ne != null) {
            // Bounds only bias the order, as with Google: places inside come first.
            found.sort(Comparator.comparingInt(p -> p.path("lat").asDouble() >= Math.min(sw[0], ne[0]) && p.path("lat").asDouble() <= Math.max(sw[0], ne[0])
                    && p.path("lng").asDouble() >= Math.min(sw[1], ne[1]) && p.path("lng").asDouble() <= Math.max(sw[1], ne[1]) ? 0 : 1));
        }
        return reply(found, false);
    }

    private ObjectNode reverseGeocode(String latlng) {
        double[] pt = point(latlng);
        if (pt == null) {
            ObjectNode o = StubHttp.M.createObjectNode();
            o.putArray("results");
            return o.put("status", "INVALID_REQUEST");
        }
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode p : places)
            if (distance(p, pt) <= MAX_REVERSE_M)
                found.add(p);
        // Street addresses first, nearest first, as Google lists the most precise result first.
        found.sort(Comparator.comparingInt((JsonNode p) -> hasType(p, "street_address", "premise") ? 0 : hasType(p, "route") ? 1 : 2)
                .thenComparingDouble(p -> distance(p, pt)));
        return reply(found.subList(0, Math.min(5, found.size())), false);
    }

    private ObjectNode textSearch(String query, String location, String radius) {
        List<JsonNode> found = search(query);
        double[] pt = point(location);
        if (pt != null) {
            double r = radius == null || !radius.matches("[0-9]+") ? 0 : Double.parseDouble(radius);
            // Location and radius bias the results: places within the radius first, nearest first.
            found.sort(Comparator.comparingInt((JsonNode p) -> r > 0 && distance(p, pt) <= r ? 0 : 1).thenComparingDouble(p -> distance(p, pt)));
        }
        // Every match goes into one reply with no next_page_token, unlike Google's text search,
        // which pages its results twenty at a time.
        return reply(found, true);
    }

    /** Road distance taken as 1.3 times the great-circle distance, driven at 30 km/h. */
    private ObjectNode distanceMatrix(String origins, String destinations) {
        // Origins and destinations must be "lat,lng" pairs here: an address, which Google's
        // Distance Matrix accepts, gives INVALID_REQUEST for the whole reply as an origin or
        // NOT_FOUND as a destination, and distances are not routed over roads.
        ObjectNode o = StubHttp.M.createObjectNode();
        ArrayNode oa = o.putArray("origin_addresses"), da = o.putArray("destination_addresses");
        ArrayNode rows = o.putArray("rows");
        String[] os = origins.split("\\|"), ds = destinations.split("\\|");
        for (String d : ds)
            da.add(d);
        for (String os1 : os) {
            oa.add(os1);
            double[] from = point(os1);
            if (from == null) {
                ObjectNode bad = StubHttp.M.createObjectNode();
                bad.putArray("rows");
                return bad.put("status", "INVALID_REQUEST");
            }
            ArrayNode elements = rows.addObject().putArray("elements");
            for (String d : ds) {
                double[] to = point(d);
                ObjectNode e = elements.addObject();
                if (to == null) {
                    e.put("status", "NOT_FOUND");
                    continue;
                }
                long metres = Math.round(StubHttp.distanceM(from[0], from[1], to[0], to[1]) * 1.3);
                long seconds = Math.round(metres / (30 / 3.6));
                e.putObject("distance").put("value", metres).put("text", String.format(java.util.Locale.ROOT, "%.1f km", metres / 1000.0));
                e.putObject("duration").put("value", seconds).put("text", Math.max(1, Math.round(seconds / 60.0)) + " mins");
                e.put("status", "OK");
            }
        }
        o.put("status", "OK");
        return o;
    }
}
