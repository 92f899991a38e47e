/*
 * Stand-in for the outside web services the app reaches through the format lists its backend
 * sends (see BackendServer): the Seoul bus arrival service (XML rtId / arrmsg1 per line at a stop),
 * the bus position services (JSON errorCode / resultList, and the XML lastStnId list of the
 * service BusRouteActivity calls directly), the walking, car and bike route services (JSON with
 * distance, time, taxi fare and a path in offset UTM-K integers), the outside rating and hashtag
 * pages shown in WebViews, and the images the POI page loads.
 *
 * Paths: /ext/arrival?arsId=, /ext/buspos?busRouteId=, /api/rest/buspos/getBusPosByRtid?busRouteId=,
 * /ext/walk, /ext/car, /ext/bike (?start=lon,lat,start&destination=lon,lat,end),
 * /rating/<source>/<poi>.html, /hashtag/<tag>.html, /hashtag/<tag>/<n>.html, /img/....png
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class OutsideApis {

    static final class Reply {
        final String contentType;
        final byte[] body;

        Reply(String contentType, String text) {
            this(contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        Reply(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    static final int WALK_OK = 0;
    static final int WALK_NO_ROUTE = 5;
    /** The app asks for a bike route instead. */
    static final int WALK_TOO_FAR = 6;
    static final String BUSPOS_OK = "0000";
    static final String BUSPOS_NO_ROUTE = "1002";

    /** Returns null for a path it does not serve. */
    Reply handle(String path, Map<String, String> p, String base) throws IOException {
        switch (path) {
            case "/ext/arrival":
                return xml(arrivals(p.getOrDefault("arsId", "")));
            case "/ext/buspos":
                return new Reply("application/json; charset=UTF-8", busPositions(p.getOrDefault("busRouteId", "")));
            case "/api/rest/buspos/getBusPosByRtid":
                return xml(busPositionsXml(p.getOrDefault("busRouteId", "")));
            case "/ext/walk":
                return json(walkRoute(point(p.get("start")), point(p.get("destination"))));
            case "/ext/car":
                return json(carRoute(point(p.get("start")), point(p.get("destination")), CAR_KMH, false));
            case "/ext/bike":
                return json(carRoute(point(p.get("start")), point(p.get("destination")), BIKE_KMH, true));
        }
        String[] parts = path.substring(1).split("/");
        if (parts[0].equals("img") && path.endsWith(".png")) {
            return new Reply("image/png", png(path));
        }
        if (parts[0].equals("rating") && parts.length == 3) {
            return ratingPage(parts[1], parts[2].replace(".html", ""));
        }
        if (parts[0].equals("hashtag") && parts.length == 2) {
            return hashtagPage(parts[1].replace(".html", ""), base);
        }
        if (parts[0].equals("hashtag") && parts.length == 3) {
            return postPage(parts[1], parts[2].replace(".html", ""), base);
        }
        return null;
    }

    private static Reply xml(String s) {
        return new Reply("text/xml; charset=UTF-8", s);
    }

    private static Reply json(String s) {
        return new Reply("application/json; charset=UTF-8", s);
    }

    // ---------------------------------------------------------------------------------------
    // Buses. Stops by ARS number with their station id (busst int@16 and int@0 in the app's data);
    // lines by route id (busln int@0) with their stops in route order, minutes between stops,
    // first and last departure from the first stop (HHMM) and the interval in minutes.

    static final int[][] STOPS = {
            {2901, 102900001},
            {2902, 102900002},
            {2903, 102900003},
            {2904, 102900004},
    };

    static final class Line {
        final int id;
        final String name;
        final int[] stops;
        final int[] minutes;
        final int first, last, interval;

        Line(int id, String name, int[] stops, int[] minutes, int first, int last, int interval) {
            this.id = id;
            this.name = name;
            this.stops = stops;
            this.minutes = minutes;
            this.first = first;
            this.last = last;
            this.interval = interval;
        }

        /** Seconds from the first stop to stop position i. */
        int offset(int i) {
            int m = 0;
            for (int k = 0; k < i; k++) {
                m += minutes[k];
            }
            return m * 60;
        }

        /** Index of the last stop passed after the given seconds on the road. */
        int passed(int elapsed) {
            int i = 0;
            while (i + 1 < stops.length && offset(i + 1) <= elapsed) {
                i++;
            }
            return i;
        }

        /** Departure times from the first stop, in seconds of the day. */
        List<Integer> departures() {
            List<Integer> d = new ArrayList<>();
            for (int t = hhmm(first); t <= hhmm(last); t += interval * 60) {
                d.add(t);
            }
            return d;
        }
    }

    static final Line[] LINES = {
            new Line(100900001, "01A", new int[]{2901, 2902, 2903, 2902, 2901}, new int[]{3, 4, 4, 3}, 700, 2300, 15),
            new Line(100900002, "02", new int[]{2904, 2902, 2903, 2902, 2904}, new int[]{5, 4, 4, 5}, 730, 2230, 20),
    };

    private static int hhmm(int v) {
        return (v / 100) * 3600 + (v % 100) * 60;
    }

    /** Seconds since midnight, Seoul time, or the time of day (HH:mm) set in backend.clock. */
    private static int now() {
        String clock = System.getProperty("backend.clock");
        return (clock != null ? LocalTime.parse(clock) : LocalTime.now(ZoneId.of("Asia/Seoul"))).toSecondOfDay();
    }

    private static int stationId(int ars) {
        for (int[] s : STOPS) {
            if (s[0] == ars) {
                return s[1];
            }
        }
        return 0;
    }

    private static Line line(String id) {
        for (Line l : LINES) {
            if (String.valueOf(l.id).equals(id.trim())) {
                return l;
            }
        }
        return null;
    }

    /**
     * One item per line serving the stop: the next bus's message, in the texts and patterns of the
     * bus format: "M분S초후[N번째 전]", "M분후[N번째 전]", soon, first bus waiting, service ended.
     */
    private String arrivals(String arsId) {
        int ars;
        try {
            ars = Integer.parseInt(arsId.trim());
        } catch (NumberFormatException e) {
            ars = -1;
        }
        int now = now();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ServiceResult><msgHeader><headerCd>0</headerCd></msgHeader><msgBody>");
        for (Line l : LINES) {
            boolean serves = false;
            for (int s : l.stops) {
                serves |= s == ars;
            }
            if (!serves) {
                continue;
            }
            // The soonest bus still to reach this stop, at any of its positions on the route.
            int best = -1, bestDep = 0, bestPos = 0, bestNo = 0;
            List<Integer> deps = l.departures();
            for (int k = 0; k < deps.size(); k++) {
                for (int i = 0; i < l.stops.length; i++) {
                    int at = deps.get(k) + l.offset(i);
                    if (l.stops[i] == ars && at >= now && (best < 0 || at < best)) {
                        best = at;
                        bestDep = deps.get(k);
                        bestPos = i;
                        bestNo = k;
                    }
                }
            }
            String msg;
            if (best < 0) {
                msg = BackendServer.BUS_SERVICE_ENDED;
            } else if (best - now < 60) {
                msg = BackendServer.BUS_ARRIVING_SOON;
            } else if (bestDep > now && bestNo == 0) {
                msg = BackendServer.BUS_FIRST_WAITING;
            } else {
                int wait = best - now;
                int at = bestDep > now ? 0 : l.passed(now - bestDep);
                int stopsBefore = bestPos - at;
                msg = wait % 60 > 0
                        ? (wait / 60) + "분" + (wait % 60) + "초후[" + stopsBefore + "번째 전]"
                        : (wait / 60) + "분후[" + stopsBefore + "번째 전]";
            }
            sb.append("<itemList><rtId>").append(l.id).append("</rtId><rtNm>").append(l.name)
                    .append("</rtNm><arrmsg1>").append(msg).append("</arrmsg1></itemList>");
        }
        return sb.append("</msgBody></ServiceResult>").toString();
    }

    /** Route positions where a bus on the road has last stopped, per running bus. */
    private static List<Integer> runningAt(Line l) {
        int now = now();
        int trip = l.offset(l.stops.length - 1);
        List<Integer> at = new ArrayList<>();
        for (int dep : l.departures()) {
            if (dep <= now && now < dep + trip) {
                at.add(l.passed(now - dep));
            }
        }
        return at;
    }

    /** The line's stops in route order, existYn Y where a bus last stopped. */
    private String busPositions(String routeId) {
        Line l = line(routeId);
        if (l == null) {
            return "{\"error\":{\"errorCode\":\"" + BUSPOS_NO_ROUTE + "\",\"errorMessage\":\"no route\"},\"resultList\":[]}";
        }
        List<Integer> at = runningAt(l);
        StringBuilder sb = new StringBuilder("{\"error\":{\"errorCode\":\"" + BUSPOS_OK + "\",\"errorMessage\":\"ok\"},\"resultList\":[");
        for (int i = 0; i < l.stops.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append("{\"seq\":\"").append(i + 1).append("\",\"station\":\"").append(stationId(l.stops[i]))
                    .append("\",\"existYn\":\"").append(at.contains(i) ? "Y" : "N").append("\"}");
        }
        return sb.append("]}").toString();
    }

    /** One item per running bus with the station id it last stopped at. */
    private String busPositionsXml(String routeId) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ServiceResult><msgHeader><headerCd>0</headerCd></msgHeader><msgBody>");
        Line l = line(routeId);
        if (l != null) {
            for (int i : runningAt(l)) {
                sb.append("<itemList><busRouteId>").append(l.id).append("</busRouteId><lastStnId>")
                        .append(stationId(l.stops[i])).append("</lastStnId><sectOrd>").append(i + 1).append("</sectOrd></itemList>");
            }
        }
        return sb.append("</msgBody></ServiceResult>").toString();
    }

    // ---------------------------------------------------------------------------------------
    // Routes. The app sends each point as "lon,lat,start|end" in degrees and reads coordinates
    // back as integers X = 340000000 + 10 * easting, Y = 130000000 + 10 * northing in UTM-K,
    // which it converts with GeoTrans.convert(4, 0, ...). The path runs along the start's
    // latitude and then the end's longitude (car: the other way round), a point about every 100 m.

    static final double WALK_KMH = 4.0;
    static final double BIKE_KMH = 15.0;
    static final double CAR_KMH = 25.0;
    static final double WALK_MAX_M = 10000;

    /** [lon, lat] from "lon,lat,label". */
    private static double[] point(String s) {
        String[] f = s.split(",");
        return new double[]{Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())};
    }

    private static boolean inKorea(double[] p) {
        return p[1] >= 33 && p[1] <= 39 && p[0] >= 124 && p[0] <= 132;
    }

    /** Great-circle distance in metres between [lon, lat] points. */
    static double meters(double[] a, double[] b) {
        double r = 6371008.8;
        double dLat = Math.toRadians(b[1] - a[1]);
        double dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Legs of the path: start -> corner -> end. */
    private static double[][][] legs(double[] s, double[] e, boolean latitudeFirst) {
        double[] corner = latitudeFirst ? new double[]{e[0], s[1]} : new double[]{s[0], e[1]};
        return new double[][][]{{s, corner}, {corner, e}};
    }

    /** "X,Y X,Y ..." of one leg, both ends included. */
    private static String legPath(double[][] leg) {
        int n = Math.max(1, (int) Math.ceil(meters(leg[0], leg[1]) / 100));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(encode(new double[]{leg[0][0] + (leg[1][0] - leg[0][0]) * t, leg[0][1] + (leg[1][1] - leg[0][1]) * t}));
        }
        return sb.toString();
    }

    private static long[] encoded(double[] lonLat) {
        double[] en = UtmK.forward(lonLat[1], lonLat[0]);
        return new long[]{340000000L + Math.round(en[0] * 10), 130000000L + Math.round(en[1] * 10)};
    }

    private static String encode(double[] lonLat) {
        long[] xy = encoded(lonLat);
        return xy[0] + "," + xy[1];
    }

    /** Seoul taxi fare: 4,800 won for the first 1.6 km, then 100 won per 131 m. */
    private static long taxiFare(double m) {
        return 4800 + (long) Math.ceil(Math.max(0, m - 1600) / 131) * 100;
    }

    /** result.summary (returnCode, totalDistance m, totalTime min, start/end x,y) and result.route[0].point[].path. */
    private String walkRoute(double[] s, double[] e) {
        double[][][] legs = legs(s, e, true);
        // Too far when the walk along the path, not the straight line, is longer than the limit.
        int code = !inKorea(s) || !inKorea(e) ? WALK_NO_ROUTE
                : meters(legs[0][0], legs[0][1]) + meters(legs[1][0], legs[1][1]) > WALK_MAX_M ? WALK_TOO_FAR : WALK_OK;
        if (code != WALK_OK) {
            return "{\"result\":{\"summary\":{\"returnCode\":" + code + "}}}";
        }
        double total = 0;
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < legs.length; i++) {
            double m = meters(legs[i][0], legs[i][1]);
            total += m;
            points.append(i > 0 ? "," : "").append("{\"path\":\"").append(legPath(legs[i]))
                    .append("\",\"distance\":").append(Math.round(m)).append('}');
        }
        long minutes = Math.max(1, Math.round(total / (WALK_KMH * 1000 / 60)));
        long[] a = encoded(s);
        long[] b = encoded(e);
        return "{\"result\":{\"summary\":{\"returnCode\":" + code + ",\"totalDistance\":" + Math.round(total)
                + ",\"totalTime\":" + minutes
                + ",\"startPoint\":{\"x\":" + a[0] + ",\"y\":" + a[1] + "},\"endPoint\":{\"x\":" + b[0] + ",\"y\":" + b[1] + "}},"
                + "\"route\":[{\"point\":[" + points + "]}]}}";
    }

    /** routes[0].summary (distance m, duration s, taxi_fare won, start/end location "X,Y") and routes[0].legs[0].steps[].path. */
    private String carRoute(double[] s, double[] e, double kmh, boolean latitudeFirst) {
        double[][][] legs = legs(s, e, latitudeFirst);
        double mps = kmh * 1000 / 3600;
        double total = 0;
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < legs.length; i++) {
            double m = meters(legs[i][0], legs[i][1]);
            total += m;
            steps.append(i > 0 ? "," : "").append("{\"path\":\"").append(legPath(legs[i]))
                    .append("\",\"distance\":").append(Math.round(m)).append(",\"duration\":").append(Math.round(m / mps)).append('}');
        }
        return "{\"routes\":[{\"summary\":{\"distance\":" + Math.round(total) + ",\"duration\":" + Math.round(total / mps)
                + ",\"taxi_fare\":" + taxiFare(total)
                + ",\"start\":{\"location\":\"" + encode(s) + "\"},\"end\":{\"location\":\"" + encode(e) + "\"}},"
                + "\"legs\":[{\"steps\":[" + steps + "]}]}]}";
    }

    /** UTM-K (EPSG:5179) forward: GRS80, transverse Mercator, lat0 38N, lon0 127.5E, k0 0.9996, FE 1,000,000, FN 2,000,000. */
    static final class UtmK {
        static final double A = 6378137.0;
        static final double F = 1 / 298.257222101;
        static final double E2 = F * (2 - F);
        static final double EP2 = E2 / (1 - E2);
        static final double K0 = 0.9996;
        static final double LAT0 = Math.toRadians(38);
        static final double LON0 = Math.toRadians(127.5);
        static final double FE = 1000000;
        static final double FN = 2000000;

        /** Meridian arc length from the equator. */
        static double arc(double phi) {
            double e4 = E2 * E2, e6 = e4 * E2;
            return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                    - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                    + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                    - (35 * e6 / 3072) * Math.sin(6 * phi));
        }

        /** [easting, northing] in metres. */
        static double[] forward(double latDeg, double lonDeg) {
            double phi = Math.toRadians(latDeg);
            double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
            double n = A / Math.sqrt(1 - E2 * sin * sin);
            double t = tan * tan;
            double c = EP2 * cos * cos;
            double a = (Math.toRadians(lonDeg) - LON0) * cos;
            double x = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                    + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120);
            double y = K0 * (arc(phi) - arc(LAT0) + n * tan * (a * a / 2
                    + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                    + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
            return new double[]{FE + x, FN + y};
        }
    }

    // ---------------------------------------------------------------------------------------
    // Pages and images.

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + BackendServer.escape(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    /** /rating/<source 1..3>/<poi id>.html: the source's rating for the POI. */
    private Reply ratingPage(String source, String poiId) {
        BackendServer.PoiInfo poi = BackendServer.poiInfo(poiId);
        int s;
        try {
            s = Integer.parseInt(source) - 1;
        } catch (NumberFormatException e) {
            return null;
        }
        if (poi == null || s < 0 || s > 2 || poi.outside[s].isEmpty()) {
            return null;
        }
        String title = BackendServer.SOURCE_NAMES[s] + ": " + poi.name;
        return new Reply("text/html; charset=UTF-8", page(title, "<h1>" + BackendServer.escape(poi.name) + "</h1><p>"
                + BackendServer.SOURCE_NAMES[s] + " rating " + poi.outside[s] + " / 5</p>"));
    }

    private static BackendServer.PoiInfo byTag(String tag) {
        for (BackendServer.PoiInfo p : BackendServer.POI_INFOS) {
            if (p.tag.equals(tag)) {
                return p;
            }
        }
        return null;
    }

    /** /hashtag/<tag>.html: every post of the tag. */
    private Reply hashtagPage(String tag, String base) {
        BackendServer.PoiInfo poi = byTag(tag);
        if (poi == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<h1>#" + tag + "</h1>");
        for (int i = 1; i <= poi.posts; i++) {
            sb.append("<a href=\"").append(base).append("hashtag/").append(tag).append('/').append(i).append(".html\"><img src=\"")
                    .append(base).append("img/tag/").append(tag).append('/').append(i).append(".png\"></a>");
        }
        return new Reply("text/html; charset=UTF-8", page("#" + tag, sb.toString()));
    }

    /** /hashtag/<tag>/<n>.html: one post. */
    private Reply postPage(String tag, String n, String base) {
        BackendServer.PoiInfo poi = byTag(tag);
        int i;
        try {
            i = Integer.parseInt(n);
        } catch (NumberFormatException e) {
            return null;
        }
        if (poi == null || i < 1 || i > poi.posts) {
            return null;
        }
        return new Reply("text/html; charset=UTF-8", page("#" + tag + " " + i,
                "<img src=\"" + base + "img/tag/" + tag + "/" + i + ".png\"><p>#" + tag + " at " + BackendServer.escape(poi.name) + "</p>"));
    }

    /** A 96x64 solid PNG whose colour comes from the path. */
    static byte[] png(String path) throws IOException {
        int w = 96, h = 64;
        int hash = path.hashCode();
        int r = 64 + ((hash >> 16) & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + (hash & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(r);
                    z.write(g);
                    z.write(b);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
