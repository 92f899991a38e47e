package net.torbeza.tour.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Xml;

import net.torbeza.tour.widget.RotatingMarker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	//region > geography and time

	private static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * Great-circle (haversine) distance in kilometres; arguments are latitude then longitude.
	 */
	public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return (float) (EARTH_RADIUS_KM * c);
	}

	/**
	 * Seconds since the epoch.
	 */
	public static long timestamp() {
		return System.currentTimeMillis() / 1000;
	}

	//endregion

	//region > SQL and titles

	/**
	 * A complete single-quoted SQL literal; embedded quotes are doubled.
	 */
	public static String q(String s) {
		return "'" + s.replace("'", "''") + "'";
	}

	/**
	 * The display name (field 1) of a '|'-separated pois title column, untruncated.
	 */
	public static String fullTitle(String titleColumn) {
		String[] fields = titleColumn.split("\\|", -1);
		return fields.length > 1 ? fields[1] : fields[0];
	}

	private static final int MAX_TITLE_LENGTH = 15;

	/**
	 * A name shortened for map labels and headers: longer than MAX_TITLE_LENGTH characters, it is
	 * cut and ends with an ellipsis.
	 */
	public static String subStringTitle(String title) {
		if (title.length() <= MAX_TITLE_LENGTH)
			return title;
		return title.substring(0, MAX_TITLE_LENGTH - 1).trim() + "\u2026";
	}

	//endregion

	//region > text search

	/**
	 * The station suffixes the screens append to category 9 and 10 titles (getStation()), so a
	 * query such as "서울역" also finds the station titled "서울".
	 */
	private static final String[] STATION_SUFFIXES = { "역", "站", "station", "駅" };

	/**
	 * Name fields of the title column that are matched (0 local name, 1 display name,
	 * 2 romanised name); the later fields hold sub-names and overview text.
	 */
	private static final int NAME_FIELDS = 3;

	public static boolean isAlphabet(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
				return true;
		}
		return false;
	}

	public static boolean isHangul(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (isHangulChar(text.charAt(i)))
				return true;
		}
		return false;
	}

	private static boolean isHangulChar(char c) {
		// syllables, compatibility jamo, jamo
		return (c >= '\uAC00' && c <= '\uD7A3') || (c >= '\u3131' && c <= '\u318E') || (c >= '\u1100' && c <= '\u11FF');
	}

	/**
	 * The query's words, split on white space.
	 */
	public static ArrayList<String> tokenizeText(String text) {
		ArrayList<String> tokens = new ArrayList<String>();
		for (String token : text.trim().split("\\s+")) {
			if (token.length() > 0)
				tokens.add(token);
		}
		return tokens;
	}

	/**
	 * The score of a full match: every token counts its length.
	 */
	public static int calculateScore(ArrayList<String> tokens) {
		int score = 0;
		for (String token : tokens)
			score += token.length();
		return score;
	}

	/**
	 * Matches the query tokens against the name fields of a pois title column. Returns 0 when no
	 * name holds every token; otherwise a rank where smaller is better: 1 for the whole name,
	 * 2 when the name starts with the first token, 3 when it only contains the tokens, plus a
	 * fraction below 1 that grows with the part of the name the query leaves unmatched.
	 * Categories 9 and 10 (stations) are also matched with a station suffix.
	 */
	public static float compareText(String titleColumn, ArrayList<String> tokens, int maxScore, int category, boolean isAlphabet) {
		if (tokens.isEmpty() || maxScore <= 0)
			return 0;

		StringBuilder queryBuilder = new StringBuilder();
		for (String token : tokens)
			queryBuilder.append(token);
		String query = queryBuilder.toString();
		String first = tokens.get(0);

		String[] fields = titleColumn.split("\\|", -1);
		float best = 0;
		for (int f = 0; f < fields.length && f < NAME_FIELDS; f++) {
			String name = isAlphabet ? fields[f].toLowerCase() : fields[f];
			name = removeSpaces(name);
			if (name.length() == 0)
				continue;

			ArrayList<String> names = new ArrayList<String>();
			names.add(name);
			if (category == 9 || category == 10) {
				for (String suffix : STATION_SUFFIXES)
					names.add(name + suffix);
			}

			for (String candidate : names) {
				int score = 0;
				for (String token : tokens) {
					if (candidate.contains(token))
						score += token.length();
				}
				if (score < maxScore)
					continue;

				float rank;
				if (candidate.equals(query))
					rank = 1;
				else if (candidate.startsWith(first))
					rank = 2;
				else
					rank = 3;
				rank += (float) Math.max(0, candidate.length() - query.length()) / (candidate.length() + 1);

				if (best == 0 || rank < best)
					best = rank;
			}
		}
		return best;
	}

	private static String removeSpaces(String text) {
		return text.replaceAll("\\s+", "");
	}

	/**
	 * Sorts search hits by getOrder(); order 0 is ascending.
	 */
	public static void sortSearch(ArrayList<SearchItem> items, int order) {
		Collections.sort(items, new DataFloatComparator(order));
	}

	/**
	 * Sorts the rows by the numeric value of one column; order 0 is ascending. The sort is
	 * stable, so equal rows keep their order.
	 */
	public static void sort(DataTable table, int column, int order) {
		Collections.sort(table, new DataComparator(column, order));
	}

	//endregion

	//region > road addresses

	// Address types are the language of the recognised address format, as the address service's
	// lang_id: 1 Korean, 2/3 Chinese, 4 English, 5 Japanese.

	private static final Pattern KOREAN_ADDRESS = Pattern.compile(
			"^(?:(.*)\\s+)?([가-힣][가-힣0-9·]*(?:로|길))\\s*([0-9][0-9\\-\\s]*)$");
	private static final Pattern CJK_ADDRESS = Pattern.compile(
			"^(.*?)([^\\s0-9]+?(?:大路|路|街|キル|ギル|通り))\\s*([0-9][0-9\\-\\s]*?)\\s*(?:号|號|番地|番)?$");
	private static final Pattern CJK_DISTRICT = Pattern.compile("([^\\s市区區郡道]+[区區郡市])\\s*$");
	private static final Pattern ENGLISH_ROAD = Pattern.compile(
			"(?i)[a-z0-9]+(?:-[a-z0-9]+)*-(?:daero|ro|gil)");
	private static final Pattern ENGLISH_DISTRICT = Pattern.compile("(?i)[a-z]+(?:-[a-z]+)*-(?:gu|gun|si)");
	private static final Pattern LOOSE_NUMBER = Pattern.compile("[0-9][0-9\\-]*");
	private static final Pattern BUILDING_NUMBER = Pattern.compile("([0-9]+)(?:\\s*-\\s*([0-9]+))?");

	/**
	 * The address type (see above) when the text is a road name followed by a building number,
	 * otherwise 0.
	 */
	public static int isAddress(String text, String userLang) {
		int type = addressType(text, userLang);
		if (type > 0 && parseAddress(text, type, true) != null)
			return type;
		return 0;
	}

	/**
	 * True when the text is a road name followed by something number-like that is not a valid
	 * building number ("세종대로 175-", "세종대로 0"), so the address cannot be searched.
	 */
	public static boolean checkAddress(String text, String userLang) {
		int type = addressType(text, userLang);
		return type > 0 && parseAddress(text, type, false) != null && parseAddress(text, type, true) == null;
	}

	/**
	 * { si/gun/gu name ("" when not given), road name, building main number, building sub number
	 * ("" when not given) }, or an empty array when the text is not an address of that type.
	 */
	public static String[] splitAddress(String text, int type) {
		String[] address = parseAddress(text, type, true);
		return address != null ? address : new String[0];
	}

	private static int addressType(String text, String userLang) {
		boolean kana = false, han = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (isHangulChar(c))
				return 1;
			if (c >= '\u3040' && c <= '\u30FF')
				kana = true;
			else if (c >= '\u4E00' && c <= '\u9FFF')
				han = true;
		}
		if (kana)
			return 5;
		if (han)
			return (userLang.equals("2") || userLang.equals("3") || userLang.equals("5")) ? Integer.parseInt(userLang) : 2;
		if (isAlphabet(text))
			return 4;
		return 0;
	}

	/**
	 * strict false accepts any number-like tail after the road name.
	 */
	private static String[] parseAddress(String text, int type, boolean strict) {
		String s = text.trim().replace('－', '-');
		String district, road, number;

		if (type == 1) {
			Matcher m = KOREAN_ADDRESS.matcher(s);
			if (!m.matches())
				return null;
			district = "";
			if (m.group(1) != null) {
				String[] words = m.group(1).trim().split("\\s+");
				String last = words[words.length - 1];
				if ((last.endsWith("구") || last.endsWith("군") || last.endsWith("시"))
						&& !last.endsWith("특별시") && !last.endsWith("광역시") && !last.endsWith("특별자치시"))
					district = last;
			}
			road = m.group(2);
			number = m.group(3).trim();
		} else if (type == 4) {
			String[] words = s.replace(',', ' ').trim().split("\\s+");
			int n = words.length;
			if (n < 2)
				return null;
			int from, to;
			if (LOOSE_NUMBER.matcher(words[n - 1]).matches() && ENGLISH_ROAD.matcher(words[n - 2]).matches()) {
				// "Jongno-gu Sejong-daero 175"
				number = words[n - 1];
				to = n - 2;
				from = to;
				while (from > 0 && ENGLISH_ROAD.matcher(words[from - 1]).matches())
					from--;
				district = (from > 0 && ENGLISH_DISTRICT.matcher(words[from - 1]).matches()) ? words[from - 1] : "";
			} else if (LOOSE_NUMBER.matcher(words[0]).matches() && ENGLISH_ROAD.matcher(words[1]).matches()) {
				// "175, Sejong-daero, Jongno-gu, Seoul"
				number = words[0];
				from = 1;
				to = from;
				while (to + 1 < n && ENGLISH_ROAD.matcher(words[to + 1]).matches())
					to++;
				district = (to + 1 < n && ENGLISH_DISTRICT.matcher(words[to + 1]).matches()) ? words[to + 1] : "";
			} else {
				return null;
			}
			StringBuilder roadBuilder = new StringBuilder(words[from]);
			for (int i = from + 1; i <= to; i++)
				roadBuilder.append(' ').append(words[i]);
			road = roadBuilder.toString();
		} else {
			Matcher m = CJK_ADDRESS.matcher(s);
			if (!m.matches())
				return null;
			String prefix = m.group(1);
			road = m.group(2);
			// Without spaces the district is part of the road match: "钟路区世宗大路".
			int cut = -1;
			for (int i = road.length() - 2; i >= 1; i--) {
				if ("区區郡市".indexOf(road.charAt(i)) >= 0) {
					cut = i;
					break;
				}
			}
			if (cut >= 1) {
				prefix = prefix + road.substring(0, cut + 1);
				road = road.substring(cut + 1);
			}
			district = "";
			Matcher d = CJK_DISTRICT.matcher(prefix);
			if (d.find()) {
				String name = d.group(1);
				if (!name.endsWith("特别市") && !name.endsWith("特別市") && !name.endsWith("广域市")
						&& !name.endsWith("廣域市") && !name.endsWith("広域市") && !name.endsWith("自治市"))
					district = name;
			}
			number = m.group(3).trim();
		}

		String main = number, sub = "";
		if (strict) {
			Matcher n = BUILDING_NUMBER.matcher(number);
			if (!n.matches())
				return null;
			// leading zeros dropped; a number of only zeros is no building number
			main = n.group(1).replaceFirst("^0+", "");
			sub = n.group(2) != null ? n.group(2).replaceFirst("^0+", "") : "";
			if (main.length() == 0 || (n.group(2) != null && sub.length() == 0))
				return null;
		}
		return new String[] { district, road, main, sub };
	}

	//endregion

	//region > JSON route formats

	// A path is a list of '|' segments, each a tab-separated step:
	//   O <key>          descend into getJSONObject(key)
	//   A <n> <key>      descend into getJSONArray(key).getJSONObject(n)
	//   A <key>          (last step) the array getJSONArray(key)
	//   V I <key>        (last step) the number getInt(key)
	//   V S <key>        (last step) the text getString(key)
	// Segments from..to-1 are walked; the last one gives the value.

	public static int getJsonResultInt(JSONObject object, String[] path, int from, int to) throws JSONException {
		if (from < to - 1)
			return getJsonResultInt(descend(object, path[from]), path, from + 1, to);
		String[] step = path[from].split("\t", -1);
		if (step.length == 3 && step[0].equals("V")) {
			if (step[1].equals("S"))
				return Integer.parseInt(object.getString(step[2]).trim());
			return object.getInt(step[2]);
		}
		throw new JSONException("not a value step: " + path[from]);
	}

	public static String getJsonResultString(JSONObject object, String[] path, int from, int to) throws JSONException {
		if (from < to - 1)
			return getJsonResultString(descend(object, path[from]), path, from + 1, to);
		String[] step = path[from].split("\t", -1);
		if (step.length == 3 && step[0].equals("V"))
			return object.getString(step[2]);
		throw new JSONException("not a value step: " + path[from]);
	}

	public static JSONArray getJsonResultArray(JSONObject object, String[] path, int from, int to) throws JSONException {
		if (from < to - 1)
			return getJsonResultArray(descend(object, path[from]), path, from + 1, to);
		String[] step = path[from].split("\t", -1);
		if (step.length == 2 && step[0].equals("A"))
			return object.getJSONArray(step[1]);
		throw new JSONException("not an array step: " + path[from]);
	}

	private static JSONObject descend(JSONObject object, String segment) throws JSONException {
		String[] step = segment.split("\t", -1);
		if (step.length == 2 && step[0].equals("O"))
			return object.getJSONObject(step[1]);
		if (step.length == 3 && step[0].equals("A"))
			return object.getJSONArray(step[2]).getJSONObject(Integer.parseInt(step[1]));
		throw new JSONException("not an object step: " + segment);
	}

	//endregion

	//region > web

	/**
	 * The backend base URL (system property net.torbeza.tour.backend, ending with '/') followed
	 * by the route.
	 */
	public static String urlWithRoute(String route) {
		return System.getProperty("net.torbeza.tour.backend", "http://127.0.0.1:8080/") + route;
	}

	/**
	 * The whole body as UTF-8 text; every line ends with '\n' (CR is dropped).
	 */
	public static String inputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null)
			builder.append(line).append('\n');
		return builder.toString();
	}

	/**
	 * Parses the reply format
	 * {@code <set code="0"><table><row><col>text</col></row></table></set>}: each table, row and
	 * cell in order, empty ones kept.
	 */
	public static DataSet xmlToSet(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));

		DataSet set = new DataSet();
		DataTable table = null;
		DataRow row = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("set")) {
					set.setCode(Integer.parseInt(parser.getAttributeValue(null, "code").trim()));
				} else if (name.equals("table")) {
					table = new DataTable();
					set.add(table);
				} else if (name.equals("row")) {
					row = new DataRow();
					table.add(row);
				} else if (name.equals("col")) {
					row.add(parser.nextText());
				}
			}
			event = parser.next();
		}
		return set;
	}

	/**
	 * 0 when offline, 1 on Wi-Fi, 2 on mobile data, 3 on any other connected network.
	 */
	public static int getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return 1;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return 2;
		return 3;
	}

	public static boolean internetIsConnected(Context context) {
		return getNetworkStatus(context) != 0;
	}

	/**
	 * Free space, in MB, that this app can use on the file system holding the path.
	 */
	public static float megabytesAvailable(String path) {
		return new File(path).getUsableSpace() / (1024f * 1024f);
	}

	//endregion

	//region > language

	/**
	 * Resources in the language the user chose (SharedPreferences "UserInfo", "UserLang":
	 * 1 Korean, 2 simplified Chinese, 3 traditional Chinese, 4 English, 5 Japanese); "0" or an
	 * unknown code keeps the device language. Built on every call, so a language change shows at
	 * once.
	 */
	public static Resources getCurrentLocaleResources(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		String lang = preferences.getString("UserLang", "0");
		Locale locale = null;
		if (lang.equals("1")) {
			locale = Locale.KOREAN;
		} else if (lang.equals("2")) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (lang.equals("3")) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if (lang.equals("4")) {
			locale = Locale.US;
		} else if (lang.equals("5")) {
			locale = Locale.JAPANESE;
		}
		if (locale == null)
			return context.getResources();

		Configuration config = new Configuration(context.getResources().getConfiguration());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.setLocale(locale);
			return context.createConfigurationContext(config).getResources();
		}
		config.locale = locale;
		return new Resources(context.getAssets(), context.getResources().getDisplayMetrics(), config);
	}

	//endregion

	//region > units, bitmaps and markers

	public static float convertDpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float convertPxToDp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Height in px of the status bar above the activity's window, 0 when none is shown.
	 */
	public static int getTopStatusBarHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	public static Bitmap convertToBitmap(Drawable drawable) {
		return AndroidGraphicFactory.convertToBitmap(drawable);
	}

	/**
	 * The event icon at full size from zoom 16 on, shrinking with each zoom level below to half
	 * size at zoom 12 and under.
	 */
	public static Bitmap convertToEventBitmap(Drawable drawable, byte zoomLevel) {
		float scale = Math.max(0.5f, Math.min(1f, (zoomLevel - 8) / 8f));
		int width = Math.max(1, Math.round(drawable.getIntrinsicWidth() * scale));
		int height = Math.max(1, Math.round(drawable.getIntrinsicHeight() * scale));

		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return convertToBitmap(toDrawable(bitmap));
	}

	/**
	 * A label bitmap of the text. With bubbleSize >= 0 the text is padded by bubbleSize px and
	 * drawn on a rounded rectangle of bubbleColor; -1 gives plain text.
	 */
	public static Bitmap textToBitmap(Context context, String text, float textSize, int textColor, int bubbleSize, int bubbleColor, Typeface typeface) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		if (typeface != null)
			paint.setTypeface(typeface);

		Paint.FontMetrics metrics = paint.getFontMetrics();
		int padding = bubbleSize >= 0 ? bubbleSize : 0;
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)) + padding * 2);
		int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent) + padding * 2);

		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (bubbleSize >= 0) {
			Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
			bubble.setColor(bubbleColor);
			canvas.drawRoundRect(new RectF(0, 0, width, height), padding, padding, bubble);
		}
		canvas.drawText(text, padding, padding - metrics.ascent, paint);
		return convertToBitmap(toDrawable(bitmap));
	}

	/**
	 * Without a density the drawable's size is the bitmap's pixel size.
	 */
	@SuppressWarnings("deprecation")
	private static Drawable toDrawable(android.graphics.Bitmap bitmap) {
		bitmap.setDensity(android.graphics.Bitmap.DENSITY_NONE);
		return new BitmapDrawable(bitmap);
	}

	/**
	 * The position marker: the drawable centred on the position, rotated by its rotation field.
	 */
	public static RotatingMarker createRotatingMarker(Context context, int drawableId, LatLong latLong) {
		Bitmap bitmap = convertToBitmap(context.getResources().getDrawable(drawableId));
		// the marker keeps drawing the bitmap
		bitmap.incrementRefCount();
		return new RotatingMarker(latLong, bitmap, 0, 0);
	}

	//endregion
}
