package net.torbeza.tour.activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapNearPoiViewAdapter;
import net.torbeza.tour.adapter.MapSearchAdapter;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataSet;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.webservice.WebService;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.webservice.WebServiceThread;
import net.torbeza.tour.webservice.WebServiceThreadXml;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * 지도(참조) 클래스
 *
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {

    public Application application = null; // 전역클래스

    private EditText etSearch = null; // 검색어
    private ListView lvSearch = null; // 검색결과

    private HorizontalScrollView hsCategory = null; // 카테고리 바

    private MapSearchAdapter searchAdapter = null;
    private MapNearPoiViewAdapter nearPoiViewAdapter = null;

    /**
     * "0" means all categories; any other value must equal column 3 of a POI row for that POI to
     * match.
     */
    private String menuContentType = "0"; // 검색하는 카테고리

    private String addressSearchText = ""; // 검색어

    private boolean addressSearchEmpty = false;

    private DataTable pois = null; // 모든정보
    /**
     * Packed coordinate index read in 16-byte records: little-endian float latitude, float
     * longitude, int index into pois, then 4 bytes not read here. Records must be sorted by
     * ascending latitude, because the binary search and the early break both depend on that order.
     */
    private byte[] poiLocs = null; // 좌표를 이진화한 값
    // 자동차길찾기 기준 URL
    private ArrayList<String> carRouteFormat = null;

    private DataTable search = null; // 전체 검색결과
    private DataTable addressPois = null; // 주소 검색결과

    /**
     * Timestamp of the latest address request; stays "0" until the first request.
     */
    private String searchAddressSeq = "0"; // 주소 검색 회차

    // 카테고리 컨트롤
    private TextView tvContentType1 = null;
    private TextView tvContentType2 = null;
    private TextView tvContentType3 = null;
    private TextView tvContentType4 = null;
    private TextView tvContentType5 = null;
    private TextView tvContentType6 = null;
    private TextView tvContentType7 = null;
    private TextView tvContentType8 = null;
    private TextView tvContentType9 = null;
    private TextView tvContentType10 = null;

    private ImageView ivContentType1 = null;
    private ImageView ivContentType2 = null;
    private ImageView ivContentType3 = null;
    private ImageView ivContentType4 = null;
    private ImageView ivContentType5 = null;
    private ImageView ivContentType6 = null;
    private ImageView ivContentType7 = null;
    private ImageView ivContentType8 = null;
    private ImageView ivContentType9 = null;
    private ImageView ivContentType10 = null;

    public boolean isNearPoiViewClicked = false;

    private Resources res = null; // 리소스

    /**
     * 카테고리 선택시 컬러 변경
     */
    private void searchContentType(int index) {
        // 모두 기본색으로 변경
        int defColor = res.getColor(R.color.CategoryMenuOffTextColor);

        tvContentType1.setTextColor(defColor);
        tvContentType2.setTextColor(defColor);
        tvContentType3.setTextColor(defColor);
        tvContentType4.setTextColor(defColor);
        tvContentType5.setTextColor(defColor);
        tvContentType6.setTextColor(defColor);
        tvContentType7.setTextColor(defColor);
        tvContentType8.setTextColor(defColor);
        tvContentType9.setTextColor(defColor);
        tvContentType10.setTextColor(defColor);

        // Drawable suffixes follow the content code, not the tab position.
        ivContentType1.setBackgroundResource(R.drawable.search_category_off0);
        ivContentType2.setBackgroundResource(R.drawable.search_category_off9);
        ivContentType3.setBackgroundResource(R.drawable.search_category_off10);
        ivContentType4.setBackgroundResource(R.drawable.search_category_off1);
        ivContentType5.setBackgroundResource(R.drawable.search_category_off6);
        ivContentType6.setBackgroundResource(R.drawable.search_category_off2);
        ivContentType7.setBackgroundResource(R.drawable.search_category_off5);
        ivContentType8.setBackgroundResource(R.drawable.search_category_off7);
        ivContentType9.setBackgroundResource(R.drawable.search_category_off4);
        ivContentType10.setBackgroundResource(R.drawable.search_category_off8);

        // 선택 인덱스
        switch (index) {
            // Tab index maps to a content code: 1 to 0 (all), 2 to 9, 3 to 10, 4 to 1, 5 to 6, 6
            // to 2, 7 to 5, 8 to 7, 9 to 4, 10 to 8. Any other index leaves every tab off and
            // keeps the previous code.
            case 1:
                tvContentType1.setTextColor(Color.parseColor("#FD3B5E"));
                ivContentType1.setBackgroundResource(R.drawable.search_category_on0);
                menuContentType = "0";
                break;
            case 2:
                tvContentType2.setTextColor(Color.parseColor("#4C96ED"));
                ivContentType2.setBackgroundResource(R.drawable.search_category_on9);
                menuContentType = "9";
                break;
            case 3:
                tvContentType3.setTextColor(Color.parseColor("#4C96ED"));
                ivContentType3.setBackgroundResource(R.drawable.search_category_on10);
                menuContentType = "10";
                break;
            case 4:
                tvContentType4.setTextColor(Color.parseColor("#C66F34"));
                ivContentType4.setBackgroundResource(R.drawable.search_category_on1);
                menuContentType = "1";
                break;
            case 5:
                tvContentType5.setTextColor(Color.parseColor("#F2AF38"));
                ivContentType5.setBackgroundResource(R.drawable.search_category_on6);
                menuContentType = "6";
                break;
            case 6:
                tvContentType6.setTextColor(Color.parseColor("#DB5686"));
                ivContentType6.setBackgroundResource(R.drawable.search_category_on2);
                menuContentType = "2";
                break;
            case 7:
                tvContentType7.setTextColor(Color.parseColor("#6E56D6"));
                ivContentType7.setBackgroundResource(R.drawable.search_category_on5);
                menuContentType = "5";
                break;
            case 8:
                tvContentType8.setTextColor(Color.parseColor("#EF8E4B"));
                ivContentType8.setBackgroundResource(R.drawable.search_category_on7);
                menuContentType = "7";
                break;
            case 9:
                tvContentType9.setTextColor(Color.parseColor("#75CC50"));
                ivContentType9.setBackgroundResource(R.drawable.search_category_on4);
                menuContentType = "4";
                break;
            case 10:
                tvContentType10.setTextColor(Color.parseColor("#AFAFAF"));
                ivContentType10.setBackgroundResource(R.drawable.search_category_on8);
                menuContentType = "8";
                break;
        }

        // Runs after the new code is set, so the search uses the selected category.
        onSearch(etSearch.getText().toString());
        // 카테고리 검색 접속
        if(hsCategory.getVisibility() == View.VISIBLE && !isNearPoiViewClicked){
            if (searchAdapter == null) {
                searchAdapter = new MapSearchAdapter(this);
            }
            lvSearch.setAdapter(searchAdapter);
        }else{
            if (nearPoiViewAdapter == null) {
                nearPoiViewAdapter = new MapNearPoiViewAdapter(this);
                lvSearch.setAdapter(nearPoiViewAdapter);
            }
        }
    }

    /**
     * 어학별 명칭 반환
     *
     * @return 언어별 역 명칭
     */
    public String getStation() {
        // 언어 종류 ; 1 : 한국어, 2, 3 : 중국어, 4 : 영어, 5 : 일본어
        if (application.getUserLang().equals("1")) {
            return "역";
        } else if (application.getUserLang().equals("2")) {
            return "站";
        } else if (application.getUserLang().equals("3")) {
            return "站";
        } else if (application.getUserLang().equals("4")) {
            // The English suffix starts with a space because it is appended straight after a name.
            // Unknown codes fall back to English.
            return " station";
        } else if (application.getUserLang().equals("5")) {
            return "駅";
        } else {
            return " station";
        }

    }

    /**
     * 비동기 호출
     */
    private void callAsync(WebServiceParam param, Handler responseHandler) {
        WebService service = new WebService();
        WebServiceThread am = new WebServiceThread();
        // Every request sent through this path gets s=1, and the caller's param object is changed.
        // callAsyncXml does not add it.
        param.add("s", "1");
        am.create(service, param, responseHandler);
    }

    /**
     * 주소 검색 요청
     */
    private void loadAddressSearchInfo(String sggName, String roadName, String buildingMain, String buildingSub, int langId) {
        // A Handler built without a Looper binds to the calling thread, so this must be called
        // from a thread that has one. The reply is delivered there.
        Handler responseHandler = new Handler() {
            public void handleMessage(Message msg) {
                onLoadAddressSearchInfo(msg);
            }
        };
        // 검색 회차
        searchAddressSeq = String.valueOf(Utils.timestamp());

        WebServiceParam param = new WebServiceParam();
        param.setUrl(Utils.urlWithRoute("address"));
        param.add("sgg_nm", sggName);
        param.add("rd_nm", roadName);
        param.add("bd_ma", buildingMain);
        param.add("bd_sb", buildingSub);
        param.add("lang_id", String.valueOf(langId));
        param.add("user_lang_id", application.getUserLang());
        param.add("seq", String.valueOf(searchAddressSeq));
        callAsync(param, responseHandler);
    }

    /**
     * 주소 검색 결과 처리
     */
   private void onLoadAddressSearchInfo(Message msg) {
        // Only what == 1 is handled; any other message is ignored.
        switch (msg.what) {
            case 1:
                final DataSet result = (DataSet) msg.obj;

                // 결과가 있음
                if (result.getCode() == 0 && result.size() > 0) {
                    DataTable addressResult = new DataTable(); // 임시주소 결과 변수

                    String addressLastIndex = ""; // 마지막 회차 주소화인변수

                    // 임시 주소 결과 변수에 담음
                    for (int i = 0; i < result.get(0).size(); i++) {
                        // Rows need exactly 17 columns. The built row gets the road address
                        // appended at 17 and the lot address at 18, 19 columns in all.
                        if (result.get(0).get(i).size() != 17) continue; // row가 17개가 아닐경우 패스
                        DataRow addressRow = new DataRow();
                        for (int j = 0; j < 17; j++) { // 17개만 넣는다.
                            addressRow.add(result.get(0).get(i).get(j));
                        }
                        String roadName = "";
                        // 도로명 주소
                        // 토탈(1) or 본번(5)
                        if (Integer.parseInt(result.get(0).get(i).get(5)) == 1 || Integer.parseInt(result.get(0).get(i).get(5)) == 5) {
                            // Types 1 and 5 give spaced parts plus numbers: parts A, B, C with
                            // main 12 and sub 3 give "A B C 12-3".
                            roadName = result.get(0).get(i).get(6) + " " + result.get(0).get(i).get(7) + " " + result.get(0).get(i).get(8);
                            if (result.get(0).get(i).get(9).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(9)) > 0) {
                                roadName = roadName + " " + result.get(0).get(i).get(9);
                            }
                            if (result.get(0).get(i).get(10).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(10)) > 0) {
                                roadName = roadName + "-" + result.get(0).get(i).get(10);
                            }
                            // 도로명번호(4)
                        } else if (Integer.parseInt(result.get(0).get(i).get(5)) == 4) {
                            String addr = "";
                            if (result.get(0).get(i).get(9).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(9)) > 0) {
                                addr = result.get(0).get(i).get(9);
                            }
                            if (result.get(0).get(i).get(10).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(10)) > 0) {
                                addr = addr + "-" + result.get(0).get(i).get(10);
                            }
                            if (addr.length() > 0) {
                                addr = addr + ", ";
                            }
                            // Type 4 reverses the order with commas: "12-3, C, B, A". With no
                            // numbers the result is "C, B, A".
                            roadName = addr + result.get(0).get(i).get(8) + ", " + result.get(0).get(i).get(7) + ", " + result.get(0).get(i).get(6);
                        } else { // 그 외
                            // Any other type joins the three parts with no separator: "ABC 12-3".
                            roadName = result.get(0).get(i).get(6) + result.get(0).get(i).get(7) + result.get(0).get(i).get(8);

                            if (result.get(0).get(i).get(9).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(9)) > 0) {
                                roadName = roadName + " " + result.get(0).get(i).get(9);
                            }
                            if (result.get(0).get(i).get(10).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(10)) > 0) {
                                roadName = roadName + "-" + result.get(0).get(i).get(10);
                            }
                        }
                        addressRow.add(roadName);

                        // 지번 주소
                        String jibunName = "";
                        // 토탈(1) or 본번(5)
                        if (Integer.parseInt(result.get(0).get(i).get(11)) == 1 || Integer.parseInt(result.get(0).get(i).get(11)) == 5) {
                            jibunName = result.get(0).get(i).get(12) + " " + result.get(0).get(i).get(13) + " " + result.get(0).get(i).get(14);
                            if (result.get(0).get(i).get(15).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(15)) > 0) {
                                jibunName = jibunName + " " + result.get(0).get(i).get(15);
                            }
                            if (result.get(0).get(i).get(16).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(16)) > 0) {
                                jibunName = jibunName + "-" + result.get(0).get(i).get(16);
                            }

                            // 도로명번호(4)
                        } else if (Integer.parseInt(result.get(0).get(i).get(11)) == 4) {
                            String addr = "";
                            if (result.get(0).get(i).get(15).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(15)) > 0) {
                                addr = result.get(0).get(i).get(15);
                            }
                            if (result.get(0).get(i).get(16).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(16)) > 0) {
                                addr = addr + "-" + result.get(0).get(i).get(16);
                            }
                            if (addr.length() > 0) {
                                addr = addr + ", ";
                            }
                            jibunName = addr + result.get(0).get(i).get(14) + ", " + result.get(0).get(i).get(13) + ", " + result.get(0).get(i).get(12);
                        } else { // 그 외
                            jibunName = result.get(0).get(i).get(12) + result.get(0).get(i).get(13) + result.get(0).get(i).get(14);

                            if (result.get(0).get(i).get(15).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(15)) > 0) {
                                jibunName = jibunName + " " + result.get(0).get(i).get(15);
                            }
                            if (result.get(0).get(i).get(16).trim().length() > 0 && Integer.parseInt(result.get(0).get(i).get(16)) > 0) {
                                jibunName = jibunName + "-" + result.get(0).get(i).get(16);
                            }
                        }
                        addressRow.add(jibunName);

                        addressResult.add(addressRow); // 임시 주소 결과 변수에 row를 담는다.
                        // Column 0 of the last kept row. If no row was kept it stays empty, so the
                        // sequence check fails and the branch that reports no result runs.
                        addressLastIndex = result.get(0).get(i).get(0);
                    }

                    // 결과가 있고 회차 값이 동일함
                    if (result.get(0).size() > 0 && searchAddressSeq.equals(addressLastIndex)) {
                        // POI 정보 담기

                        // 전체 검색 결과
                        DataTable searchResult = new DataTable();
                        // POI 정보 중 주소 검색 수정을 위한 시퀀스 임시 변수
                        HashMap<String, String> tmpPois = new HashMap<String, String>();
                        HashMap<String, String> tmpPoiIndexes = new HashMap<String, String>();

                        // PIO 검색 임시 변수
                        DataTable searchPois = new DataTable();
                        DataTable poiIndexes = new DataTable();


                        if (addressResult.size() > 0) {
                            // 지도 중심 경도 (x축)
                            double x = mapView.getModel().mapViewPosition.getCenter().longitude;
                            // 지도 중심 위도 (y축)
                            double y = mapView.getModel().mapViewPosition.getCenter().latitude;

                            for (int i = 0; i < addressResult.size(); i++) {
                                // 파일 정보 좌표와 변환된 좌표로 거리 알아냄
                                double point = 10000; // 중심점과의 거리
                                DataRow pointRow = new DataRow(); // 거리 변수 선언
                                double addX = Double.parseDouble(addressResult.get(i).get(1));//만들어진 주소의 x값
                                double addY = Double.parseDouble(addressResult.get(i).get(2));//만들어진 주소의 y값

                                // 만들어진 주소의 X, Y축 값이 0이 아님
                                if (addX != 0 && addY != 0) {
                                    // 피타고라스로 거리 계산
                                    point = (addX - x) * (addX - x) + (addY - y) * (addY - y);
                                }

                                // 검색 결과에 넣기 위한 거리 정보 저장
                                pointRow.add(String.valueOf(i));
                                // Squared distance in degrees with no square root, used only for
                                // ordering. For example, dx 0.003 and dy 0.004 give 0.000025. The
                                // default 10000 sorts an address with a zero coordinate after
                                // every real one.
                                pointRow.add(String.valueOf(point));
                                // Third column tags the row kind: 3 for address rows, 1 for POIs
                                // near the address, 0 for building-area matches.
                                pointRow.add(String.valueOf(3));
                                searchResult.add(pointRow); // 결과에 넣기

                                // 도로명 본번이 있는지 없는지 확인, 없는경우는 0
                                int findRoadName = 0;
                                // 도로명 본번이 있다면
                                if (result.get(0).get(i).get(9).trim().length() > 0) {
                                    findRoadName = Integer.parseInt(result.get(0).get(i).get(9)); // 도로명 본번 번호
                                }
                                // 본번이 있으면 4번 범위를, 없으면 3번 범위를 기준으로
                                float findLatitude, findLongitude, range; // 위도,경도,범위
                                findLatitude = Float.parseFloat(result.get(0).get(i).get(2));
                                findLongitude = Float.parseFloat(result.get(0).get(i).get(1));
                                range = Float.parseFloat(result.get(0).get(i).get(3));
                                // The search box is a square in degrees: latitude ± range and
                                // longitude ± range around the address point.
                                if (findRoadName > 0) {
                                    range = Float.parseFloat(result.get(0).get(i).get(4));
                                }
                                // 범위의 MIN,MAX 근사위도 구함
                                float latitudeMin, latitudeMax;
                                latitudeMin = findLatitude - range;
                                latitudeMax = findLatitude + range;

                                // 바이트 전환으로 빠른 검색
                                // 좌표 위치 탐색(binary search)
                                int startOffset = this.searchPoiBIndex(latitudeMin, 0, poiLocs.length / 16 - 1, this.poiLocs);

                                float findLocLat, findLocLon; // 검색할 위도, 경도
                                int poiIndex; // 검색된 POI index

                                // y축 절사 이상 처리
                                for (int j = startOffset; j < poiLocs.length / 16; j++) {
                                    // 위,경도(lat, lon) 값 파악
                                    ByteBuffer locBuffer = ByteBuffer.wrap(poiLocs, j * 16, 12);
                                    findLocLat = locBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                                    findLocLon = locBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                                    // 검색 위도 값이 OUT BOUND 시
                                    if (latitudeMax < findLocLat) {
                                        break;
                                    }
                                    // 해당 좌표의 poi index 번호
                                    poiIndex = locBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

                                    // 선택된 카테고리가 아니면 패스
                                    if (!(menuContentType.equals("0") || menuContentType.equals(pois.get(poiIndex).get(3)))) {
                                        continue;
                                    }
                                    // 3번 컬럼 값이 0보다 큰 POI는 패스
                                    if (Double.parseDouble(pois.get(poiIndex).get(3)) > 0) {
                                        continue;
                                    }
                                    // 위도 범위 밖이면 패스
                                    if (findLocLat < latitudeMin) {
                                        continue;
                                    }
                                    // x축 범위 밖이면 패스
                                    if (findLocLon < findLongitude - range) {
                                        continue;
                                    }
                                    if (findLocLon > findLongitude + range) {
                                        continue;
                                    }


                                    CharSequence key = pois.get(poiIndex).get(0);
                                    // tmpPois spans all address rows of this response, so a POI
                                    // found near several addresses is listed once.
                                    if (!tmpPois.containsKey(key)) {

                                        tmpPois.put(pois.get(poiIndex).get(0), pois.get(poiIndex).get(0));
                                        // 검색 결과에 담을 임시 변수(row)

                                        DataRow poiRow = new DataRow();
                                        // 지도 중심으로부터의 거리
                                        float pointArc = 10000.0F;
                                        // 좌표가 0이면 기본값 유지
                                        if (findLocLon != 0 && findLocLat != 0) {
                                            // 피타고라스로 거리 계산
                                            pointArc = (float) ((findLocLon - x) * (findLocLon - x) + (findLocLat - y) * (findLocLat - y));
                                        }
                                        poiRow.add(String.valueOf(poiIndex));
                                        poiRow.add(String.valueOf(pointArc));
                                        poiRow.add(String.valueOf(1));
                                        searchPois.add(poiRow);
                                    }
                                }
                                Utils.sort(searchPois, 1, 0);

                                // 주소에 대한 건물 범위 검색 처리
                                // POI에 대한 건물 영역 검색 처리
                                // 도로명 본번이 있음
                                if (findRoadName > 0) {
                                    // Scans again from the same start offset, with the same
                                    // latitude break and the same longitude box as the first pass.
                                    for (int k = startOffset; k < poiLocs.length / 16; k++) {
                                        // 위,경도(lat, lon) 값 파악
                                        ByteBuffer bufferLoc = ByteBuffer.wrap(poiLocs, k * 16, 12);
                                        findLocLat = bufferLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                                        findLocLon = bufferLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                                        // 검색 위도 값이 OUT BOUND 시
                                        if (findLatitude + range < findLocLat) {
                                            break;
                                        }

                                        poiIndex = bufferLoc.order(ByteOrder.LITTLE_ENDIAN).getInt();

                                        // 선택된 카테고리가 아니면 패스
                                        if (!(menuContentType.equals("0") || menuContentType.equals(pois.get(poiIndex).get(3)))) {
                                            continue;
                                        }
                                        // 4번 컬럼 값이 0 이하이면 패스
                                        if (Integer.parseInt(pois.get(poiIndex).get(4)) <= 0) {
                                            continue;
                                        }
                                        // x축 범위 내의 POI 검색
                                        if (findLocLon < findLongitude - range) {
                                            continue;
                                        }
                                        if (findLocLon > findLongitude + range) {
                                            continue;
                                        }

                                        // Unlike the POI rows above, these rows key on the record
                                        // number k, not on the pois index. Column 0 therefore
                                        // means a different thing in rows tagged 0 than in rows
                                        // tagged 1.
                                        CharSequence poiIndexKey = String.valueOf(k);
                                        if (!tmpPoiIndexes.containsKey(poiIndexKey)) {
                                            tmpPoiIndexes.put(String.valueOf(k), String.valueOf(k));
                                            // 검색 결과에 담을 임시 변수(row)
                                            DataRow poiRow = new DataRow();
                                            // 주소 좌표로부터의 거리

                                            float arc = (findLocLon - findLongitude) * (findLocLon - findLongitude) + (findLocLat - findLatitude) * (findLocLat - findLatitude);

                                            poiRow.add(String.valueOf(k));
                                            poiRow.add(String.valueOf((double) arc));
                                            poiRow.add(String.valueOf(0));
                                            poiIndexes.add(poiRow);
                                        }
                                    }
                                    Utils.sort(poiIndexes, 1, 0);

                                }
                            }
                        }
                        // 주소 정보에 대한 검색 회차가 동일 할 때만 처리
                        if (searchAddressSeq.equals(addressLastIndex)) {
                            addressPois.clear();
                            addressPois.addAll(addressResult);
                            // 건물 영역 검색 결과를 POI 결과 뒤에 추가
                            searchPois.addAll(poiIndexes);

                            search.clear();
                            search.addAll(searchResult);
                            search.addAll(searchPois);

                            if (searchAdapter != null) {
                                searchAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // 결과가 없거나 회차가 다름
                        application.action("103", etSearch.getText().toString() + ";" + addressSearchText, true);
                        search.clear();
                        search.addAll(addressResult);
                        if (searchAdapter != null) {
                            searchAdapter.notifyDataSetChanged();
                        }

                        // Set before the rerun so that onSearch sees that the address lookup came
                        // back empty.
                        addressSearchEmpty = true;
                        onSearch(etSearch.getText().toString());
                    }


                } else {
                    // 결과 없음
                    application.action("103", etSearch.getText().toString() + ";" + addressSearchText, true);
                    addressSearchEmpty = true;
                    toast(R.string.m0060);// 검색 결과 없음 안내
                    onSearch(etSearch.getText().toString());
                }
                break;
        }
    }

    /**
     * 비동기 호출(XML 데이터 가져오는 용)
     */
    private void callAsyncXml(WebServiceParam param, Handler reponseHandler) {
        WebService service = new WebService();
        WebServiceThreadXml am = new WebServiceThreadXml();
        am.create(service, param, reponseHandler);
    }

    /**
     * 자동차길찾기 정보 가져오기
     */
    public void loadCarRouteFromWeb(final float sLon, final float sLat, final float eLon, final float eLat) {
        // Needs more than 8 format entries, although only entry 0 is used here.
        if(carRouteFormat == null || carRouteFormat.size() <= 8){ return; }

        Handler responseHandler = new Handler() {
            public void handleMessage(Message msg) {
                onLoadCarRouteFromWeb(msg);
            }
        };
        String startPoint = "";
        String endPoint = "";
        String url = "";
        try {
            // Latitude comes before longitude even though the arguments take longitude first. sLat
            // 37.5 and sLon 127.0 encode to "37.5%2C127.0%2Cstart".
            startPoint = URLEncoder.encode(String.valueOf(sLat) + "," + String.valueOf(sLon) + ",start", "utf-8");
            endPoint = URLEncoder.encode(String.valueOf(eLat) + "," + String.valueOf(eLon) + ",end");
            // The trailing "utf-8" is substituted only if the format has a third placeholder.
            url = String.format(carRouteFormat.get(0), startPoint, endPoint, "utf-8");
        }catch(Exception e){
            System.out.println(e);
        }
        WebServiceParam param = new WebServiceParam();
        param.setUrl(url);
        callAsyncXml(param, responseHandler);
    }

}
