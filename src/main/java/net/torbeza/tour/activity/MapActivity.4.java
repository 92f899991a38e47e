package net.torbeza.tour.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapNearPoiViewAdapter;
import net.torbeza.tour.adapter.MapRecentWordAdapter;
import net.torbeza.tour.adapter.MapSearchAdapter;
import net.torbeza.tour.adapter.MapSearchAutoCompleteAdapter;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.CommonMarker;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.input.ScaleListener;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * 지도 화면
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {
    public Application application = null;      
    private EditText etSearch = null;	     
    private LinearLayout llNearPoiView = null;
    private LinearLayout llLeftMenuParent = null;	    
    private LinearLayout llSearch = null;								// 검색	    
    private LinearLayout llSearchRoot = null;							// 검색	    
    private ListView lvSearch = null;									// 검색 목록 보여주기
    private ListView lvPublicPath = null;								// 경로 보여주기
    private LinearLayout llMapSearchFooter = null;						// 검색 푸터
    private LinearLayout llPublicPathFooter = null;						// 경로 푸터
    private LinearLayout llSearchList = null;
    private HorizontalScrollView hsCategory = null;
    private LinearLayout llPathTitle = null;
    private TextView tvPathTitle = null;
    private LinearLayout llLocation = null;
    private LinearLayout llMapView = null;
    private LinearLayout llPathView = null;
    private TextView tvPath = null;
    private LinearLayout llMapTab = null;
    private LinearLayout llMetroTab = null;	        
    private LinearLayout llBusTab = null;	        
    private LinearLayout llRecommendTab = null;	    
    private LinearLayout llFavoriteTab = null;
    private ScrollView svPublicPathRoute = null;
    private View vTabMenu = null;	    
    private View vSearchShadow = null;	    
    private View vPathTitleMargin = null;
    private GPSTracker gps = null;
    private ScaleListener sl = null;

    private MapSearchAdapter searchAdapter = null;
    private MapRecentWordAdapter recentWordAdapter = null;
    private MapSearchAutoCompleteAdapter searchAutoCompleteAdapter = null;
    private MapNearPoiViewAdapter nearPoiViewAdapter = null;
    // 주소 검색 결과의 주소 텍스트 (검색 로그 시에 사용)
    private String addressSearchText = ""; 			
    private boolean searchLogState = false;
    private String searchLogWord = "";
    
    private DataTable pois = null;                      // POI 정보
    private DataTable updatePois = null;
    private byte[] poiLocs = null;                      // POI 위치 정보
    private byte[] stationExits = null;
    private byte[] busStations = null;
    private byte[] metroVertexes = null;
    private byte[] metroEdges = null;        
    private DataTable metroLines = null;
    private byte[] busLines = null;
    private byte[] busSLs = null;
    private byte[] busStationDuration = null;
    private ArrayList<String> walkingRouteFormat = null;
    private ArrayList<String> carRouteFormat = null;
    private ArrayList<String> bikeRouteFormat = null;
    
    private DataTable search = null;                    // 검색 테이블
    private DataTable addressPois = null;
    private DataTable favorite = null;                  // 즐겨찾기 테이블
    private DataTable recommend = null;                 // 추천 정보 테이블
    private DataTable recommends = null;                // 추천 코스 테이블
    
    private Handler hdProcess = null;
    private boolean isThreadValid = true;
    
    private DataTable recentSearchWord = null;
    private boolean recentKeywordLogState = false;       // 일반 검색 로그 state 
    
    private LinearLayout llContentType1 = null;
    private LinearLayout llContentType2 = null;
    private LinearLayout llContentType3 = null;
    private LinearLayout llContentType4 = null;
    private LinearLayout llContentType5 = null;
    private LinearLayout llContentType6 = null;
    private LinearLayout llContentType7 = null;
    private LinearLayout llContentType8 = null;
    private LinearLayout llContentType9 = null;
    private LinearLayout llContentType10 = null;
    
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
    
	private TextView tvViewPath = null;
	private ImageView ivSearch = null;

    private ImageView ivSearchClear = null;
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
    private LinearLayout llBadgeNew = null;
    private TextView otOpenStreetMap = null;
    
    private CommonMarker searchMarker = null;
    private DisplayMetrics dm = null;
    
    private List<Layer> poiLayer = null;                // POI 버퍼 Layer
    private List<Layer> poiLayerBefore = null;          // POI 버퍼 Layer (업데이트 비교용)
    private List<Layer> captionLayer = null;            // Text 버퍼 Layer
    private List<Layer> pathLayer = null;               // 경로 버퍼 Layer
    private List<Layer> favoriteLayer = null;           // 즐겨찾기 버퍼 Layer
    private List<Layer> favoriteLayerBefore = null;     // 즐겨찾기 버퍼 Layer (업데이트 비교용)
    private List<Layer> eventPoiLayer = null;           // GPS 이벤트 버퍼 Layer
    private List<Layer> eventPoiLayerBefore = null;     // GPS 이벤트 버퍼 Layer (업데이트 비교용)
    
    private float currentLat = 0;                       // 처음 좌표
    private float currentLon = 0;						// 처음 좌표의 Longitude
    private int currentZoom = 0;                        // 지도 다시 로딩 확인용 줌 정보
    
    private LatLong currentLocation = null;
    private boolean userUpdateLocation = false;
    private boolean locationUpdateLogged = false;
    private boolean mapZoomLogged = false;
    
    private Sensor accelerometer = null;
    private Sensor magnetometer = null;
    private boolean mapMoving = false;
    private boolean zooming = false;
    private int zoomBefore = 0;
    
    private ScaleGestureDetector gestureDetector;
    private SensorManager mSensorManager;
    private Resources res = null;
    
    /**
     * Builds the whole map screen. Lookups, listeners and the search handler are wired in the
     * order they appear, so a view must be found before any listener body touches it at run time.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(final Bundle savedInstanceState) {   
    	super.onCreate(savedInstanceState);
    	overridePendingTransition(0, 0);
    	// All strings and colours on this screen come from res, the locale-specific Resources,
    	// rather than getResources(), so they follow the user's chosen language.
    	res = Utils.getCurrentLocaleResources(this);
        // In the onCreate() method, disable the hardware acceleration for this View.
    	mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	    
        this.application = (Application) this.getApplicationContext();  // 메인 Application Class
        // The application keeps a reference to this instance, so other screens reach the live map
        // through it.
        this.application.setMapActivity(this);                          // Main Activity 연결       
        this.dm = this.res.getDisplayMetrics();                            // 단말 DPI 설정
        // 지도 관련 변수 초기화
        this.poiLayer = new java.util.ArrayList<Layer>();
        this.poiLayerBefore = new java.util.ArrayList<Layer>();
        this.captionLayer = new java.util.ArrayList<Layer>();
        this.pathLayer = new java.util.ArrayList<Layer>();
        this.favoriteLayer = new java.util.ArrayList<Layer>();
        this.favoriteLayerBefore = new java.util.ArrayList<Layer>();
        this.eventPoiLayer = new java.util.ArrayList<Layer>();
        this.eventPoiLayerBefore = new java.util.ArrayList<Layer>();
        
        this.search = new DataTable();        
        this.addressPois = new DataTable();
        this.favorite = new DataTable();
        this.recommend = new DataTable();
        this.recommends = this.application.getRecommends();
        this.pois = this.application.getPois();              
        this.updatePois = new DataTable();
        this.poiLocs = this.application.getPoiLocs();
        this.stationExits = this.application.getStationExits();
        this.busStations = this.application.getBusStations();
        this.walkingRouteFormat = this.application.getWalkingRouteFormat();
        this.carRouteFormat = this.application.getCarRouteFormat();
        this.bikeRouteFormat = this.application.getBikeRouteFormat();
        this.recentSearchWord = new DataTable();
        this.metroVertexes = this.application.getMetroVertex();
        this.metroEdges = this.application.getMetroEdge();
        this.metroLines = this.application.getMetroLines();
        this.busLines = this.application.getBusLines();
        this.busSLs = this.application.getBusSL();
        this.busStationDuration = this.application.getBusStationDuration();
        this.publicPath = new DataTable();
        this.publicPathStarts = new DataTable();
        this.publicPathEnds = new DataTable();
        this.publicPathResultAll = new LinkedHashMap<>();
        this.publicPathResultAllT = new LinkedHashMap<>();
        this.publicPathBusStarts = new DataTable();
        this.publicPathBusEnds = new DataTable();
        this.publicPathBusResultAll = new DataTable();
        
        // The activity is passed as both the context and the LocationListener it implements.
        this.gps = new GPSTracker(this,this);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);        
        
        // parseDouble throws NumberFormatException if the stored value is not numeric, and
        // NullPointerException if it is null.
        double lat = Double.parseDouble(this.application.getCurrentLat());
		double lon = Double.parseDouble(this.application.getCurrentLon());        
	   	// Only a strictly positive latitude counts as a known position. Zero or any southern value
	   	// leaves currentLocation null, and code further down skips location logging in that case.
	   	if(lat > 0) {
	   		this.currentLocation = new LatLong(lat,lon);
	   	}
        
        this.progressDialog = new ProgressDialog(MapActivity.this);
        
        this.llContentType1 = (LinearLayout) findViewById(R.id.llContentType1);
        this.llContentType2 = (LinearLayout) findViewById(R.id.llContentType2);
        this.llContentType3 = (LinearLayout) findViewById(R.id.llContentType3);
        this.llContentType4 = (LinearLayout) findViewById(R.id.llContentType4);
        this.llContentType5 = (LinearLayout) findViewById(R.id.llContentType5);
        this.llContentType6 = (LinearLayout) findViewById(R.id.llContentType6);
        this.llContentType7 = (LinearLayout) findViewById(R.id.llContentType7);
        this.llContentType8 = (LinearLayout) findViewById(R.id.llContentType8);
        this.llContentType9 = (LinearLayout) findViewById(R.id.llContentType9);
        this.llContentType10 = (LinearLayout) findViewById(R.id.llContentType10);
        this.tvContentType1 = (TextView) findViewById(R.id.tvContentType1);
        this.tvContentType2 = (TextView) findViewById(R.id.tvContentType2);
        this.tvContentType3 = (TextView) findViewById(R.id.tvContentType3);
        this.tvContentType4 = (TextView) findViewById(R.id.tvContentType4);
        this.tvContentType5 = (TextView) findViewById(R.id.tvContentType5);
        this.tvContentType6 = (TextView) findViewById(R.id.tvContentType6);
        this.tvContentType7 = (TextView) findViewById(R.id.tvContentType7);
        this.tvContentType8 = (TextView) findViewById(R.id.tvContentType8);
        this.tvContentType9 = (TextView) findViewById(R.id.tvContentType9);
        this.tvContentType10 = (TextView) findViewById(R.id.tvContentType10);
        this.ivContentType1 = (ImageView) findViewById(R.id.ivContentType1);
        this.ivContentType2 = (ImageView) findViewById(R.id.ivContentType2);
        this.ivContentType3 = (ImageView) findViewById(R.id.ivContentType3);
        this.ivContentType4 = (ImageView) findViewById(R.id.ivContentType4);
        this.ivContentType5 = (ImageView) findViewById(R.id.ivContentType5);
        this.ivContentType6 = (ImageView) findViewById(R.id.ivContentType6);
        this.ivContentType7 = (ImageView) findViewById(R.id.ivContentType7);
        this.ivContentType8 = (ImageView) findViewById(R.id.ivContentType8);
        this.ivContentType9 = (ImageView) findViewById(R.id.ivContentType9);
        this.ivContentType10 = (ImageView) findViewById(R.id.ivContentType10);
        loadContentType();
        
        this.llNearPoiView = (LinearLayout)findViewById(R.id.llNearPoiView);
        this.ivSearchClear = (ImageView)findViewById(R.id.ivSearchClear);
        this.llLeftMenuParent = (LinearLayout)findViewById(R.id.llLeftMenuParent);
        this.ivSearch = (ImageView) findViewById(R.id.ivSearch);
        this.etSearch = (EditText)findViewById(R.id.etSearch);
        this.vSearchShadow = findViewById(R.id.vSearchShadow);
        this.llSearchRoot = (LinearLayout)findViewById(R.id.llSearchRoot);
        this.vPathTitleMargin = (View)findViewById(R.id.vPathTitleMargin);
        
        this.nearPoiViewAdapter = new MapNearPoiViewAdapter(this);
        this.llNearPoiView.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		// Set before the adapter swap. The focus, text and search-box listeners read this
        		// flag to keep nearPoiViewAdapter in the list instead of replacing it.
        		isNearPoiViewClicked = true;
        		changeViewToOnNearPoiViewClicked();
        		lvSearch.setAdapter(nearPoiViewAdapter);
        		lvSearch.requestLayout();
        		searchContentType(1);
        		// No position is known until a positive latitude has been stored, so the near-POI
        		// log is skipped until then.
        		if(currentLocation != null) {
        			application.action("132",String.valueOf(nearPoi( (float)currentLocation.latitude, (float)currentLocation.longitude)),true);
        		}
    		}
        });
        
        this.llLeftMenuParent.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				showMainMenu();
			}
		});
        
        this.llBadgeNew = (LinearLayout) findViewById(R.id.llBadgeNew);
	    this.application.getNewMenuBadge();
	    etSearch.setHint(res.getString(R.string.m0012));
	    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);	    
	    etSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Action 810 is logged only when the box is empty and the result list is
					// hidden, which happens on a fresh entry into search. Otherwise the clear
					// button is shown.
					if(etSearch.getText().toString().isEmpty() && llSearchList.getVisibility() == View.GONE)
						application.action("810", "0", true);
					else
						ivSearchClear.setVisibility(View.VISIBLE);
				    changeViewToOnSearch();
				    hsCategory.setVisibility(View.GONE);
				    if (etSearch.getText().toString().isEmpty() == false){
				    	if(searchAutoCompleteAdapter==null)
				    		searchAutoCompleteAdapter = new MapSearchAutoCompleteAdapter(MapActivity.this);						
						lvSearch.setAdapter(searchAutoCompleteAdapter);
						searchAutoCompleteAdapter.notifyDataSetChanged();
						lvSearch.requestLayout();
						llMapSearchFooter.setVisibility(View.GONE);
						llSearchList.setBackgroundColor(Color.parseColor("#ffffff"));
						searchContentType(1);
						if(ivSearchClear.getVisibility() == View.INVISIBLE && etSearch.hasFocus())
	            			ivSearchClear.setVisibility(View.VISIBLE);	
					} else {
						if(recentWordAdapter==null)
							recentWordAdapter = new MapRecentWordAdapter(MapActivity.this);
						lvSearch.setAdapter(recentWordAdapter);
						recentWordAdapter.notifyDataSetChanged();
						lvSearch.requestLayout();
						llMapSearchFooter.setVisibility(View.GONE);
						llSearchList.setBackgroundColor(Color.parseColor("#ffffff"));
						loadRecentSearchWordFromDb();
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	            	}
					
					changeEtSearchToFocusIn();
				} else {
					ivSearchClear.setVisibility(View.INVISIBLE);
					if(llLocation.getVisibility() == View.VISIBLE) {
						changeEtSearchToFocusOut();
					}
					
					// On focus loss the list goes back to search results, unless the near-POI view
					// is active.
					if(!isNearPoiViewClicked) {
						lvSearch.setAdapter(searchAdapter);				
					} else {
						lvSearch.setAdapter(nearPoiViewAdapter);				
					}
				}
			}
		});
	    
	    etSearch.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The action fires only on ACTION_DOWN, so the matching key-up does not submit the
				// search a second time.
				if (((keyCode == EditorInfo.IME_ACTION_SEARCH) || (keyCode == EditorInfo.IME_ACTION_DONE) || (keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_ENTER)) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				    vSearchShadow.setVisibility(View.GONE);
				    // This is set just before the check below, so the recent word is added only
				    // when results exist and the trimmed text equals searchLogWord. searchLogWord
				    // is stored untrimmed, so text with surrounding spaces never matches.
				    recentKeywordLogState = true;
				    if(etSearch.getText().toString().trim().length() > 0) {
				    	// Recent Keyword
					    if(recentKeywordLogState && search!=null && search.size() > 0&& searchLogWord.equals(etSearch.getText().toString().trim())) {
				            recentKeywordLogState = false;
				            addRecentSearchWord(etSearch.getText().toString(), -1, 0.0f, 0.0f);
					    }
					    
					    // searchLogState is reset to false on every text change. Actions 800 and
					    // 801 are therefore logged once per distinct input, however many times it
					    // is submitted.
					    if(!searchLogState) {
						    searchLogState = true;
				        	if(search != null &&search.size() > 0 && addressSearchText.length() > 0) {
				        		application.action("800", "1," +etSearch.getText().toString().trim(),false);
				        	} else if(search != null && search.size() > 0) {
				        		application.action("800", "0," +etSearch.getText().toString().trim(),false);
				        	} else {
				        		application.action("801", "0," +etSearch.getText().toString().trim(),false);
				        	}
					    }
					    // Unlike 800/801, actions 102, 100 and 101 are logged on every submit. 102
					    // also carries the address text after a ";".
					    if(search != null && search.size() > 0 && addressSearchText.length() > 0) {
					    	application.action("102", etSearch.getText().toString().trim()+";"+addressSearchText,true);					    	
				        } else if(search != null && search.size() > 0) {
				        	application.action("100", etSearch.getText().toString().trim(),true);					    	
				        } else {
				        	application.action("101", etSearch.getText().toString().trim(),true);					    	
				        }
				    }
				    
				    toast(R.string.m0031);
				    
		        	hsCategory.setVisibility(View.VISIBLE);
		        	llMapSearchFooter.setVisibility(View.VISIBLE);
		        	llSearchList.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
					searchContentType(1);
		        	etSearch.clearFocus();
				    return true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					onBackPressed();
					return true;
				}
				return false;
			}			
		});
	    
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Blank or whitespace-only input takes the else branch and shows recent words
				// instead of searching.
				String str = s.toString();
				if(str.trim().length() > 0) {
            		int address = Utils.isAddress(str, application.getUserLang());
            		changeEtSearchToFocusIn();
            		searchLogWord = s.toString();
            		searchLogState = false;
            		boolean addressNoMatching = Utils.checkAddress(str, application.getUserLang());
            		if(searchAutoCompleteAdapter==null)
            			searchAutoCompleteAdapter = new MapSearchAutoCompleteAdapter(MapActivity.this);						
					lvSearch.setAdapter(searchAutoCompleteAdapter);
	            	searchAutoCompleteAdapter.notifyDataSetChanged();
	            	lvSearch.requestLayout();
	            	llMapSearchFooter.setVisibility(View.GONE);
            		// Utils.isAddress must be positive and checkAddress false to take the address
            		// path. When checkAddress is true, a toast is shown and the text is searched
            		// as an ordinary keyword.
            		if(address > 0 && addressNoMatching == false) {
            			// Debounce. Any pending search message is dropped and a new one is queued
            			// with a snapshot of the text. hdProcess runs onSearch only if the box
            			// still holds that exact text when the message arrives. Address input
            			// waits 300 ms; plain input waits 200 ms.
            			isThreadValid = false;                			
                    	hdProcess.removeMessages(0);
            			Message msg = new Message();
                		msg.what = 0;
                		msg.obj = etSearch.getText().toString();
                		hdProcess.sendMessageDelayed(msg, 300);
                		
                		// 주소 검색 로그는 3초 뒤에 남긴다
                		if(str.trim().length() > 0) {
                			// Each qualifying keystroke posts its own 3000 ms log runnable with
                			// the string captured at that moment. None are removed here, so
                			// searchAddressLog and searchLog receive every intermediate string in
                			// order.
                			new Handler().postDelayed(new Runnable() {	
                	            public void run() {   
                	            	searchAddressLog(str);
                	            }
                	        }, 3000);
                		}
            		} else {
            			// 주소 일치하지 않음 표시
            			if(addressNoMatching)
            				toast(R.string.m0061);
            			isThreadValid = false;                			
                    	hdProcess.removeMessages(0);
            			Message msg = new Message();
                		msg.what = 0;
                		msg.obj = etSearch.getText().toString();
                		hdProcess.sendMessageDelayed(msg, 200);
                		
                		// 일반 검색 로그는 3초 뒤에 남긴다
                		if(str.trim().length() > 0) {
                			new Handler().postDelayed(new Runnable() {	
                	            public void run() {   
                	            	searchLog(str);
                	            }
                	        }, 3000);
                		}
            		}
				} else {
					if(recentWordAdapter==null)
						recentWordAdapter = new MapRecentWordAdapter(MapActivity.this);
					
					// Empty input shows recent words and reloads them from the database. The
					// footer is hidden and the list background is white.
					recentWordAdapter.notifyDataSetChanged();
					if(!isNearPoiViewClicked) {
						lvSearch.setAdapter(recentWordAdapter);
					} else {
						lvSearch.setAdapter(nearPoiViewAdapter);
					    changeViewToOnNearPoiViewClicked();
					}
					lvSearch.requestLayout();
					llMapSearchFooter.setVisibility(View.GONE);
	            	llSearchList.setBackgroundColor(Color.parseColor("#ffffff"));
	            	loadRecentSearchWordFromDb();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {	
				// The clear button shows only when the text is not blank and the box has focus.
				if(etSearch.getText().toString().trim().length() > 0 && etSearch.hasFocus()){
					ivSearchClear.setVisibility(View.VISIBLE);
				} else {
					ivSearchClear.setVisibility(View.INVISIBLE);
				}
			}
		}); 
		
		this.ivSearchClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting null empties the box. This triggers onTextChanged, which switches the
				// list back to recent words.
				etSearch.setText(null);								
			}
		});
		
	    etSearch.setOnEditorActionListener(new  OnEditorActionListener() { 
		    @Override 
		    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
		    	// Returning false for any other action lets the IME's default handling run.
		    	if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) { 
		    		recentKeywordLogState = true;
		    		if(etSearch.getText().toString().trim().length() > 0) {
		    			// Recent Keyword
		    			if(recentKeywordLogState && search!=null && search.size() > 0&& searchLogWord.equals(etSearch.getText().toString().trim())) {
				            recentKeywordLogState = false;
				            addRecentSearchWord(etSearch.getText().toString(), -1, 0.0f, 0.0f);
		    			}
		    			if(!searchLogState) {
						    searchLogState = true;
			    			if(search != null &&search.size() > 0 && addressSearchText.length() > 0) {
			        			application.action("800", "1," +etSearch.getText().toString().trim(),false);
			        		} else if(search != null && search.size() > 0) {
			        			application.action("800", "0," +etSearch.getText().toString().trim(),false);
			        		} else {
			        			application.action("801", "0," +etSearch.getText().toString().trim(),false);
			        		}
		    			}
		    			if(search != null && search.size() > 0 && addressSearchText.length() > 0) {
		        			application.action("102", etSearch.getText().toString().trim()+";"+addressSearchText,true);					    	
			        	} else if(search != null && search.size() > 0) {
			        		application.action("100", etSearch.getText().toString().trim(),true);					    	
			        	} else {
			        		application.action("101", etSearch.getText().toString().trim(),true);					    	
			        	}
		    		}
		    		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				    
				    toast(R.string.m0031);
				    
		        	hsCategory.setVisibility(View.VISIBLE);
		        	// A new search adapter is built on each submit. It is attached only when the
		        	// near-POI view is not active.
		        	searchAdapter = new MapSearchAdapter(MapActivity.this);
		        	searchAdapter.notifyDataSetChanged();
		        	if(!isNearPoiViewClicked)
		        		lvSearch.setAdapter(searchAdapter);
					lvSearch.requestLayout();
		        	llMapSearchFooter.setVisibility(View.VISIBLE);
		        	llSearchList.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
		        	searchContentType(1);
		        	etSearch.clearFocus();
				} else {
				    return false; 
				} 
				return true;
		    } 
	    });
	    
	    this.llSearch = (LinearLayout)findViewById(R.id.llSearch);
	    this.llSearch.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				etSearch.requestFocus();
			    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			    imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
			    changeViewToOnSearch();
			    hsCategory.setVisibility(View.GONE);
			    if (etSearch.getText().toString().trim().length() > 0){
			    	// The adapters are recreated on every tap, but they replace the list's adapter
			    	// only when the near-POI view is not active.
			    	searchAutoCompleteAdapter = new MapSearchAutoCompleteAdapter(MapActivity.this);
			    	searchAutoCompleteAdapter.notifyDataSetChanged();
			    	if(!isNearPoiViewClicked)
			    		lvSearch.setAdapter(searchAutoCompleteAdapter);
			    	lvSearch.requestLayout();
	            	llMapSearchFooter.setVisibility(View.GONE);
	            	llSearchList.setBackgroundColor(Color.parseColor("#ffffff"));
	            	searchContentType(1);
				} else {
					recentWordAdapter = new MapRecentWordAdapter(MapActivity.this);
	            	recentWordAdapter.notifyDataSetChanged();
	            	if(!isNearPoiViewClicked)
	            		lvSearch.setAdapter(recentWordAdapter);
	            	lvSearch.requestLayout();
			    	llMapSearchFooter.setVisibility(View.GONE);
	            	llSearchList.setBackgroundColor(Color.parseColor("#ffffff"));
	            	loadRecentSearchWordFromDb();
				}
			}
		});
	    
	    this.llBack = (LinearLayout)findViewById(R.id.llBack);
	    this.llBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 검색창 텍스트가 없고 분류 카테고리가 보이는 검색 목록 화면이면 주변 POI 보기 상태를 해제
                if(llLocation.getVisibility() == View.GONE && llLeftMenuParent.getVisibility() == View.GONE && hsCategory.getVisibility() == View.VISIBLE && etSearch.getVisibility() == View.VISIBLE
                									&& etSearch.getText().toString().isEmpty()){
                	isNearPoiViewClicked = false;
                }
				// The search marker is removed from the map layers before process(2) runs, so it
				// never outlives the back step.
				if(searchMarker!=null){
					mapView.getLayerManager().getLayers().remove(searchMarker);
					searchMarker = null;
				}
				process(2);
				
			}
		});
	    
	    this.tvViewPath = (TextView)findViewById(R.id.tvViewPath);
	    this.llViewPathParent = (LinearLayout)findViewById(R.id.llViewPathParent);
	    this.llViewPathParent.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Logs column 0 of the most recently chosen POI's row together with the current
				// search text. The POI index must be valid for pois.
				application.action("187", ((DataRow) pois.get(application.getLatestPoiIndex())).get(0)
							+ "," + etSearch.getText().toString(), true);
				viewPathIndex(application.getLatestPoiIndex(), -1);
				llViewPathParentFlag = true;
			}
		});	    
	    this.llPathTitle = (LinearLayout)findViewById(R.id.llPathTitle);
	    this.tvPathTitle = (TextView)findViewById(R.id.tvPathTitle);
	    this.llSearchList = (LinearLayout)findViewById(R.id.llSearchList);
	    this.hsCategory = (HorizontalScrollView)findViewById(R.id.hsCategory);
	    this.llMapView = (LinearLayout)findViewById(R.id.llMapView);
	    this.llLocation = (LinearLayout)findViewById(R.id.llLocation);
	    this.llLocation.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both flags are set before process(1) so that it sees a user-requested location
				// update that has not yet been logged.
				userUpdateLocation = true;
				locationUpdateLogged = false;
				process(1);
			}
		});
	    
	    this.tvPath = (TextView)findViewById(R.id.tvPath);
	    this.llPathView = (LinearLayout)findViewById(R.id.llPathView);
	    this.llPathView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    llNearPoiView.setVisibility(View.GONE);
				setLogState(false);
				Intent intentBest = new Intent(MapActivity.this, MapPathActivity.class);
                // Zero coordinates and empty title and id open the path screen with no destination
                // preset.
                intentBest.putExtra("endTitle", "");
                intentBest.putExtra(
                   "endLat", "0");
                intentBest.putExtra("endLon", "0");
                intentBest.putExtra("endPoiId", "");
                startActivity(intentBest);
                application.action("450", "", true);
			}
		});
	    
	    this.vTabMenu = (View)findViewById(R.id.tab_menu);
		((TextView) vTabMenu.findViewById(R.id.tvMapTap)).setTextColor(res.getColor(R.color.MainColor));
		((ImageView)vTabMenu.findViewById(R.id.ivMapTap)).setImageResource(R.drawable.n_btn_map);
	    this.llMapTab = (LinearLayout)vTabMenu.findViewById(R.id.llMapTap);
	    this.llMapTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tab switch happens only while a main activity is registered. The tab action
				// is logged either way.
				if(application.getMainActivity() != null){
					setLogState(false);
					application.getMainActivity().menuSelect(0);
				}
				application.action("440", "0", true);
			}				 
		});
	    
	    this.llMetroTab = (LinearLayout)vTabMenu.findViewById(R.id.llMetroTap);
	    this.llMetroTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(application.getMainActivity() != null){
					setLogState(false);
					application.getMainActivity().menuSelect(1);
				}
				application.action("441", "0", true);
			}				 
		});
	    
	    this.llBusTab = (LinearLayout)vTabMenu.findViewById(R.id.llBusTap);
	    this.llBusTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(application.getMainActivity() != null){
					setLogState(false);
					application.getMainActivity().menuSelect(2);
				}
				application.action("442", "0", true);
			}
		});
	    
	    this.llFavoriteTab = (LinearLayout)vTabMenu.findViewById(R.id.llFavoriteTap);
	    this.llFavoriteTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(application.getMainActivity() != null){
					setLogState(false);
					application.getMainActivity().menuSelect(3);
				}
				application.action("443", "0", true);
				application.clearTabBarBadge();
			}
		});
	    
	    this.llRecommendTab = (LinearLayout)vTabMenu.findViewById(R.id.llRecommendTap);
	    this.llRecommendTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(application.getMainActivity() != null){
					setLogState(false);
					application.getMainActivity().menuSelect(4);
				}
				application.action("444", "0", true);
				application.clearTabBarBadge();
			}
		});
	    
	    // 검색 목록 리스트 뷰
	    this.lvSearch = (ListView)findViewById(R.id.lvSearch);	    
	    // The footer is inflated without a parent and added before any setAdapter call. ListView
	    // before Android 4.4 rejects addFooterView after an adapter is set.
	    this.llMapSearchFooter = (LinearLayout)LayoutInflater.from(MapActivity.this).inflate(R.layout.list_footer, null, false);
	    this.lvSearch.addFooterView(llMapSearchFooter);
	    // Returning false leaves scrolling and item clicks to the list. This listener only records
	    // the recent word and hides the keyboard.
	    this.lvSearch.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 최근 검색 일때 Recent Keyword에 add
				if(etSearch.getText().toString().trim().length() > 0) {
					// Recent Keyword
				    if(recentKeywordLogState && search!=null && search.size() > 0&& searchLogWord.equals(etSearch.getText().toString().trim())) {
			            recentKeywordLogState = false;
			            addRecentSearchWord(etSearch.getText().toString(), -1, 0.0f, 0.0f);
				    }
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				return false;
			}
		});
	    
	    // 경로 찾기 목록 리스트 뷰
	    this.lvPublicPath = (ListView)findViewById(R.id.lvPublicPath);
	    this.svPublicPathRoute = (ScrollView)findViewById(R.id.svPublicPathRoute);
	    this.llPublicPathFooter = (LinearLayout)LayoutInflater.from(MapActivity.this).inflate(R.layout.list_footer, null, false);
	    this.lvPublicPath.addFooterView(llPublicPathFooter); 
	    this.llPublicPathDetail = (LinearLayout)findViewById(R.id.llPublicPathDetail);	    
	    this.llPublicPathRoute = (LinearLayout)findViewById(R.id.llPublicPathRoute);
	    
	    // 지도 관련
	    this.mapView.setBuiltInZoomControls(false);
	    
	    // 핀치 줌이 끝나면 화면 영역을 갱신
        this.sl = new ScaleListener(this.mapView.getModel().mapViewPosition){
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            	updateBoundingBox();
            }          
        };
        this.gestureDetector = new ScaleGestureDetector(this,sl);
	    
	    this.mapView.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 0xff equals MotionEvent.ACTION_MASK. Masking strips the pointer index, so
				// multi-touch moves still compare as 2 (ACTION_MOVE) and ups as 1 (ACTION_UP).
				final int ACTION_MASK = 0xff;
			    int touchaction = event.getAction() & ACTION_MASK;
			    byte currentZoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();			    
				if(touchaction == 2) {		// Touch Moving
					// zoomBefore == 0 marks the start of a gesture. The first move records the
					// zoom level, and any later level change during the same gesture sets zooming.
					if(zooming == false && zoomBefore == 0) {
						zoomBefore = currentZoomLevel;
					}					
					if(zoomBefore != currentZoomLevel) {
						zooming = true;
					}
					if(currentLat != 0 && currentLon != 0 && currentZoom == currentZoomLevel){
						long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
						float moveLat = (float) mapView.getModel().mapViewPosition.getCenter().latitude;
						float moveLon = (float) mapView.getModel().mapViewPosition.getCenter().longitude;
						double distance = Utils.distFrom(currentLat,currentLon,moveLat,moveLon);
						double pixel = MercatorProjection.metersToPixels(distance, moveLat, mapSize);
					}
				}
				if (touchaction == 1) { 	// Touch Up
					// Waits 500 ms after the finger lifts, then calls regionUpdate on a background
					// thread. Any exception, including an interrupt, is discarded.
					new Thread() {
			            public void run() {
			                try {
			                	sleep(500);
			                	regionUpdate(1, false);
			                } catch (Exception e) {}
			            }
        			}.start();					
				}
				// The event goes to the map first and then to the pinch detector. Returning true
				// consumes it, so no other view handles map touches.
				mapView.onTouchEvent(event);	
				gestureDetector.onTouchEvent(event);
				
				// The gesture state is reset only after both consumers have seen the up event, so
				// the next gesture starts with zoomBefore == 0.
				if(touchaction == 1) { 
					zooming = false;
					zoomBefore = 0;
					mapMoving = false;
				}
				return true;
			}			
		});
	    
	    // Created on the main thread, so messages run on the UI thread. The text watcher above
	    // uses hdProcess, so it must exist before any text change reaches that watcher.
	    hdProcess = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
		    	// what 0 is a debounced search; what 1 logs action 140 and marks the zoom as
		    	// logged.
		    	if(msg.what == 0){
		    		// A stale message whose text no longer matches the box is dropped.
		    		// isThreadValid stays false until a matching message arrives.
		    		if(String.valueOf(msg.obj).equals(etSearch.getText().toString())) {
		    			isThreadValid = true;
	                	onSearch(etSearch.getText().toString());
		    		}
				} else if(msg.what == 1) {
					application.action("140", "", true);
					mapZoomLogged = true;
				}
			}        				
		};
		
		// Built on the application context rather than the activity. It is not started here.
		locationClient = new LocationClient(application);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度,默认值gcj02
        option.setPriority(1);
        option.setScanSpan(2000);//设置发起定位请求的间隔时间为2000ms
        option.setIsNeedAddress(false);
        option.setIgnoreKillProcess(true);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
             @Override
	            public void onReceiveLocation(BDLocation location) {
            	 // Only GPS and network fixes reach onLocationLoad. Every other result type,
            	 // including failures, is ignored.
            	 if (location.getLocType() == BDLocation.TypeGpsLocation){
            		 onLocationLoad(location);
            	 } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
            		 onLocationLoad(location);
            	 }
            }
        });
        // Alpha 00 makes the shadow fully transparent, so only the radius setting is applied. 5 dp
        // becomes 10 px at density 2.0, and the int cast truncates fractional pixels.
        int shadowColor = Color.parseColor("#00000000");
        int shadowRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        int color = res.getColor(R.color.OpenStreetMapTextColor);
        this.otOpenStreetMap = (TextView)findViewById(R.id.otOpenStreetMap);
        this.otOpenStreetMap.setShadowLayer(shadowRadius,0.0f, 0.0f, shadowColor);
        this.otOpenStreetMap.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);        
        this.otOpenStreetMap.setTextColor(color);
        this.otOpenStreetMap.setGravity(Gravity.RIGHT);

        // The first region load runs synchronously on the main thread. Later loads after touches
        // run on a background thread.
        this.regionUpdate(1, false);
    	// searchAdapter is only created here. The list keeps whatever adapter the listeners set
    	// later.
    	this.searchAdapter = new MapSearchAdapter(MapActivity.this);	    	    
    
	    // 즐겨찾기 가져오기
	    this.loadFavoriteFromDb();
	    // POI 화면에 뿌려주기
	    this.dataChange();
	}
}
