package net.torbeza.tour.activity;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import net.torbeza.tour.adapter.MapNearPoiViewAdapter;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * The empty sensor and location callbacks below exist only because these interfaces require them.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {

    // 지도 화면
    private LinearLayout llNearPoiView = null;  // 사용자 위치 주변 관광지

    private LinearLayout llLeftMenuParent = null;

    // 검색 모드
    private LinearLayout llSearch = null;
    private ListView lvSearch = null;             // 검색 결과, 사용자 위치 근처 목록

    private ListView lvPublicPath = null;

    private LinearLayout llSearchList = null;     // 검색박스, 검색결과 목록의 부모
    private HorizontalScrollView hsCategory = null;  // 카테고리 목록

    // 경로 화면
    private LinearLayout llPathTitle = null;  // 경로 화면의 출발지, 도착지 설정 부분

    private LinearLayout llLocation = null;

    private LinearLayout llMapView = null;    // 지도

    private LinearLayout llPathView = null;   // 경로 상세 설명 리스트

    private View vTabMenu = null;

    private View vSearchShadow = null;        // 그림자 뷰

    private View vPathTitleMargin = null;     // 경로 화면의 경로 출발지, 도착지 타이틀 아래의 마진

    // 변수
    private MapNearPoiViewAdapter nearPoiViewAdapter = null;   // 주변 관광지 목록 어댑터

    private LinearLayout llPublicPathDetail = null;
    private LinearLayout llBack = null;

    private LinearLayout llViewPathParent = null;   // 경로, 주변, 지도 리스트의 부모

    public boolean isNearPoiViewClicked = false;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// 지도 화면

    // 공도 경로 목록으로 변경
    public void changeViewToOnPublicRouteClicked(){
        // Every view's visibility is set explicitly, so the screen ends up the same whichever mode
        // came before. A view added to the layout must be set in all four change methods.
        llLeftMenuParent.setVisibility(View.GONE);
        llBack.setVisibility(View.VISIBLE);
        llLocation.setVisibility(View.GONE);
        llSearch.setVisibility(View.GONE);
        llPathTitle.setVisibility(View.VISIBLE);      // 사용자가 선택한 출발지-도착지 탭바 뷰
        vPathTitleMargin.setVisibility(View.VISIBLE); // 사용자가 선택한 출발지-도착지 탭바 뷰 아래 마진
        vSearchShadow.setVisibility(View.VISIBLE);
        mapView.setVisibility(View.GONE);
        llMapView.setVisibility(View.GONE);
        llNearPoiView.setVisibility(View.GONE);
        llPathView.setVisibility(View.GONE);
        llSearchList.setVisibility(View.GONE);
        lvSearch.setVisibility(View.GONE);
        hsCategory.setVisibility(View.GONE);
        // This is the only mode that shows the public route list, and it hides the map view.
        lvPublicPath.setVisibility(View.VISIBLE);
        llPublicPathDetail.setVisibility(View.GONE);
        vTabMenu.setVisibility(View.GONE);
        llViewPathParent.setVisibility(View.GONE);    // 주변, 경로, 지도 탭 뷰의 부모
    } // end changeViewToOnPublicRouteClicked (public method)

    public void changeViewToOnSearch(){
        llLeftMenuParent.setVisibility(View.GONE);
        llBack.setVisibility(View.VISIBLE);
        llLocation.setVisibility(View.GONE);
        llSearch.setVisibility(View.VISIBLE);
        llPathTitle.setVisibility(View.GONE);
        vPathTitleMargin.setVisibility(View.VISIBLE);
        vSearchShadow.setVisibility(View.GONE);
        mapView.setVisibility(View.GONE);
        llMapView.setVisibility(View.GONE);
        llNearPoiView.setVisibility(View.GONE);
        llPathView.setVisibility(View.GONE);
        llSearchList.setVisibility(View.VISIBLE);
        lvSearch.setVisibility(View.VISIBLE);
        hsCategory.setVisibility(View.VISIBLE);
        lvPublicPath.setVisibility(View.GONE);
        llPublicPathDetail.setVisibility(View.GONE);
        vTabMenu.setVisibility(View.GONE);
        llViewPathParent.setVisibility(View.GONE);
    } // end changeViewToOnSearch (public method)

    // 사용자 주변 관광지 목록
    public void changeViewToOnNearPoiViewClicked(){
        llLeftMenuParent.setVisibility(View.GONE);
        llBack.setVisibility(View.VISIBLE);
        llLocation.setVisibility(View.GONE);
        llSearch.setVisibility(View.VISIBLE);
        llPathTitle.setVisibility(View.GONE);
        vPathTitleMargin.setVisibility(View.VISIBLE);
        vSearchShadow.setVisibility(View.GONE);
        mapView.setVisibility(View.GONE);
        llMapView.setVisibility(View.GONE);
        llNearPoiView.setVisibility(View.GONE);
        llPathView.setVisibility(View.GONE);
        llSearchList.setVisibility(View.VISIBLE);
        lvSearch.setVisibility(View.VISIBLE);
        hsCategory.setVisibility(View.VISIBLE);
        lvPublicPath.setVisibility(View.GONE);
        llPublicPathDetail.setVisibility(View.GONE);
        vTabMenu.setVisibility(View.GONE);
        llViewPathParent.setVisibility(View.GONE);

        // The layout matches changeViewToOnSearch exactly. When the flag is false, lvSearch keeps
        // whatever adapter it already had.
        if(isNearPoiViewClicked){
            lvSearch.setAdapter(nearPoiViewAdapter);
        } // end if
    } // end changeViewToOnNearPoiViewClicked (public method)

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// 경로 화면

    // 사용자가 걷기 경로를 선택하였을 시
    public void changeViewToOnWalkingRouteClicked(){
        llLeftMenuParent.setVisibility(View.GONE);
        llBack.setVisibility(View.VISIBLE);
        llLocation.setVisibility(View.GONE);
        llSearch.setVisibility(View.GONE);
        llPathTitle.setVisibility(View.VISIBLE);
        vPathTitleMargin.setVisibility(View.VISIBLE);
        vSearchShadow.setVisibility(View.VISIBLE);
        // This is the only mode that shows the map view.
        mapView.setVisibility(View.VISIBLE);
        llMapView.setVisibility(View.VISIBLE);
        llNearPoiView.setVisibility(View.GONE);
        llPathView.setVisibility(View.GONE);
        llSearchList.setVisibility(View.GONE);
        lvSearch.setVisibility(View.GONE);
        hsCategory.setVisibility(View.GONE);
        lvPublicPath.setVisibility(View.GONE);
        llPublicPathDetail.setVisibility(View.GONE);
        vTabMenu.setVisibility(View.GONE);
        llViewPathParent.setVisibility(View.GONE);
    } // end changeViewToOnWalkingRouteClicked (public method)

    ////////////////////////////////////////////////////////////////////////////////////////////////

    // 4바이트(빅 엔디언)를 정수로 변환
    private int byteToInt(byte b3, byte b2, byte b1, byte b0){
        // Masking each byte with 0xFF stops sign extension. The shifted bytes never overlap, so
        // the additions act like bitwise OR. For example, 0x00,0x00,0x01,0x02 gives 258. If b3 has
        // its top bit set, the result is negative.
        return ((b3 & 0xFF) << 24) + ((b2 & 0xFF) << 16) + ((b1 & 0xFF) << 8) + (b0 & 0xFF);
    } // end byteToInt (private method)

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// 스타일 설정

    private String getRenderThemeFile() {
        return "style.xml";
    } // end getRenderThemeFile (private method)

    private String getRenderThemePrefix() {
        return "";
    } // end getRenderThemePrefix (private method)

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// 센서

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    } // end onAccuracyChanged method

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// 위치

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    // 공도 소요시간 구하기
    public double publicDuration(double latDiff, int distance){
        double duration = 0;

        // Only whether distance is zero matters here; its value never enters the result.
        if(distance==0){
            // 최소 1을 반환
            if(latDiff > 1){
                // This multiplies latDiff by 22.5, so 2.0 gives 45.
                duration = latDiff*1.5*0.015*1000;
                if(duration < 1)
                    duration = 1;
            } else {
                // This multiplies latDiff by 18.75, so 0.02 gives 0.375, which the floor raises to
                // 1. Any negative latDiff also comes back as 1.
                duration = latDiff*1.25*0.015*1000;
                if(duration < 1)
                    duration = 1;
            } // end if - else
        } else {
            // 0.8 이하이면 0 반환
            if(latDiff > 0.8){
                // This multiplies latDiff by 3, so 1.0 gives 3.0.
                duration = latDiff*1.5*0.002*1000;
            } // end if
        } //end if - else

        return duration;
    } // end publicDuration

} // end MapActivity class
