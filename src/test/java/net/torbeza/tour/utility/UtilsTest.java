package net.torbeza.tour.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import net.torbeza.tour.AppTestRunner;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules of Utils that the searches, route replies and backend replies rest on. */
@RunWith(AppTestRunner.class)
public class UtilsTest {
	// pois title columns as the English assets hold them: name|name|other|sub|
	private static final String SEOUL = "Seoul|Seoul|서울|Line 1|";
	private static final String CITY_HALL = "City Hall|City Hall|시청|Line 1 · Line 2|";
	private static final String DEOKSUGUNG = "Deoksugung Palace|Deoksugung Palace|덕수궁||";

	private static float match(String titleColumn, String word, int category) {
		boolean alphabet = Utils.isAlphabet(word);
		ArrayList<String> tokens = Utils.tokenizeText(alphabet ? word.toLowerCase() : word);
		return Utils.compareText(titleColumn, tokens, Utils.calculateScore(tokens), category, alphabet);
	}

	private static SearchItem item(int index, float order) {
		SearchItem item = new SearchItem();
		item.setIndex(index);
		item.setOrder(order);
		return item;
	}

	/** Search as MapActivity runs it: compareText picks the matches, sortSearch orders them. */
	@Test
	public void searchMatchesAndRanks() {
		// Case and spaces do not matter; every word must be in one name; other-script names count.
		assertTrue(match(CITY_HALL, "CITY hall", 9) > 0);
		assertTrue(match(CITY_HALL, "cityhall", 9) > 0);
		assertEquals(0f, match(CITY_HALL, "city palace", 9), 0f);
		assertTrue(match(SEOUL, "서울", 9) > 0);
		// A station is also found with the station suffix, other places not.
		assertTrue(match(SEOUL, "서울역", 9) > 0);
		assertTrue(match(SEOUL, "Seoul station", 10) > 0);
		assertEquals(0f, match(SEOUL, "서울역", 1), 0f);
		// The sub-name (field 3) is not searched.
		assertEquals(0f, match(SEOUL, "line", 9), 0f);
		// Whole name before a name that starts with the word, before one that only contains it.
		float whole = match("Hall|Hall|||", "hall", 1);
		float starts = match("Hall Market|Hall Market|||", "hall", 1);
		float contains = match(CITY_HALL, "hall", 1);
		assertTrue(whole < starts && starts < contains);
		assertEquals(0f, match(DEOKSUGUNG, "", 1), 0f);

		// MapActivity orders the matches by 10000 - priority, ascending: higher priority first.
		ArrayList<SearchItem> hits = new ArrayList<SearchItem>();
		hits.add(item(3004, 10000 - 400));
		hits.add(item(3006, 10000 - 450));
		hits.add(item(3001, 10000 - 500));
		hits.add(item(3005, 10000 - 400));
		Utils.sortSearch(hits, 0);
		int[] order = new int[hits.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = hits.get(i).getIndex();
		}
		assertArrayEquals(new int[] {3001, 3006, 3004, 3005}, order);
		Utils.sortSearch(hits, 1);
		assertEquals(3004, hits.get(0).getIndex());

		// Rows sort by a column's number, not its text ("10.5" after "9.0").
		DataTable rows = new DataTable();
		for (String score : new String[] {"10.5", "9.0", "2.25"}) {
			DataRow row = new DataRow();
			row.add("x");
			row.add(score);
			rows.add(row);
		}
		Utils.sort(rows, 1, 0);
		assertEquals("2.25", rows.get(0).get(1));
		assertEquals("10.5", rows.get(2).get(1));
	}

	/** Road addresses as the Map search sends them to the address service. */
	@Test
	public void roadAddressesSplit() {
		assertEquals(1, Utils.isAddress("세종대로 175", "4"));
		assertArrayEquals(new String[] {"", "세종대로", "175", ""}, Utils.splitAddress("세종대로 175", 1));
		assertArrayEquals(new String[] {"종로구", "세종대로", "175", "3"},
				Utils.splitAddress("서울특별시 종로구 세종대로 175-3", 1));

		assertEquals(4, Utils.isAddress("175, Sejong-daero, Jongno-gu, Seoul", "4"));
		assertArrayEquals(new String[] {"Jongno-gu", "Sejong-daero", "175", ""},
				Utils.splitAddress("175, Sejong-daero, Jongno-gu, Seoul", 4));
		assertArrayEquals(new String[] {"Jongno-gu", "Sejong-daero", "175", ""},
				Utils.splitAddress("Jongno-gu Sejong-daero 175", 4));

		// Han script is Chinese, or the user's own language when that is Chinese or Japanese.
		assertEquals(2, Utils.isAddress("钟路区世宗大路175号", "4"));
		assertEquals(3, Utils.isAddress("鐘路區世宗大路175號", "3"));
		assertArrayEquals(new String[] {"钟路区", "世宗大路", "175", ""}, Utils.splitAddress("钟路区世宗大路175号", 2));
		assertEquals(5, Utils.isAddress("ソウル特別市鍾路区世宗大路175", "4"));

		// A road with a broken building number is flagged, not searched; a name is neither.
		assertEquals(0, Utils.isAddress("세종대로 175-", "1"));
		assertTrue(Utils.checkAddress("세종대로 175-", "1"));
		assertTrue(Utils.checkAddress("세종대로 0", "1"));
		assertEquals(0, Utils.isAddress("Seoul Station", "4"));
		assertFalse(Utils.checkAddress("Seoul Station", "4"));
		assertFalse(Utils.checkAddress("세종대로 175", "1"));
		assertEquals(0, Utils.splitAddress("Seoul Station", 4).length);
	}

