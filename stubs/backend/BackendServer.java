/*
 * Stand-in for the app's own backend (the server behind Utils.urlWithRoute) and, through
 * OutsideApis, for the outside web services its format lists point at (bus arrivals and positions,
 * walking / car / bike routes, rating and hashtag pages, images). It runs on 127.0.0.1 with the
 * JDK's HTTP server and computes every reply from the request and its own small data.
 *
 * Routes answered here, each at "/<route>":
 *   init, search, detail, route, favorite, content  multipart POST "action" = Base64 log rows
 *   bus, walking_route_android, car_route_android, bike_route_android, bus_current  format lines
 *   event (GET ?lang_id=), address, info, poi_rating, user_rating, recommend_rating
 * POST routes reply with the DataSet XML that Utils.xmlToSet reads:
 *   <set code="0"><table><row><col>text</col></row></table><table/></set>
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** Starts the server on a free port of 127.0.0.1 and returns its base URL, ending in '/'. */
    public static String start() throws IOException {
        return start(0);
    }

    /**
     * Starts the server on the given port of 127.0.0.1 (0 = any free port). Its threads are
     * daemons, so a test or start run can end without stopping it.
     */
    public static String start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final BackendServer backend = new BackendServer();
        server.createContext("/", backend::handle);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Runs the server alone: java backend.BackendServer [port] (default 8080). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String base = start(port);
        System.out.println("backend stand-in at " + base);
        Thread.currentThread().join();
    }

    // Languages as the app numbers them (user_lang_id / lang_id / poi_lang_id): 1 ko, 2 zh-CN,
    // 3 zh-TW, 4 en, 5 ja. Text arrays below are in that order.
    static int langIndex(String lang) {
        try {
            int l = Integer.parseInt(lang.trim());
            if (l >= 1 && l <= 5) {
                return l - 1;
            }
        } catch (Exception e) {
        }
        return 3;
    }

    private final OutsideApis outside = new OutsideApis();

    /**
     * Log rows received as [route, the ten fields], keyed by "uuid/seq" so rows the app sends
     * again are kept once.
     */
    private final Map<String, String[]> logRows = new LinkedHashMap<>();
    /** poi id -> (user token -> rating 1..5). */
    private final Map<String, Map<String, Integer>> userRatings = new HashMap<>();

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            Map<String, String> params = new HashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, params);
            }
            String route = path.length() > 1 ? path.substring(1) : "";

            switch (route) {
                case "init":
                case "search":
                case "detail":
                case "route":
                case "favorite":
                case "content":
                    sendSet(ex, logUpload(route, params));
                    return;
                case "bus":
                    sendText(ex, busFormat(base));
                    return;
                case "walking_route_android":
                    sendText(ex, walkingFormat(base));
                    return;
                case "car_route_android":
                    sendText(ex, carFormat(base));
                    return;
                case "bike_route_android":
                    sendText(ex, bikeFormat(base));
                    return;
                case "bus_current":
                    sendText(ex, busCurrentFormat(base));
                    return;
                case "event":
                    sendText(ex, events(params.getOrDefault("lang_id", "")));
                    return;
                case "address":
                    sendSet(ex, address(params));
                    return;
                case "info":
                    sendSet(ex, info(base, params));
                    return;
                case "poi_rating":
                    sendSet(ex, poiRating(base, params, false));
                    return;
                case "user_rating":
                    sendSet(ex, poiRating(base, params, true));
                    return;
                case "recommend_rating":
                    sendSet(ex, recommendRating(params));
                    return;
                default:
                    OutsideApis.Reply reply = outside.handle(path, params, base);
                    if (reply == null) {
                        send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(ex, 200, reply.contentType, reply.body);
                    }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Log upload: Base64 (line-wrapped) of UTF-8 rows joined by "\n", each ten tab fields
    // seq, uuid, lang, action, desc, timestamp, app version, region, market type, city.
    // The reply's first cell is the highest seq received; the app deletes rows up to it.

    private synchronized DataSet logUpload(String route, Map<String, String> params) {
        String text = new String(Base64.getMimeDecoder().decode(params.getOrDefault("action", "")), StandardCharsets.UTF_8);
        long maxSeq = 0;
        for (String line : text.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length < 10) {
                continue;
            }
            long seq;
            try {
                seq = Long.parseLong(f[0].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            String[] row = new String[f.length + 1];
            row[0] = route;
            System.arraycopy(f, 0, row, 1, f.length);
            logRows.put(f[1] + "/" + seq, row);
            maxSeq = Math.max(maxSeq, seq);
        }
        DataSet ds = new DataSet(0);
        ds.table().row(String.valueOf(maxSeq));
        return ds;
    }

    // ---------------------------------------------------------------------------------------
    // Format lists (plain text, one entry a line). Path entries use the grammar of the app's
    // built-in defaults: "|" between steps, TAB between fields; O = object, A = array element
    // (or whole array when last), V I / V S = int / string value.

    static final String BUS_FIRST_WAITING = "첫 번째 버스 출발대기";
    static final String BUS_SERVICE_ENDED = "운행종료";
    static final String BUS_ARRIVING_SOON = "곧 도착";

    private String busFormat(String base) {
        return String.join("\n",
                base + "ext/arrival?arsId=%@",
                "itemList",
                "rtId",
                "arrmsg1",
                BUS_FIRST_WAITING,
                BUS_SERVICE_ENDED,
                "(\\d+)분(\\d+)초후\\[(\\d+)번째 전\\]",
                "(\\d+)분후\\[(\\d+)번째 전\\]",
                BUS_ARRIVING_SOON);
    }

    private String walkingFormat(String base) {
        return String.join("\n",
                base + "ext/walk?start=%1$s&destination=%2$s",
                "O\tresult|O\tsummary|V\tI\treturnCode",
                OutsideApis.WALK_OK + "|" + OutsideApis.WALK_NO_ROUTE,
                "O\tresult|O\tsummary|V\tI\ttotalDistance",
                "O\tresult|O\tsummary|V\tI\ttotalTime",
                "O\tresult|O\tsummary|O\tstartPoint|V\tI\tx",
                "O\tresult|O\tsummary|O\tstartPoint|V\tI\ty",
                "O\tresult|O\tsummary|O\tendPoint|V\tI\tx",
                "O\tresult|O\tsummary|O\tendPoint|V\tI\ty",
                "O\tresult|A\t0\troute|A\tpoint",
                "path");
    }

    private String carFormat(String base) {
        return String.join("\n",
                base + "ext/car?start=%1$s&destination=%2$s",
                "A\t0\troutes|O\tsummary|V\tI\tdistance",
                "A\t0\troutes|O\tsummary|V\tI\tduration",
                "A\t0\troutes|O\tsummary|V\tI\ttaxi_fare",
                "A\t0\troutes|O\tsummary|O\tstart|V\tS\tlocation",
                "A\t0\troutes|O\tsummary|O\tend|V\tS\tlocation",
                "A\t0\troutes|A\t0\tlegs|A\tsteps",
                "path",
                "A\tsteps");
    }

    private String bikeFormat(String base) {
        return String.join("\n",
                base + "ext/bike?start=%1$s&destination=%2$s",
                "A\t0\troutes|O\tsummary|V\tI\tdistance",
                "A\t0\troutes|O\tsummary|V\tI\tduration",
                "A\t0\troutes|O\tsummary|V\tI\ttaxi_fare",
                "A\t0\troutes|O\tsummary|O\tstart|V\tS\tlocation",
                "A\t0\troutes|O\tsummary|O\tend|V\tS\tlocation",
                "A\t0\troutes|A\t0\tlegs|A\tsteps",
                "path");
    }

    private String busCurrentFormat(String base) {
        return String.join("\n",
                base + "ext/buspos?busRouteId=%ld",
                "O\terror|V\tS\terrorCode",
                OutsideApis.BUSPOS_OK + "|" + OutsideApis.BUSPOS_NO_ROUTE,
                "A\tresultList",
                "existYn|Y",
                "station");
    }

    // ---------------------------------------------------------------------------------------
    // Events: lines "lat TAB lon TAB drawable name TAB title TAB description" ("/n" = new line).

    static final String[][] EVENTS = {
            {"37.5796", "126.9770", "event_marker_night",
                    "경복궁 야간 관람", "景福宫夜间开放", "景福宮夜間開放", "Gyeongbokgung Night Opening", "景福宮夜間特別観覧",
                    "22:00까지 개방/n광화문에서 입장권 판매", "开放至22:00/n光化门售票", "開放至22:00/n光化門售票",
                    "Open until 22:00/nTickets at Gwanghwamun gate", "22:00まで開放/n光化門でチケット販売"},
            {"37.5700", "126.9996", "event_marker_festival",
                    "광장시장 먹거리 축제", "广藏市场美食节", "廣藏市場美食節", "Gwangjang Market Food Festival", "広蔵市場グルメ祭り",
                    "빈대떡과 마약김밥/n매일 18:00-23:00", "绿豆煎饼和迷你紫菜包饭/n每天18:00-23:00", "綠豆煎餅和迷你紫菜包飯/n每天18:00-23:00",
                    "Mung bean pancakes and mini gimbap/nDaily 18:00-23:00", "ピンデトックとミニキンパ/n毎日18:00-23:00"},
            {"37.5512", "126.9882", "event_marker_festival",
                    "남산 빛 축제", "南山灯光节", "南山燈光節", "Namsan Light Festival", "南山光の祭り",
                    "N서울타워 주변 조명 전시/n매일 일몰 후", "N首尔塔周边灯光展/n每天日落后", "N首爾塔周邊燈光展/n每天日落後",
                    "Light displays around N Seoul Tower/nEvery day after sunset", "Nソウルタワー周辺のライトアップ/n毎日日没後"},
    };

    private String events(String lang) {
        int li = langIndex(lang);
        List<String> lines = new ArrayList<>();
        for (String[] e : EVENTS) {
            lines.add(e[0] + "\t" + e[1] + "\t" + e[2] + "\t" + e[3 + li] + "\t" + e[8 + li]);
        }
        return String.join("\n", lines);
    }

    // ---------------------------------------------------------------------------------------
    // Road addresses. Names are in app language order (ko, zh-CN, zh-TW, en, ja).

    static final String[] SEOUL = {"서울특별시", "首尔特别市", "首爾特別市", "Seoul", "ソウル特別市"};
    static final String[] JUNG_GU = {"중구", "中区", "中區", "Jung-gu", "中区"};
    static final String[] JONGNO_GU = {"종로구", "钟路区", "鍾路區", "Jongno-gu", "鍾路区"};
    static final String[] YONGSAN_GU = {"용산구", "龙山区", "龍山區", "Yongsan-gu", "龍山区"};
    static final String[] SEJONG_DAERO = {"세종대로", "世宗大路", "世宗大路", "Sejong-daero", "世宗大路"};
    static final String[] HANGANG_DAERO = {"한강대로", "汉江大路", "漢江大路", "Hangang-daero", "漢江大路"};
    static final String[] SAJIK_RO = {"사직로", "社稷路", "社稷路", "Sajik-ro", "社稷路"};
    static final String[] NAMSANGONGWON_GIL = {"남산공원길", "南山公园街", "南山公園街", "Namsangongwon-gil", "南山公園キル"};
    static final String[] CHANGGYEONGGUNG_RO = {"창경궁로", "昌庆宫路", "昌慶宮路", "Changgyeonggung-ro", "昌慶宮路"};

    static final class Address {
        final String[] sgg, road, dong;
        final int main, sub, lotMain, lotSub;
        final double lat, lon;

        Address(String[] sgg, String[] road, int main, int sub, String[] dong, int lotMain, int lotSub, double lat, double lon) {
            this.sgg = sgg;
            this.road = road;
            this.main = main;
            this.sub = sub;
            this.dong = dong;
            this.lotMain = lotMain;
            this.lotSub = lotSub;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final Address[] ADDRESSES = {
            new Address(JUNG_GU, SEJONG_DAERO, 110, 0,
                    new String[]{"태평로1가", "太平路1街", "太平路1街", "Taepyeongno 1-ga", "太平路1街"}, 31, 0, 37.5663, 126.9779),
            new Address(JUNG_GU, SEJONG_DAERO, 99, 0,
                    new String[]{"정동", "贞洞", "貞洞", "Jeong-dong", "貞洞"}, 5, 1, 37.5658, 126.9751),
            new Address(JONGNO_GU, SEJONG_DAERO, 175, 0,
                    new String[]{"세종로", "世宗路", "世宗路", "Sejongno", "世宗路"}, 1, 68, 37.5723, 126.9769),
            new Address(JUNG_GU, HANGANG_DAERO, 405, 0,
                    new String[]{"봉래동2가", "蓬莱洞2街", "蓬萊洞2街", "Bongnae-dong 2-ga", "蓬莱洞2街"}, 122, 0, 37.5559, 126.9723),
            new Address(JONGNO_GU, SAJIK_RO, 161, 0,
                    new String[]{"세종로", "世宗路", "世宗路", "Sejongno", "世宗路"}, 1, 1, 37.5796, 126.9770),
            new Address(YONGSAN_GU, NAMSANGONGWON_GIL, 105, 0,
                    new String[]{"용산동2가", "龙山洞2街", "龍山洞2街", "Yongsan-dong 2-ga", "龍山洞2街"}, 1, 3, 37.5512, 126.9882),
            new Address(JONGNO_GU, CHANGGYEONGGUNG_RO, 88, 0,
                    new String[]{"예지동", "礼智洞", "禮智洞", "Yeji-dong", "礼智洞"}, 6, 1, 37.5700, 126.9996),
    };

    private static String norm(String s) {
        return s.toLowerCase().replaceAll("[\\s\\-.]", "");
    }

    private static boolean nameMatches(String[] names, String asked) {
        String a = norm(asked);
        for (String n : names) {
            if (norm(n).equals(a)) {
                return true;
            }
        }
        return false;
    }

    private static boolean numberMatches(int value, String asked) {
        if (asked.trim().isEmpty()) {
            return true;
        }
        try {
            return Integer.parseInt(asked.trim()) == value;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Rows of 17 columns: 0 echoed seq, 1 lon, 2 lat, 3 search half-size (degrees) when column 9
     * is empty, 4 half-size with a main number, 5 road format, 6-8 road parts, 9 main no.,
     * 10 sub no., 11 lot format, 12-14 lot parts, 15-16 lot numbers. Text and format follow the
     * user's language: 1/5 spaced, 4 reversed with commas, 2/3 joined.
     */
    private DataSet address(Map<String, String> p) {
        String sgg = p.getOrDefault("sgg_nm", "");
        String road = p.getOrDefault("rd_nm", "");
        String main = p.getOrDefault("bd_ma", "");
        String sub = p.getOrDefault("bd_sb", "");
        String seq = p.getOrDefault("seq", "");
        int li = langIndex(p.getOrDefault("user_lang_id", ""));
        String format = String.valueOf(li + 1);

        DataSet ds = new DataSet(0);
        DataSet.Table t = ds.table();
        for (Address a : ADDRESSES) {
            if (!nameMatches(a.road, road)) {
                continue;
            }
            if (!sgg.trim().isEmpty() && !nameMatches(a.sgg, sgg) && !nameMatches(SEOUL, sgg)) {
                continue;
            }
            if (!numberMatches(a.main, main) || !numberMatches(a.sub, sub)) {
                continue;
            }
            // The road's half extent around this building: the farthest other building on it.
            double extent = 0;
            for (Address o : ADDRESSES) {
                if (o.road == a.road) {
                    extent = Math.max(extent, Math.max(Math.abs(o.lat - a.lat), Math.abs(o.lon - a.lon)));
                }
            }
            t.row(seq, String.valueOf(a.lon), String.valueOf(a.lat),
                    String.format("%.4f", extent + 0.002), "0.0015", format,
                    SEOUL[li], a.sgg[li], a.road[li], String.valueOf(a.main), a.sub > 0 ? String.valueOf(a.sub) : "",
                    format, SEOUL[li], a.sgg[li], a.dong[li],
                    String.valueOf(a.lotMain), a.lotSub > 0 ? String.valueOf(a.lotSub) : "");
        }
        return ds;
    }

    // ---------------------------------------------------------------------------------------
    // POI details: overview, extra rows, images and hashtag posts, keyed by POI id (pois col 0).

    static final class PoiInfo {
        final String id, name, tag;
        final String[] overview;
        final String[] hours, fee;
        final int images, posts;
        /** Seed ratings of other users. */
        final int[] seedRatings;
        /** Outside ratings: TripAdvisor, Google, Dianping ("" = no row). */
        final String[] outside;

        PoiInfo(String id, String name, String tag, String[] overview, String[] hours, String[] fee, int images, int posts,
                int[] seedRatings, String[] outside) {
            this.id = id;
            this.name = name;
            this.tag = tag;
            this.overview = overview;
            this.hours = hours;
            this.fee = fee;
            this.images = images;
            this.posts = posts;
            this.seedRatings = seedRatings;
            this.outside = outside;
        }
    }

    static final String[] HOURS_TITLE = {"이용 시간", "开放时间", "開放時間", "Opening hours", "営業時間"};
    static final String[] FEE_TITLE = {"요금", "费用", "費用", "Admission", "料金"};

    static final PoiInfo[] POI_INFOS = {
            new PoiInfo("3001", "Gyeongbokgung Palace", "gyeongbokgung",
                    new String[]{"<b>경복궁</b>은 1395년에 세워진 조선의 정궁입니다.", "<b>景福宫</b>是1395年建成的朝鲜王朝正宫。",
                            "<b>景福宮</b>是1395年建成的朝鮮王朝正宮。", "<b>Gyeongbokgung</b> was the main royal palace of the Joseon dynasty, built in 1395.",
                            "<b>景福宮</b>は1395年に建てられた朝鮮王朝の正宮です。"},
                    new String[]{"09:00-18:00 (화요일 휴무)", "09:00-18:00（周二休息）", "09:00-18:00（週二休息）", "09:00-18:00 (closed Tuesdays)", "09:00-18:00（火曜休み）"},
                    new String[]{"3,000원", "3,000韩元", "3,000韓元", "3,000 KRW", "3,000ウォン"},
                    3, 12, new int[]{5, 5, 4, 5, 4}, new String[]{"4.5", "4.6", "4"}),
            new PoiInfo("3002", "N Seoul Tower", "nseoultower",
                    new String[]{"남산 정상에 있는 <b>N서울타워</b>에서 서울 시내가 한눈에 보입니다.", "从南山顶上的<b>N首尔塔</b>可以俯瞰首尔全景。",
                            "從南山頂上的<b>N首爾塔</b>可以俯瞰首爾全景。", "<b>N Seoul Tower</b> on top of Namsan gives a view over the whole city.",
                            "南山の頂上にある<b>Nソウルタワー</b>からソウル市内を一望できます。"},
                    new String[]{"10:00-23:00", "10:00-23:00", "10:00-23:00", "10:00-23:00", "10:00-23:00"},
                    new String[]{"16,000원", "16,000韩元", "16,000韓元", "16,000 KRW", "16,000ウォン"},
                    2, 5, new int[]{4, 5, 4}, new String[]{"4.0", "4.4", ""}),
            new PoiInfo("3006", "Myeongdong Shopping Street", "myeongdong",
                    new String[]{"<b>명동</b>은 화장품 가게와 길거리 음식으로 유명한 쇼핑 거리입니다.", "<b>明洞</b>是以化妆品店和街头小吃闻名的购物街。",
                            "<b>明洞</b>是以化妝品店和街頭小吃聞名的購物街。", "<b>Myeongdong</b> is a shopping street known for cosmetics shops and street food.",
                            "<b>明洞</b>はコスメショップと屋台で有名なショッピング街です。"},
                    new String[]{"10:00-22:00", "10:00-22:00", "10:00-22:00", "10:00-22:00", "10:00-22:00"},
                    null, 2, 10, new int[]{4, 4, 3, 5}, new String[]{"4.0", "4.2", "4.1"}),
            new PoiInfo("3008", "Gwangjang Market", "gwangjangmarket",
                    new String[]{"<b>광장시장</b>은 1905년에 문을 연 서울의 전통 시장입니다.", "<b>广藏市场</b>是1905年开业的首尔传统市场。",
                            "<b>廣藏市場</b>是1905年開業的首爾傳統市場。", "<b>Gwangjang Market</b> is a traditional Seoul market opened in 1905.",
                            "<b>広蔵市場</b>は1905年に開かれたソウルの伝統市場です。"},
                    new String[]{"09:00-23:00", "09:00-23:00", "09:00-23:00", "09:00-23:00", "09:00-23:00"},
                    null, 2, 4, new int[]{5, 4, 5}, new String[]{"4.5", "", "4.3"}),
            new PoiInfo("3005", "Deoksugung Palace", "deoksugung",
                    new String[]{"<b>덕수궁</b>은 시청 앞에 있는 궁궐로 수문장 교대식이 열립니다.", "<b>德寿宫</b>位于市厅前，举行守门将换岗仪式。",
                            "<b>德壽宮</b>位於市廳前，舉行守門將換崗儀式。", "<b>Deoksugung</b> stands opposite City Hall and hosts the changing of the guard.",
                            "<b>徳寿宮</b>は市庁前にある王宮で、守門将交代式が行われます。"},
                    new String[]{"09:00-21:00 (월요일 휴무)", "09:00-21:00（周一休息）", "09:00-21:00（週一休息）", "09:00-21:00 (closed Mondays)", "09:00-21:00（月曜休み）"},
                    new String[]{"1,000원", "1,000韩元", "1,000韓元", "1,000 KRW", "1,000ウォン"},
                    1, 0, new int[]{4}, new String[]{"", "", ""}),
            new PoiInfo("3003", "Namsan Cable Car", "namsancablecar",
                    new String[]{"<b>남산 케이블카</b>로 N서울타워까지 3분 만에 올라갑니다.", "乘坐<b>南山缆车</b>3分钟即可到达N首尔塔。",
                            "搭乘<b>南山纜車</b>3分鐘即可到達N首爾塔。", "The <b>Namsan Cable Car</b> climbs to N Seoul Tower in three minutes.",
                            "<b>南山ケーブルカー</b>でNソウルタワーまで3分で上がれます。"},
                    new String[]{"10:00-23:00", "10:00-23:00", "10:00-23:00", "10:00-23:00", "10:00-23:00"},
                    new String[]{"왕복 15,000원", "往返15,000韩元", "往返15,000韓元", "15,000 KRW return", "往復15,000ウォン"},
                    1, 3, new int[]{}, new String[]{"", "", ""}),
    };

    static final String[] SOURCE_NAMES = {"TripAdvisor", "Google", "Dianping"};

    static PoiInfo poiInfo(String id) {
        for (PoiInfo p : POI_INFOS) {
            if (p.id.equals(id.trim())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Four tables: 0 rows [overview HTML, name, hashtag page]; 1 rows [title, text];
     * 2 rows [image URL]; 3 rows [hashtag thumbnail URL, post page URL]. An unknown POI gets an
     * empty overview row and empty tables.
     */
    private DataSet info(String base, Map<String, String> p) {
        PoiInfo poi = poiInfo(p.getOrDefault("poi_id", ""));
        int li = langIndex(p.getOrDefault("poi_lang_id", ""));
        DataSet ds = new DataSet(0);
        DataSet.Table overview = ds.table();
        DataSet.Table extra = ds.table();
        DataSet.Table images = ds.table();
        DataSet.Table posts = ds.table();
        if (poi == null) {
            overview.row("", "", "");
            return ds;
        }
        overview.row(poi.overview[li], poi.name, base + "hashtag/" + poi.tag + ".html");
        if (poi.hours != null) {
            extra.row(HOURS_TITLE[li], poi.hours[li]);
        }
        if (poi.fee != null) {
            extra.row(FEE_TITLE[li], poi.fee[li]);
        }
        for (int i = 1; i <= poi.images; i++) {
            images.row(base + "img/poi/" + poi.id + "/" + i + ".png");
        }
        for (int i = 1; i <= poi.posts; i++) {
            posts.row(base + "img/tag/" + poi.tag + "/" + i + ".png", base + "hashtag/" + poi.tag + "/" + i + ".html");
        }
        return ds;
    }

    // ---------------------------------------------------------------------------------------
    // Ratings: each user's rating is kept per POI; the average counts the seed ratings too.

    private static String number(double v) {
        BigDecimal d = BigDecimal.valueOf(v).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros();
        return d.compareTo(BigDecimal.ZERO) == 0 ? "0" : d.toPlainString();
    }

    private synchronized double average(String poiId) {
        PoiInfo poi = poiInfo(poiId);
        int count = 0;
        int sum = 0;
        if (poi != null) {
            for (int r : poi.seedRatings) {
                sum += r;
                count++;
            }
        }
        Map<String, Integer> users = userRatings.get(poiId);
        if (users != null) {
            for (int r : users.values()) {
                sum += r;
                count++;
            }
        }
        return count == 0 ? 0 : (double) sum / count;
    }

    /**
     * Table 0: row 0 average, row 1 this user's rating. poi_rating adds table 1 with one row per
     * outside source [source 1/2/3, rating text, source name, page URL]. user_rating first stores
     * the rating (0 removes it).
     */
    private DataSet poiRating(String base, Map<String, String> p, boolean write) {
        String poiId = p.getOrDefault("poi_id", "").trim();
        String user = p.getOrDefault("user_token", "");
        int mine;
        synchronized (this) {
            Map<String, Integer> users = userRatings.computeIfAbsent(poiId, k -> new HashMap<>());
            if (write) {
                int r = Math.max(0, Math.min(5, Integer.parseInt(p.getOrDefault("user_rating", "0").trim())));
                if (r == 0) {
                    users.remove(user);
                } else {
                    users.put(user, r);
                }
            }
            mine = users.getOrDefault(user, 0);
        }
        DataSet ds = new DataSet(0);
        ds.table().row(number(average(poiId))).row(String.valueOf(mine));
        if (!write) {
            DataSet.Table sources = ds.table();
            PoiInfo poi = poiInfo(poiId);
            if (poi != null) {
                for (int i = 0; i < 3; i++) {
                    if (!poi.outside[i].isEmpty()) {
                        sources.row(String.valueOf(i + 1), poi.outside[i], SOURCE_NAMES[i],
                                base + "rating/" + (i + 1) + "/" + poi.id + ".html");
                    }
                }
            }
        }
        return ds;
    }

    /** Recommended POIs of each city. */
    static final Map<String, String[]> RECOMMENDS = new HashMap<>();

    static {
        RECOMMENDS.put("1", new String[]{"3001", "3002", "3006", "3008", "3004"});
    }

    /** Rows [city_id, poi_id, average rating, poi_lang_id] for the city's recommended POIs. */
    private DataSet recommendRating(Map<String, String> p) {
        String city = p.getOrDefault("city_id", "").trim();
        String lang = p.getOrDefault("user_lang_id", "").trim();
        DataSet ds = new DataSet(0);
        DataSet.Table t = ds.table();
        String[] pois = RECOMMENDS.get(city);
        if (pois != null) {
            for (String id : pois) {
                t.row(city, id, number(average(id)), lang);
            }
        }
        return ds;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP helpers.

    /** DataSet XML as Utils.xmlToSet reads it. */
    static final class DataSet {
        final int code;
        final List<Table> tables = new ArrayList<>();

        DataSet(int code) {
            this.code = code;
        }

        Table table() {
            Table t = new Table();
            tables.add(t);
            return t;
        }

        static final class Table {
            final List<String[]> rows = new ArrayList<>();

            Table row(String... cells) {
                rows.add(cells);
                return this;
            }
        }

        String toXml() {
            StringBuilder sb = new StringBuilder("<set code=\"").append(code).append("\">");
            for (Table t : tables) {
                if (t.rows.isEmpty()) {
                    sb.append("<table/>");
                    continue;
                }
                sb.append("<table>");
                for (String[] r : t.rows) {
                    sb.append("<row>");
                    for (String c : r) {
                        sb.append("<col>").append(escape(c)).append("</col>");
                    }
                    sb.append("</row>");
                }
                sb.append("</table>");
            }
            return sb.append("</set>").toString();
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendSet(HttpExchange ex, DataSet ds) throws IOException {
        send(ex, 200, "text/xml; charset=UTF-8", ds.toXml().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseQuery(String raw, Map<String, String> params) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    /**
     * WebService.call's body: per part CRLF, "--" boundary, CRLF, "Content-Disposition:form-data;
     * name=\"key\"", blank line, UTF-8 value; closed by CRLF "--" boundary "--". curl -F bodies
     * (no leading CRLF) split the same way.
     */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = contentType.substring(b + 9).trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        // ISO-8859-1 keeps one char per byte, so values can be turned back into their bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary), -1)) {
            if (part.startsWith("--")) {
                break;
            }
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            Matcher m = NAME.matcher(part.substring(0, headerEnd));
            if (!m.find()) {
                continue;
            }
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            params.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