	/** The route reply paths, in the grammar of Application's default formats. */
	@Test
	public void jsonPathsWalkReplies() throws Exception {
		JSONObject car = new JSONObject("{\"routes\":[{\"summary\":{\"distance\":2450,\"duration\":420,"
				+ "\"start\":{\"location\":\"126.9722,37.5554\"}},\"legs\":[{\"steps\":[{\"path\":\"a\"},{\"path\":\"b\"}]}]}]}");
		assertEquals(2450, walk(car, "A\t0\troutes|O\tsummary|V\tI\tdistance"));
		assertEquals("126.9722,37.5554", Utils.getJsonResultString(car, path("A\t0\troutes|O\tsummary|O\tstart|V\tS\tlocation"), 0, 4));
		String[] steps = path("A\t0\troutes|A\t0\tlegs|A\tsteps");
		assertEquals(2, Utils.getJsonResultArray(car, steps, 0, steps.length).length());

		// A one-step path, and a number sent as text (the bus format's "V S").
		JSONObject bus = new JSONObject("{\"error\":{\"errorCode\":\"0000\"},\"resultList\":[{},{},{}]}");
		assertEquals("0000", Utils.getJsonResultString(bus, path("O\terror|V\tS\terrorCode"), 0, 2));
		assertEquals(0, walk(bus, "O\terror|V\tS\terrorCode"));
		assertEquals(3, Utils.getJsonResultArray(bus, path("A\tresultList"), 0, 1).length());

		// A reply without the field fails, for the caller's catch.
		try {
			walk(new JSONObject("{\"result\":{}}"), "O\tresult|O\tsummary|V\tI\treturnCode");
			fail();
		} catch (JSONException expected) {
		}
	}

	private static String[] path(String format) {
		return format.split("\\|", -1);
	}

	private static int walk(JSONObject reply, String format) throws JSONException {
		String[] path = path(format);
		return Utils.getJsonResultInt(reply, path, 0, path.length);
	}

	/** The backend's DataSet reply: tables, rows and cells in order, empty ones kept, text unescaped. */
	@Test
	public void xmlRepliesBecomeDataSets() throws Exception {
		DataSet set = Utils.xmlToSet("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<set code=\"0\"><table><row><col>1001</col><col></col><col>A &amp; B &lt;&quot;1&quot;&gt;</col></row>"
				+ "<row><col/><col>서울</col></row></table><table/><table><row></row></table></set>");
		assertEquals(0, set.getCode());
		assertEquals(3, set.size());
		DataTable first = set.get(0);
		assertEquals(2, first.size());
		assertEquals(3, first.get(0).size());
		assertEquals("", first.get(0).get(1));
		assertEquals("A & B <\"1\">", first.get(0).get(2));
		assertEquals("", first.get(1).get(0));
		assertEquals("서울", first.get(1).get(1));
		assertEquals(0, set.get(1).size());
		assertEquals(0, set.get(2).get(0).size());

		assertEquals(-1, Utils.xmlToSet("<set code=\"-1\"></set>").getCode());
	}

	/** Distances in km, latitude before longitude. */
	@Test
	public void distancesInKilometres() {
		// One degree along a meridian, and one of longitude at 60 degrees north (half as long).
		assertEquals(111.19, Utils.distFrom(37f, 127f, 38f, 127f), 0.01);
		assertEquals(55.60, Utils.distFrom(60f, 10f, 60f, 11f), 0.01);
		// Seoul station to City Hall station of the sample data.
		assertEquals(1.22, Utils.distFrom(37.5554f, 126.9722f, 37.5657f, 126.9770f), 0.01);
	}
}
