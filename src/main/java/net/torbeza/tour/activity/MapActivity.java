package net.torbeza.tour.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapNearPoiViewAdapter;
import net.torbeza.tour.adapter.MapPublicPathAdapter;
import net.torbeza.tour.adapter.MapRecentWordAdapter;
import net.torbeza.tour.adapter.MapSearchAdapter;
import net.torbeza.tour.adapter.MapSearchAutoCompleteAdapter;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataSet;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.Edge;
import net.torbeza.tour.utility.GPSTracker;
import net.torbeza.tour.utility.GeoPoint;
import net.torbeza.tour.utility.GeoTrans;
import net.torbeza.tour.utility.PoiItem;
import net.torbeza.tour.utility.SearchItem;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.utility.VertexQueue;
import net.torbeza.tour.webservice.WebService;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.webservice.WebServiceThread;
import net.torbeza.tour.webservice.WebServiceThreadXml;
import net.torbeza.tour.widget.CaptionMarker;
import net.torbeza.tour.widget.CommonMarker;
import net.torbeza.tour.widget.DrawPoint;
import net.torbeza.tour.widget.RotatingMarker;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.input.ScaleListener;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/**
 * Map screen activity. Holds the view references, adapters, map layers,
 * location and search state, and public transit and route planning state
 * used across the screen.
 * <p>
 * Main map screen. It draws the offline map with a map boundary, handles search and favorites,
 * follows the current location, and logs foreground and background periods.
 * <p>
 * 지도 화면
 * <p>
 * 지도(참조) 클래스
 * <p>
 * 지도 화면 데이터 처리
 * <p>
 * MapActivity Class
 * Map Application Main Class
 * <p>
 * Location, sensor and render-theme menu callbacks all arrive on this activity instance.
 * <p>
 * Map screen: search, favorites, recent search words and route endpoints. Map-wide POI coordinates
 * are read from the packed poiLocs byte array, and favorites and recent words live in tour.db,
 * filtered by the user's city.
 * <p>
 * Handles render theme menu callbacks from mapsforge, location updates and sensor events. Each
 * sido entry splits on '|' into eight fields: indices 0–4 are names, 5 is latitude, 6 is longitude
 * and 7 is the region type. For example, the Seoul row gives latitude 37.566 and longitude
 * 126.983, which is latitude first even though map code often takes longitude first. Region types
 * in the table run from 0 to 3. Type 0 covers the metropolitan cities, Sejong and Jeju-do, 1 the
 * provinces, 2 other cities, and 3 Ulleungdo and Dokdo. The Korean name is not unique: 광주시 appears
 * as type 0 (Gwangju) and type 2 (Gwangju-si), so a lookup needs the English name or the type as
 * well. Coordinate precision varies between rows, from one decimal place to about fifteen.
 * <p>
 * Map screen that requests car and bike routes from a web service, draws the bike route as a
 * polyline and reports each result to the route-search screen and through application.action.
 * <p>
 * The map screen. It draws walking routes with their start and end markers, and it receives
 * location and sensor callbacks.
 * <p>
 * Map screen that builds public transport routes between a start and an end point. Metro routes
 * come from a graph search over packed byte tables. Bus routes are limited to one nearby line.
 * Results go into the shared DataTables read by the path list.
 * <p>
 * Map screen that builds the public-transport route details for bus and metro results and places
 * caption markers on the map.
 * <p>
 * Map screen that shows a popup menu for the tapped marker (POI, favorite, search result, event or
 * branch) and opens routing, detail, bus station or favorite actions from it.
 * <p>
 * Map screen that tracks the user's position from two sources, the GPS tracker and a Baidu
 * LocationClient, and turns the location marker by compass heading.
 * <p>
 * The empty sensor and location callbacks below exist only because these interfaces require them.
 * <p>
 * The no-argument BitmapDrawable constructor used for the popup backgrounds is deprecated, which
 * is why deprecation warnings are suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener,
		SensorEventListener {

	/********************************************************************************
	 * Field
	 ********************************************************************************/

	private static final int TYPE_ROUTE_PLAIN = 1000;
	private static final int TYPE_ROUTE_EXCHANGE = 1001;
	private static final int TYPE_ROUTE_METRO = 1002;
	private static final int TYPE_FAVORITE_TOP = 1003;
	private static final int TYPE_FAVORITE_BOTTOM = 1004;
	private static final int UPDATE_TIME = 2000;

	// the POI items found in the visible region
	private ArrayList<PoiItem> arrayItems;

	private ScaleGestureDetector gestureDetector;

	// the sensor manager
	private SensorManager mSensorManager;

	/**
	 * Azimuth in radians; null until the first valid rotation matrix.
	 */
	private Float azimut;

	/**
	 * Both arrays start null. Anything that needs the gravity and geomagnetic readings together
	 * can only run once each has been set.
	 */
	private float[] mGravity;
	private float[] mGeomagnetic;

	// Each entry: "latitude|longitude|group"
	private final String[] busPathStation = {
			"37.4484979133751|126.451116331818|1",
			"37.4486293450731|126.451282645129|1",
			"37.5657060060107|126.801935005007|1",
			"37.5658713092229|126.802175685088|1",
			"37.5594860427865|126.8037172538|1",
			"37.5595085097748|126.803680973675|1",
			"37.5585727000856|126.804480285166|1",

			"37.551140|126.990433|2",

			"37.769016|126.698547|3",
			"37.769032|126.698967|3",

			"37.717533|126.692665|4",
			"37.717384|126.692719|4",

			"37.241184|127.613434|5",
			"37.290100|127.635323|5",

			"37.285816|127.221199|6",
			"37.286659|127.219627|6",

			"37.804108|127.525291|7",
			"37.789998|127.524812|7",

			"37.715149|127.491058|8",

			"37.520287|126.939430|9"
	};

	// Korean|simplified Chinese|traditional Chinese|English|Japanese name, then latitude|longitude|region type
	private final String[] sido = {
		"서울시|首尔市|首爾市|Seoul|ソウル市|37.56619325112915|126.98275953154177|0",
		"부산시|釜山市|釜山市|Busan|釜山市|35.180117634906395|129.07471476803926|0",
		"인천시|仁川市|仁川市|Incheon|仁川市|37.45602888698935|126.70527125180315|0",
		"대구시|大邱市|大邱市|Daegu|大邱市|35.8715532513497|128.60133433426185|0",
		"대전시|大田市|大田市|Daejeon|大田市|36.35012954053426|127.38456807593407|0",
		"광주시|光州市|光州市|Gwangju|光州市|35.1600389352611|126.85132705699023|0",
		"울산시|蔚山市|蔚山市|Ulsan|蔚山市|35.53847350145189|129.31142585266898|0",
		"세종시|世宗市|世宗市|Sejong|世宗市|36.65|127.292317|0",
		"제주도|济州道|濟州道|Jeju-do|済州道|33.392491|126.551276|0",
		"경기도|京畿道|京畿道|Gyeonggi-do|京畿道|37.9|127.1|1",
		"강원도|江原道|江原道|Gangwon-do|江原道|37.743785|128.285536|1",
		"충청북도|忠清北道|忠清北道|Chungcheongbuk-do|忠清北道|37.0|127.754172|1",
		"충청남도|忠清南道|忠清南道|Chungcheongnam-do|忠清南道|36.543592|126.5|1",
		"경상북도|庆尚北道|慶尚北道|Gyeongsangbuk-do|慶尚北道|36.471437|128.700512|1",
		"경상남도|庆尚南道|慶尚南道|Gyeongsangnam-do|慶尚南道|35.435147|128.226891|1",
		"전라북도|全罗北道|全羅北道|Jeollabuk-do|全羅北道|35.723816|127.12606|1",
		"전라남도|全罗南道|全羅南道|Jeollanam-do|全羅南道|34.85|126.998059|1",
		"수원시|水原市|水原市|Suwon-si|水原市|37.26341530756507|127.02859721600159|2",
		"창원시|昌原市|昌原市|Changwon-si|昌原市|35.227899512765575|128.6818782702372|2",
		"성남시|城南市|城南市|Seongnam-si|城南市|37.42011279391873|127.12652836155267|2",
		"고양시|高阳市|高陽市|Goyang-si|高陽市|37.65839649482181|126.83201512073995|2",
		"용인시|龙仁市|龍仁市|Yongin-si|龍仁市|37.24113999779497|127.17755100027733|2",
		"부천시|富川市|富川市|Bucheon-si|富川市|37.50346889550442|126.76603938712762|2",
		"청주시|清州市|清州市|Cheongju-si|清州市|36.64246457677652|127.48903682487018|2",
		"안산시|安山市|安山市|Ansan-si|安山市|37.32187723715064|126.8308691022741|2",
		"전주시|全州市|全州市|Jeonju-si|全州市|35.824124285532385|127.14806985535392|2",
		"안양시|安养市|安養市|Anyang-si|安養市|37.39429052469961|126.95683340349021|2",
		"천안시|天安市|天安市|Cheonan-si|天安市|36.81493805854778|127.11407135022536|2",
		"남양주시|南杨州市|南楊州市|Namyangju-si|南楊州市|37.63596158376241|127.21648902774353|2",
		"포항시|浦项市|浦項市|Pohang-si|浦項市|36.019006036883724|129.34335102440306|2",
		"김해시|金海市|金海市|Gimhae-si|金海市|35.22859489850225|128.88944902583577|2",
		"화성시|华城市|華城市|Hwaseong-si|華城市|37.19964418833567|126.83144465945578|2",
		"의정부시|议政府市|議政府市|Uijeongbu-si|議政府市|37.738057510352334|127.0337222117342|2",
		"시흥시|始兴市|始興市|Siheung-si|始興市|37.37992834167168|126.80295613797257|2",
		"구미시|龟尾市|龜尾市|Gumi-si|亀尾市|36.11953150651343|128.34457509923462|2",
		"제주시|济州市|濟州市|Jeju-si|済州市|33.49955271793049|126.53123914305569|2",
		"평택시|平泽市|平澤市|Pyeongtaek-si|平澤市|36.99229814322711|127.11254437810769|2",
		"진주시|晋州市|晉州市|Jinju-si|晋州市|35.180113993183774|128.1078408887374|2",
		"광명시|光明市|光明市|Gwangmyeong-si|光明市|37.4785457666293|126.86460332357852|2",
		"파주시|坡州市|坡州市|Paju-si|坡州市|37.75984485715639|126.77984757375148|2",
		"원주시|原州市|原州市|Wonju-si|原州市|37.34197|127.919658|2",
		"익산시|益山市|益山市|Iksan-si|益山市|35.948248522126235|126.95778079277339|2",
		"아산시|牙山市|牙山市|Asan-si|牙山市|36.789986181432944|127.00254042315608|2",
		"군포시|军浦市|軍浦市|Gunpo-si|軍浦市|37.361471726324964|126.93539182778278|2",
		"춘천시|春川市|春川市|Chuncheon-si|春川市|37.88130639727188|127.73011565660072|2",
		"여수시|丽水市|麗水市|Yeosu-si|麗水市|34.76043106796783|127.66228243964105|2",
		"경산시|庆山市|慶山市|Gyeongsan-si|慶山市|35.82510831514416|128.74124275965525|2",
		"군산시|群山市|群山市|Gunsan-si|群山市|35.967609181351364|126.73678891997648|2",
		"순천시|顺天市|順天市|Suncheon-si|順天市|34.950703917752485|127.48724017537258|2",
		"경주시|庆州市|慶州市|Gyeongju-si|慶州市|35.85619718276072|129.22474943004283|2",
		"양산시|梁山市|梁山市|Yangsan-si|梁山市|35.33500790447734|129.03717211287025|2",
		"목포시|木浦市|木浦市|Mokpo-si|木浦市|34.811884469306776|126.39243172422752|2",
		"거제시|巨济市|巨濟市|Geoje-si|巨済市|34.88048177798652|128.62116509391603|2",
		"광주시|广州市|廣州市|Gwangju-si|広州市|37.429414|127.25514|2",
		"김포시|金浦市|\uf90a浦市|Gimpo-si|金浦市|37.61523555733862|126.71568529673472|2",
		"강릉시|江陵市|江陵市|Gangneung-si|江陵市|37.75194047817118|128.87620467648202|2",
		"충주시|忠州市|忠州市|Chungju-si|忠州市|36.99105469168964|127.92595446385307|2",
		"이천시|利川市|利川市|Icheon-si|利川市|37.272205|127.435054|2",
		"양주시|杨州市|楊州市|Yangju-si|楊州市|37.78521612416402|127.04569754388356|2",
		"구리시|九里市|九里市|Guri-si|九里市|37.594414840955274|127.12972867367773|2",
		"오산시|乌山市|烏山市|Osan-si|烏山市|37.14992375273401|127.07732096582909|2",
		"안성시|安城市|安城市|Anseong-si|安城市|37.008032649784575|127.27971495375859|2",
		"안동시|安东市|安東市|Andong-si|安東市|36.56840143130053|128.7293698860924|2",
		"서산시|瑞山市|瑞山市|Seosan-si|瑞山市|36.78496879599149|126.45011825492331|2",
		"의왕시|义王市|義王市|Uiwang-si|儀旺市|37.34476591652489|126.9682754175932|2",
		"당진시|唐津市|唐津市|Dangjin-si|唐津市|36.89361211696876|126.62819088723688|2",
		"포천시|抱川市|抱川市|Pocheon-si|抱川市|37.89491170460173|127.20028025042193|2",
		"하남시|河南市|河南市|Hanam-si|河南市|37.53929500479481|127.21485861068383|2",
		"광양시|光阳市|光陽市|Gwangyang-si|光陽市|34.94063921841021|127.69606377413902|2",
		"제천시|堤川市|堤川市|Jecheon-si|堤川市|37.13262942644548|128.1909432380812|2",
		"서귀포시|西归浦市|西歸浦市|Seogwipo-si|西帰浦市|33.25561823954858|126.51058532780509|2",
		"통영시|统营市|統營市|Tongyeong-si|統営市|34.85438409849813|128.43310437794315|2",
		"김천시|金泉市|金泉市|Gimcheon-si|金泉市|36.139869414921954|128.1136255598079|2",
		"공주시|公州市|公州市|Gongju-si|公州市|36.44653602963374|127.11902258986036|2",
		"논산시|论山市|論山市|Nonsan-si|論山市|36.187154254512805|127.09881467546234|2",
		"정읍시|井邑市|井邑市|Jeongeup-si|井邑市|35.56988704722018|126.85606073027522|2",
		"여주시|骊州市|驪州市|Yeoju-si|驪州市|37.29818896994586|127.63744664892292|2",
		"영주시|荣州市|榮州市|Yeongju-si|栄州市|36.80584452605914|128.6240973481249|2",
		"사천시|泗川市|泗川市|Sacheon-si|泗川市|34.935568780936705|128.08258006465294|2",
		"밀양시|密阳市|密陽市|Miryang-si|密陽市|35.50383633912548|128.74672340444005|2",
		"상주시|尚州市|尚州市|Sangju-si|尙州市|36.41091157621259|128.1590695206866|2",
		"보령시|保宁市|保寧市|Boryeong-si|保寧市|36.333498527987835|126.61283772300224|2",
		"영천시|永川市|永川市|Yeongcheon-si|永川市|35.97306191827796|128.9385295742067|2",
		"동두천시|东豆川市|東豆川市|Dongducheon-si|東豆川市|37.90366925154437|127.06051777710444|2",
		"동해시|东海市|東海市|Donghae-si|東海市|37.52476302403713|129.1143236238577|2",
		"김제시|\uf90a堤市|金堤市|Gimje-si|\uf90a堤市|35.803949746232675|126.88066641892021|2",
		"속초시|束草市|束草市|Sokcho-si|束草市|38.207018246834345|128.59188014712615|2",
		"남원시|南原市|南原市|Namwon-si|南原市|35.41629975098616|127.39040342510444|2",
		"나주시|罗州市|羅州市|Naju-si|羅州市|35.01591673530431|126.71083750243386|2",
		"문경시|闻庆市|聞慶市|Mungyeong-si|聞慶市|36.58655590533588|128.18682875551207|2",
		"삼척시|三陟市|三陟市|Samcheok-si|三陟市|37.44993097281463|129.16518248398992|2",
		"과천시|果川市|果川市|Gwacheon-si|果川市|37.42917591738048|126.98768517305687|2",
		"태백시|太白市|太白市|Taebaek-si|太白市|37.16410201850524|128.98579056238512|2",
		"계룡시|鸡龙市|鷄龍市|Gyeryong-si|鶏龍市|36.274281|127.248848|2",
		"울릉도|郁陵岛|鬱陵島|Ulleungdo|鬱陵島|37.484439|130.905887|3",
		"독도|独岛|獨島|Dokdo|独島|37.241128|131.867214|3",
	};
	
	/**
	 * dataChange, the menu handlers and the logging methods all call into this, so it must be set
	 * before any of them run.
	 */
	public Application application = null;
	/**
	 * Set to true whenever a walking leg is opened from the route detail.
	 */
	public boolean cancelFlag = false;
	/**
	 * Public flag, false at construction. Other classes may set it directly.
	 */
	public boolean isViewClickedFromSearch = false;
	
	/**
	 * Every popup window starts null, so a null value means it has not been built yet.
	 */
	private PopupWindow popupMainMenu = null;
	/**
	 * This one field is shared by showVersion and showVersionLanguageSetting, so at most one of
	 * those two popups can be open at a time.
	 */
	private PopupWindow popupVersion = null;
	/**  dialog view variable that location show menu */
	private PopupWindow popupMenu = null;
	private PopupWindow popupTaxiFare = null;            //팝업
	private PopupWindow popupDeleteConfirm = null;        //팝업
	
	/**
	 * These views also start null. There are only three of them for the five popup windows above,
	 * so not every popup has a view kept here.
	 */
	private View popupMainMenuView = null;
	private View popupVersionView = null;
	/**  dialog view that location show menu */
	private View popupMenuView = null;

    private MapPublicPathAdapter mapPublicPathAdapter = null;
    protected View popupTaxiFareView=null;
    private View popupDeleteConfirmView = null;            //팝업
    
    // the search text field
    private EditText etSearch = null;
    private LinearLayout llNearPoiView = null;  // 사용자 위치 주변 관광지
    /**  dialog view that location show menu layout */
    private LinearLayout llLeftMenuParent = null;
    private LinearLayout llSearch = null;								// 검색
    private LinearLayout llSearchRoot = null;            //검색창 부모
    private ListView lvSearch = null;             // 검색 결과, 사용자 위치 근처 목록
    private ListView lvPublicPath = null;								// 경로 보여주기
    private LinearLayout llMapSearchFooter = null;        //검색 결과 푸터
    private LinearLayout llPublicPathFooter = null;						// 경로 푸터
    private LinearLayout llSearchList = null;     // 검색박스, 검색결과 목록의 부모
    private HorizontalScrollView hsCategory = null;        //카테고리 가로리스트
    private LinearLayout llPathTitle = null;  // 경로 화면의 출발지, 도착지 설정 부분
    private TextView tvPathTitle = null; // path title bar
    private LinearLayout llLocation = null;                //경로탐색명 리니어레이아웃
    private LinearLayout llMapView = null;    // 지도
    private LinearLayout llPathView = null;   // 경로 상세 설명 리스트
    private TextView tvPath = null;
    private LinearLayout llMapTab = null;
    private LinearLayout llMetroTab = null;
    private LinearLayout llBusTab = null;
    private LinearLayout llRecommendTab = null;
    private LinearLayout llFavoriteTab = null;
    private ScrollView svPublicPathRoute = null;
    /**  tab menu view */
    private View vTabMenu = null;
    private View vSearchShadow = null;                    //검색창 그림자 화면
    private View vPathTitleMargin = null;     // 경로 화면의 경로 출발지, 도착지 타이틀 아래의 마진

    // the gps tracker
    private GPSTracker gps = null;

    private ScaleListener sl = null;

    private MapSearchAdapter searchAdapter = null;        //검색화면 어댑터
    private MapRecentWordAdapter recentWordAdapter = null;
    private MapSearchAutoCompleteAdapter searchAutoCompleteAdapter = null;
    private MapNearPoiViewAdapter nearPoiViewAdapter = null;   // 주변 관광지 목록 어댑터

    private ArrayList<ArrayList<String>> contentType = null;
    /**
     * "0" means all categories; any other value must equal column 3 of a POI row for that POI to
     * match.
     */
    private String menuContentType = "0"; // 검색하는 카테고리
    // 주소 검색 결과의 주소 텍스트 (검색 로그 시에 사용)
    private String addressSearchText = "";
    private boolean addressSearchEmpty = false;
    /**
     * Set once the current search word has been logged, so searchLog and searchAddressLog report
     * each search a single time.
     */
    private boolean searchLogState = false;
    /**
     * Both logging methods compare against this word, so it must be set before they are called for
     * a new search.
     */
    private String searchLogWord = "";

    /**  temporary variable store search places info  */
    private DataTable pois = null;
    private DataTable updatePois = null;
    /**
     * Packed coordinate index read in 16-byte records: little-endian float latitude, float
     * longitude, int index into pois, then 4 bytes not read here. Records must be sorted by
     * ascending latitude, because the binary search and the early break both depend on that order.
     */
    private byte[] poiLocs = null; // 좌표를 이진화한 값
    // the station exits
    private byte[] stationExits = null;

    /**  bus station records, 20byte each : BusStationId(int) + poi index(int) + ... */
    private byte[] busStations = null;
    /**
     * Metro vertex records, 4 bytes each: a short station index, a skipped byte and a byte line
     * index.
     */
    private byte[] metroVertexes = null;
    private byte[] metroEdges = null;
    private DataTable metroLines = null;
    /**
     * Bus line records, 24 bytes each, laid out as read in viewPublicPathDetail.
     */
    private byte[] busLines = null;
    private byte[] busSLs = null;
    private byte[] busStationDuration = null;

    private ArrayList<String> walkingRouteFormat = null;
    // 자동차길찾기 기준 URL
    private ArrayList<String> carRouteFormat = null;
    private ArrayList<String> bikeRouteFormat = null;

    private DataTable search = null; // 전체 검색결과
    private DataTable addressPois = null; // 주소 검색결과
    private DataTable favorite = null;                  // 즐겨찾기 테이블
    private DataTable recommend = null;                 // 추천 정보 테이블
    private DataTable recommends = null;                // 추천 코스 테이블

    // the process handler
    private Handler hdProcess = null;
    private boolean isThreadValid = true;

    /**
     * Timestamp of the latest address request; stays "0" until the first request.
     */
    private String searchAddressSeq = "0"; // 주소 검색 회차
    private DataTable recentSearchWord = null;

    private DataTable recentSearchPlace = null;
    /**
     * While true, the next matching search with results is recorded as a recent word; it is then
     * cleared so the word is recorded only once.
     */
    private boolean recentKeywordLogState = false;

    /**
     * The ten llContentType, tvContentType and ivContentType fields run in parallel by number.
     * Adding or removing a slot means changing all three sets together.
     */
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

    /**
     * Set to 1 when stopUpdateLocation enters direction mode.
     */
    private int currentMarkerMode = 0;
    // the current marker
    private RotatingMarker currentMarker = null;
    /**  variable used when searched location mark */
    private CommonMarker searchMarker = null;
    private CommonMarker favoritMarker = null;
    // the bubble marker
    private Marker bubbleMarker = null;

    /**
     * Used to convert dp to pixels for the menu offset, so it must be set before showMainMenu
     * runs.
     */
    private DisplayMetrics dm = null;

    private List<Layer> poiLayer = null;                // POI 버퍼 Layer
    private List<Layer> poiLayerBefore = null;          // POI 버퍼 Layer (업데이트 비교용)
    private List<Layer> captionLayer = null;            // Text 버퍼 Layer
    private List<Layer> pathLayer = null;               // 경로 버퍼 Layer
    private List<Layer> favoriteLayer = null;           // 즐겨찾기 버퍼 Layer
    private List<Layer> favoriteLayerBefore = null;     // 즐겨찾기 버퍼 Layer (업데이트 비교용)
    private List<Layer> eventPoiLayer = null;           // GPS 이벤트 버퍼 Layer
    private List<Layer> eventPoiLayerBefore = null;     // GPS 이벤트 버퍼 Layer (업데이트 비교용)

    /**
     * Each Mapsforge zoom level doubles the scale. Level 16 therefore draws station exits at four
     * times the scale of level 14, the navigation mode level.
     */
    private int stationExitZoomLevel = 16;
    /**
     * My-location centering needs the map zoom strictly greater than this value.
     */
    private int navigationModeZoomLevel = 14;

    /**
     * Coordinates are stored as float, whose step near 128 is 2^-16, about 0.000015 degrees or
     * under 2 m on the ground. A value of 0.0 is itself a valid position, so these fields alone do
     * not show whether a fix has arrived.
     */
    private float currentLat = 0.0f;
    // the last updated longitude
    private float currentLon = 0.0f;
    private int currentZoom = 0;                        // 지도 다시 로딩 확인용 줌 정보

    // the user's current location
    private LatLong currentLocation = null;
    /**  variable used when searched location coordinate */
    private LatLong searchLocation = null;
    private LatLong currentLocationTemp = null;    //GPS가 잠깐 끊어졌을 때 이전 GPS 좌표
    private LatLong searchMarkerLocation = null;

    // whether the user requested a location update
    private boolean userUpdateLocation = false;
    // whether the location update has been logged
    private boolean locationUpdateLogged = false;
    // whether the map zoom has been logged
    private boolean mapZoomLogged = false;

    private boolean messageShowState = false;

    // the number of location update requests
    private int updateLocationRequestCount = 0;
    /**
     * 0 means the 3 s delay in stopUpdateLocation has not been taken yet.
     */
    private int stopUpdateLocationCount = 0;

    // whether the location is being searched
    private boolean searchingLocation = true;

    private BoundingBox boundingBox = null;                //지도의 bounding box

    private Sensor accelerometer = null;
    private Sensor magnetometer = null;

    /* 다른 activity로 넘어갈 때 로그를 발생시키기 위한 변수 */
    private boolean logState = true;

    /**
     * These are half extents of the update region. The full region spans twice these values, 2.0
     * by 1.2.
     */
    private float regionUpdateHalfRangeX = 1.0f;
    // the regionUpdate half range along y-axis
    private float regionUpdateHalfRangeY = 0.6f;

    private String captionText = "";                //지도 글자 캡션
    private Point captionPoint = null;
    private Tile captionTile = null;
    private int captionTextHeight = 0;

    private boolean recommendAlertStat = false;

    /**  map moving state variable */
    private boolean mapMoving = false;
    /**
     * Zoom in progress. Together with mapMoving, it keeps marker popups from opening mid-gesture.
     */
    private boolean zooming = false;
    private int zoomBefore = 0;
    private long exitTimestamp=0;

    /**
     * The value -1 is below every valid index, so this starts out naming no favorite.
     */
    private int deleteFavoriteSeq = -1;
    /** favorite title */
    private String locationPathTitle = "";
    private Polyline polyline = null;

    // the location client
    private LocationClient locationClient = null;
    private Polyline planRoutePath = null;
    private DataTable planRouteList = null;

    private ProgressDialog progressDialog = null;

    /**
     * These route endpoints are also floats, so the same step of about 0.000015 degrees near 128
     * applies to them.
     */
    private float startLat = 0.0f;
    private float startLon = 0.0f;
    private float endLat = 0.0f;
    private float endLon = 0.0f;
    private String startTitle = "";
    private String endTitle = "";
    private String startPoiId = "";
    private String endPoiId = "";

    private DataTable publicPath = null;
    private DataTable publicPathStarts = null;
    private DataTable publicPathEnds = null;
    /**
     * The keys are boxed Integer. A lookup with a Long or Short key of the same number never
     * matches, so callers must pass an int or Integer.
     */
    private Map<Integer, VertexQueue> publicPathResultAll = null;
    // 지하철 대중교통경로 결과(선택키 0 이외)
    private Map<Integer, VertexQueue> publicPathResultAllT = null;
    private DataTable publicPathBusStarts = null;
    private DataTable publicPathBusEnds = null;
    private DataTable publicPathBusResultAll = null;

    private LinearLayout llPublicPathDetail = null;
    private LinearLayout llPublicPathRoute = null;

    // 버스 대중교통경로 결과 정보: 버스 번호
    private String busStationTitle = "";

    /**
     * The value -1 is below every valid list index, so these fields start out pointing at no
     * entry.
     */
    private int busStartPoiIndex = -1;
    // 버스 대중교통경로 결과 정보: 역[끝역] POI 인덱스
    private int busEndPoiIndex = -1;
    // 버스 대중교통경로 결과 정보: POI [시작역] ID
    private String busStartPoiId = "";
    // 버스 대중교통경로 결과 정보: POI [끝역] ID
    private String busEndPoiId = "";
    private String busStartTitle = "";
    private String busEndTitle = "";
    /**
     * These coordinates keep their previous values when a stop has no usable location index.
     */
    private float busStartLat = 0.0f;
    private float busStartLon = 0.0f;
    private float busEndLat = 0.0f;
    private float busEndLon = 0.0f;
    // 버스 대중교통경로 결과 정보: 소요시간
    private int busDuration = 0;
    // 버스 대중교통경로 결과 정보: 버스[노선] 지도 인덱스
    private int busLineMapIndex = -1;
    // 버스 대중교통경로 결과 정보: 버스[노선] 인덱스
    private int busLineIndex = -1;

    // 지하철 대중교통경로 시작역 POI ID
    private String metroStartPoiId = "";
    // 지하철 대중교통경로 끝역 POI ID
    private String metroEndPoiId = "";
    private String metroStartTitle = "";
    private String metroEndTitle = "";
    private String latestSearchWord = "";
    private float metroStartLat = 0.0f;
    private float metroStartLon = 0.0f;
    private float metroEndLat = 0.0f;
    private float metroEndLon = 0.0f;

    private boolean publicWalkingPath = false;

    private boolean makePlanState = false;

    private LinearLayout llBack = null;
    private LinearLayout llViewPathParent = null;   // 경로, 주변, 지도 리스트의 부모
    public boolean isNearPoiViewClicked = false;
    private boolean isSearched=false;
    public boolean llViewPathParentFlag=false;
    /**
     * Filled by dataChange. The popup methods declare their own local res, which hides this field
     * inside them.
     */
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
	    if (!this.application.getNewMenuBadge()) {
	        this.llBadgeNew.setVisibility(View.VISIBLE);
	    }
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
				application.action("187", pois.get(application.getLatestPoiIndex()).get(0)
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
				// Masking strips the pointer index, so multi-touch moves and ups still compare as
				// ACTION_MOVE and ACTION_UP.
			    int touchaction = event.getAction() & MotionEvent.ACTION_MASK;
			    byte currentZoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();			    
				if(touchaction == MotionEvent.ACTION_MOVE) {		// Touch Moving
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
				if (touchaction == MotionEvent.ACTION_UP) { 	// Touch Up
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
				if(touchaction == MotionEvent.ACTION_UP) { 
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
        option.setPriority(LocationClientOption.GpsFirst);
        option.setScanSpan(UPDATE_TIME);//设置发起定位请求的间隔时间为2000ms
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

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            locationClient = null;
        }

        // Cleared so that code checking getMapActivity, such as removeFavorite, skips this
        // destroyed screen.
        application.setMapActivity(null);

        if (popupMainMenu != null) {        //팝업이 이미 있으면
            popupMainMenu.dismiss();
            popupMainMenu = null;
        }

        if (popupVersion != null) {        //팝업이 이미 있으면
            popupVersion.dismiss();
            popupVersion = null;
        }

        if (popupMenu != null) {        //팝업이 이미 있으면
            popupMenu.dismiss();
            popupMenu = null;
        }

        if (popupTaxiFare != null) {        //팝업이 이미 있으면
            popupTaxiFare.dismiss();
            popupTaxiFare = null;
        }

        if (popupDeleteConfirm != null) {        //팝업이 이미 있으면
            popupDeleteConfirm.dismiss();
            popupDeleteConfirm = null;
        }
    }

    /* 검색 포커스 아웃 */
    public void changeEtSearchToFocusOut() {
        ivSearch.setVisibility(View.VISIBLE);
        llSearchRoot.setBackgroundColor(res.getColor(R.color.SearchBarBackgroundColor));
        etSearch.setBackgroundColor(res.getColor(R.color.SearchBarBackgroundColor));
        etSearch.setTextSize(14.0f);
        vSearchShadow.setVisibility(View.VISIBLE);

        // 키보드 숨기기
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    public void changeEtSearchToFocusIn() {
        ivSearch.setVisibility(View.GONE);
        llSearchRoot.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        etSearch.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        etSearch.setTextSize(18.0f);
    }

    /* 즐겨찾기 로딩 */
    private void loadFavoriteFromDb() {

        DataTable dt = new DataTable();

        DatabaseHelper myDbHelper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = myDbHelper.getReadableDatabase();
        // The column order fixes the row indices used elsewhere, for example index 4 holds
        // favorite_poi_id. Coordinates are stored as the text of a double.
        Cursor cursor = db.rawQuery("select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq, favorite_select from tb_favorite where city_id=" + application.getUserCity() + " order by favorite_title", null);

        while (cursor.moveToNext()) {
            DataRow row = new DataRow();
            row.add(cursor.getString(0));
            row.add(cursor.getString(1));
            row.add(String.valueOf(cursor.getDouble(2)));
            row.add(String.valueOf(cursor.getDouble(3)));
            row.add(cursor.getString(4));
            row.add(cursor.getString(5));
            row.add(cursor.getString(6));
            dt.add(row);
        }

        cursor.close();
        db.close();

        // The existing table is cleared and refilled rather than replaced, so favorite must
        // already be non-null here.
        favorite.clear();
        if (dt.size() > 0) {
            favorite.addAll(dt);
        }

        searchAdapter.getData();
    }

    /* 즐겨찾기 지우기 */
    private void removeFavorite(int pos) {
        // Column 0 of a search row is an index into pois, not a place id.
        int ji = Integer.parseInt(search.get(pos).get(0));    //poi 인덱스

        String favoriteTitle = Utils.fullTitle(pois.get(ji).get(1));
        String address = pois.get(ji).get(2);

        // Commas are replaced by spaces because the log payload is a comma-joined title and
        // address.
        application.action("310", favoriteTitle.replace(",", " ") + "," + address.replace(",", " "), true);

        DatabaseHelper myDbHelper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = myDbHelper.getWritableDatabase();
        // Deletes by place id, so every favorite for that place is removed, whatever its city.
        db.execSQL("delete from tb_favorite where favorite_poi_id=?", new Object[]{pois.get(ji).get(0)});
        db.close();

        loadFavoriteFromDb();

        if (application.getMapActivity() != null) {
            application.getMapActivity().regionUpdate(2, true);
        }

    }

    /* 즐겨찾기 추가 및 제거 */
    public void recommendFavorite(int pos) {
        DataRow recommendRow = search.get(pos);
        int ji = Integer.parseInt(recommendRow.get(0)); //poi 인덱스

        boolean isContain = false;
        if (favorite != null) {
            for (int j = 0; j < favorite.size(); j++) {
                // Compares the place id with favorite_poi_id, column 4 of the query in
                // loadFavoriteFromDb.
                if (pois.get(ji).get(0).equals(favorite.get(j).get(4))) {
                    isContain = true;
                    break;
                }
            }
        }

        if (isContain) {
            /* 즐겨찾기 제거 */
            removeFavorite(pos);
        } else {
            /* 즐겨찾기 추가 */
            addFavorite(pos);
        }
    }

    /* 즐겨찾기 삭제 confirm */
    private void removeRecommendFavoriteConfirm(final int position) {
        // Each call inflates a new popup and replaces the field.
        popupDeleteConfirmView = View.inflate(this, R.layout.favorite_delete_confirm, null);
        popupDeleteConfirm = new PopupWindow(popupDeleteConfirmView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout llMenuParent = (RelativeLayout) popupDeleteConfirmView.findViewById(R.id.llMenuParent);
        Button btCancel = (Button) popupDeleteConfirmView.findViewById(R.id.btCancel);
        Button btOK = (Button) popupDeleteConfirmView.findViewById(R.id.btOK);
        TextView tvDeleteFavorite = (TextView) popupDeleteConfirmView.findViewById(R.id.tvDeleteFavorite);

        tvDeleteFavorite.setText(res.getString(R.string.m0056));

        llMenuParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;
            }
        });

        Resources r = Utils.getCurrentLocaleResources(this);

        btCancel.setText(r.getText(R.string.m0020));

        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is closed before removal, because removal reloads the list beneath it.
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;

                removeFavorite(position);
            }
        });

        btOK.setText(r.getText(R.string.m0026));

        popupDeleteConfirm.showAtLocation(lvSearch, Gravity.CENTER, 0, 0);
    }
    
    /* 현재 activity가 다시 보여질 떄 */
    @Override
    public void onResume() {
        super.onResume();

        // 주변시설 화면에서 돌아온 경우 이전 검색어를 복원한다.
        if ((etSearch.getText().toString().isEmpty()) && (isNearPoiViewClicked) && (isSearched) && (llViewPathParent.getVisibility() == View.GONE)) {
            etSearch.setText(latestSearchWord);
        }

        // 검색어가 없으면 검색창 포커스 아웃 상태로
        if (etSearch.getText().toString().isEmpty()) {
            changeEtSearchToFocusOut();
        }

        // 카테고리 표시 중에는 그림자 표시 않기
        if (hsCategory.getVisibility() == View.VISIBLE) {
            vSearchShadow.setVisibility(View.GONE);
        }

        loadFavoriteFromDb();

        application.updateEventPois(false);

        // Runs once per foreground period. The stored timestamp is what onPause subtracts to
        // report the time spent in the foreground.
        if (!application.getForegroundLogState()) {
            SharedPreferences user = getSharedPreferences("UserInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = user.edit();
            editor.putString("foregroundTimestamp", String.valueOf(Utils.timestamp()));
            editor.apply();

            application.setForegroundLogState("1");
            application.action("400", "", true);

            application.setIsUserRegionLogged(false);

            // The preference holds the number as text and defaults to "0". The alert is delayed by
            // 3000 ms.
            int recommendState = Integer.parseInt(user.getString("recommendState", "0"));
            if (recommendState == 1) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        recommendAlert();
                    }
                }, 3000);
            }
        }

        // Re-enabled on every resume, because leaving for another screen clears it.
        setLogState(true);

        if (!application.getSearchSurround().equals("")) {
            searchSurround(application.getSearchSurround());
        } else { // 현재 위치가 화면 안에 있는지에 따라 위치 갱신 방식을 정한다.
            // Works out the screen's corners in latitude and longitude at the current zoom: the
            // centre pixel plus or minus half the screen, e.g. ±540 px on a 1080 px wide display.
            // Pixel Y grows southward, so the northern edge subtracts.
            long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
            double displayPixelX = MercatorProjection.longitudeToPixelX(mapView.getModel().mapViewPosition.getCenter().longitude, mapSize);
            double displayPixelY = MercatorProjection.latitudeToPixelY(mapView.getModel().mapViewPosition.getCenter().latitude, mapSize);

            LatLong llMax = MercatorProjection.fromPixels(displayPixelX + dm.widthPixels / 2, displayPixelY - dm.heightPixels / 2, mapSize);
            LatLong llMin = MercatorProjection.fromPixels(displayPixelX - dm.widthPixels / 2, displayPixelY + dm.heightPixels / 2, mapSize);

            byte zoom = mapView.getModel().mapViewPosition.getZoomLevel();

            // 현재 위치가 없으면 이전 GPS 좌표로 채워놓기
            if (currentLocation == null && currentLocationTemp != null) {
                currentLocation = currentLocationTemp;
            }

            // Follow mode starts only above zoom 14 and when the position lies strictly inside the
            // visible screen. A point exactly on an edge falls to the other branch.
            if (zoom > navigationModeZoomLevel && currentLocation != null &&
                    currentLocation.longitude < llMax.longitude && currentLocation.longitude > llMin.longitude &&
                    currentLocation.latitude < llMax.latitude && currentLocation.latitude > llMin.latitude) {
                currentMarkerMode = 1;

                updateLocationRequestCount++;
                stopUpdateLocationCount = 0;
                userUpdateLocation = false;
                searchingLocation = true;
                process(1);

                startUpdatingHeading();
            } else {
                // Outside follow mode, location updates run for only 10 seconds after resuming.
                process(1);

                // 10초 후 위치 갱신을 멈춘다.
                stopUpdateLocationCount = 0;
                userUpdateLocation = false;
                searchingLocation = true;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        stopUpdateLocation();
                    }
                }, 10000);
            }
        }
    }

    /* 현재 activity가 일시 중지될 때 */
    @Override
    public void onPause() {
        super.onPause();

        // Saves the search word so that onResume can restore it.
        if (!etSearch.getText().toString().isEmpty()) {
            latestSearchWord = etSearch.getText().toString();
            isSearched = true;
        } else {
            isSearched = false;
        }

        // Skipped when this screen opened another activity, so only a real trip to the background
        // logs event 401.
        if (getLogState()) {
            SharedPreferences user = getSharedPreferences("UserInfo", MODE_PRIVATE);
            long foregroundTimestamp = Long.parseLong(user.getString("foregroundTimestamp", "0"));
            long timeGap = Utils.timestamp() - foregroundTimestamp;
            // With no stored start time, the gap is reported as 0 rather than as the whole
            // timestamp.
            if (foregroundTimestamp == 0) {
                timeGap = 0;
            }

            application.setForegroundLogState("0");
            application.action("401", String.valueOf(timeGap), true);
        }

        currentMarkerMode = 0;

        mSensorManager.unregisterListener(this);

        gps.stopUsingGPS();

        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }

        // Keeps the last known position in the application after this screen stops receiving
        // updates.
        if (currentLocation != null) {
            application.setCurrentLat(String.valueOf(currentLocation.latitude));
            application.setCurrentLon(String.valueOf(currentLocation.longitude));
        }
    }

    // this in TileRendererLayer is inner class
    @Override
    protected void createLayers() {
        TileRendererLayer tileRendererLayerNuua = new TileRendererLayer(
                tileCaches.get(0), mapView.getModel().mapViewPosition, false, false,
                AndroidGraphicFactory.INSTANCE) {

            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                setLogState(false);

                // 즐겨찾기 add
                Intent intent = new Intent(MapActivity.this, FavoriteAddActivity.class);
                intent.putExtra("lat", String.valueOf(tapLatLong.latitude));
                intent.putExtra("lon", String.valueOf(tapLatLong.longitude));
                intent.putExtra("desc", "");
                startActivity(intent);

                return true;
            }

            @Override
            public void renderCaption(String caption, Point tilePixel, Tile tile, int captionTextHeight) {
                captionText = caption;
                captionPoint = tilePixel;
                captionTile = tile;
                MapActivity.this.captionTextHeight = captionTextHeight;

                regionUpdate(0, false);
            }
        };

        tileRendererLayerNuua.setMapFile(getMapFile());
        tileRendererLayerNuua.setXmlRenderTheme(getRenderTheme());

        mapView.getLayerManager().getLayers().add(tileRendererLayerNuua);

        // Converts 44 dp to pixels: at 480 dpi this is 480 / 160 * 44 = 132.
        int headerHeight = (int) (getResources().getDisplayMetrics().densityDpi / 160f * 44);

        /* 지도 영역 설정 */
        LatLong llMin;
        LatLong llMax;
        // The limit depends on the zoom level at the time layers are created.
        long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());

        // The limit box is the area between latitude 33 and 39 and longitude 124 and 132, shrunk
        // by half a screen on each side so the map centre stays where the whole screen remains
        // inside that area. Here the south-west corner is moved up and right, so llMin holds the
        // lower-left corner.
        double displayPixelY = MercatorProjection.latitudeToPixelY(32.999999, mapSize);
        double displayPixelX = MercatorProjection.longitudeToPixelX(123.999999, mapSize);
        // The vertical shift is half the screen height less headerHeight, so the bottom edge may come
        // headerHeight pixels closer than a strict half screen.
        llMin = MercatorProjection.fromPixels(displayPixelX + (getResources().getDisplayMetrics().widthPixels / 2), displayPixelY - (getResources().getDisplayMetrics().heightPixels / 2) + headerHeight, mapSize);

        displayPixelY = MercatorProjection.latitudeToPixelY(39.0, mapSize);
        displayPixelX = MercatorProjection.longitudeToPixelX(131.999999, mapSize);
        llMax = MercatorProjection.fromPixels(displayPixelX - (getResources().getDisplayMetrics().widthPixels / 2), displayPixelY + (getResources().getDisplayMetrics().heightPixels / 2) - headerHeight, mapSize);

        // When half a screen is taller than the area at this zoom, the shrunk box turns inside out
        // and the map file's own bounds are used instead.
        if (llMax.latitude < llMin.latitude) {
            boundingBox = tileRendererLayerNuua.getMapDatabase().getMapFileInfo().boundingBox;
        } else {
            // llMin supplies the minimum and llMax the maximum, matching the corners computed
            // above.
            boundingBox = new BoundingBox(llMin.latitude, llMin.longitude, llMax.latitude, llMax.longitude);
        }

        mapView.getModel().mapViewPosition.setMapLimit(boundingBox);
    }

    @Override
    protected XmlRenderTheme getRenderTheme() {
        try {
            return new AssetsRenderTheme(this, getRenderThemePrefix(), getRenderThemeFile(), this);
        } catch (IOException e) {
            // A theme that cannot be read yields null instead of an exception.
            return null;
        }
    }

    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu renderThemeStyleMenu) {
        this.renderThemeStyleMenu = renderThemeStyleMenu;
        String defaultCategory = this.renderThemeStyleMenu.getDefaultValue();
        String selectedStyle = sharedPreferences.getString(this.renderThemeStyleMenu.getId(), defaultCategory);
        XmlRenderThemeStyleLayer baseLayer = this.renderThemeStyleMenu.getLayer(selectedStyle);
        // A selected style missing from the theme gives null categories.
        if (baseLayer == null) {
            return null;
        }

        Set<String> result = baseLayer.getCategories();
        for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
            // Overlays are added only when enabled in preferences, with the theme's own setting as
            // the default.
            if (sharedPreferences.getBoolean(overlay.getId(), overlay.isEnabled())) {
                result.addAll(overlay.getCategories());
            }
        }
        return result;
    }

    /**
     * False while another activity is being opened from this screen. It suppresses the background
     * log in onPause until onResume sets it again.
     */
    private boolean getLogState() {
        return logState;
    }
    public void setLogState(boolean logState) {
        this.logState = logState;
    }

    /* 다른 activity로 넘어갔다가 돌아왔을 때 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                application.action("500", "", true);
            } else {
                application.action("510", "", true);
            }
        }
    }

    /* 백키로 activity 종료 및 처리 */
    @Override
    public void onBackPressed() {
        // 검색창 포커스 아웃 (키보드 숨기기)
        changeEtSearchToFocusOut();


        // 둘러보기 버튼 상태에서는 주변시설 flag는 백키를 누르면 off 시킨다
        if(llLocation.getVisibility() == View.GONE &&
                llLeftMenuParent.getVisibility() == View.GONE &&
                hsCategory.getVisibility() == View.VISIBLE &&
                etSearch.getVisibility() == View.VISIBLE) {
            isNearPoiViewClicked = false;
        }

        // 검색 화면에서의 백키 처리
        if (llSearchList.getVisibility() == View.VISIBLE) {

            if (etSearch.getText().toString().trim().length() > 0) {
                // The recent word is saved once, only when the search had results and the field
                // still holds the last searched word.
                if (recentKeywordLogState && search != null && search.size() > 0 && searchLogWord.equals(etSearch.getText().toString().trim())) {
                    recentKeywordLogState = false;

                    addRecentSearchWord(etSearch.getText().toString(), -1, 0.0f, 0.0f);
                }

                // Logged once per search: 800 with "1," when address suggestions exist, 800 with
                // "0," for other results, and 801 when nothing was found.
                if (!searchLogState && searchLogWord.equals(etSearch.getText().toString().trim())) {
                    searchLogState = true;
                    if ((search != null && search.size() > 0) && addressSearchText.length() > 0) {
                        application.action("800", "1," + etSearch.getText().toString().trim(), true);
                    } else if (search != null && search.size() > 0) {
                        application.action("800", "0," + etSearch.getText().toString().trim(), true);
                    } else {
                        application.action("801", "0," + etSearch.getText().toString().trim(), true);
                    }
                }
            }

            // 키보드가 보여질 때는 기본 화면으로 돌아가지 않는다
            View rootView = findViewById(R.id.mainView);
            // A gap of more than 200 pixels between the root view and this layout is taken to mean
            // the keyboard is showing. In that case back only hides the keyboard.
            int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
            if (etSearch.isFocused() && heightDiff > 200) {

            } else {

                // 카테고리 목록이 보이면 기본 화면으로 돌아간다
                if ( hsCategory.getVisibility() == View.GONE) {

                } else {
                    changeViewToMapActivityDefault();
                }
            }

            // 백키로 검색화면에서 명시적으로 빠져나왔다면, focusOut 시키기
            etSearch.clearFocus();
        } else {        //일반 화면에서의 백키는 종료를 위함이다
            // A second back press within 2 timestamp units finishes the main activity. The first
            // one only stores the time and shows a hint.
            if (exitTimestamp != 0 && Utils.timestamp() - exitTimestamp < 2) {
                if (application.getMainActivity() != null) {
                    application.getMainActivity().finish();
                }
            } else {
                exitTimestamp = Utils.timestamp();
                toast(R.string.m0100);
            }
        }

        // 왼쪽 메뉴, 경로탐색명, 주변 장소 화면이 모두 보이면 검색어를 지운다
        if (llLeftMenuParent.getVisibility() == View.VISIBLE &&
                llLocation.getVisibility() == View.VISIBLE &&
                llNearPoiView.getVisibility() == View.VISIBLE) {
            etSearch.setText("");
        }
    }

    public void loadUri(String szUrl) {

        if (szUrl.startsWith("nuua://")) {
            application.getMainActivity().menuSelect(0);

            changeViewToMapActivityDefault();

            tvPathTitle.setText("");
            clearPath();

            if (application.getMapPathActivity() != null) {
                application.getMapPathActivity().finish();
            }

            if (szUrl.startsWith("nuua://place/")) {
                int findJi = -1;
                int findJimuk = -1;
                for (int ji = 0; ji < pois.size(); ji++) {
                    if (pois.get(ji).get(7).equals(szUrl.substring(13))) {
                        try {
                            // Column 5 must parse as an integer. Otherwise findJimuk stays -1 and
                            // the link is ignored below.
                            findJimuk = Integer.parseInt(pois.get(ji).get(5));
                        } catch (Exception e) {
                        }

                        findJi = ji;
                    }
                }

                // Unknown places, and places without a valid location index, return silently after
                // the map has already been reset.
                if ((findJi < 0) || (findJimuk < 0)) {
                    return;
                }

                setLogState(false);

                Intent intent = new Intent(MapActivity.this, MapPoiActivity.class);
                intent.putExtra("poiIndex", String.valueOf(findJi));
                intent.putExtra("poiLocIndex", String.valueOf(findJimuk));
                startActivity(intent);

                application.action("127", szUrl.substring(13), false);
            } else if (szUrl.startsWith("nuua://search/")) {
                try {
                    etSearch.setText(URLDecoder.decode(szUrl.substring(14), "utf-8"));
                    etSearch.requestFocus();

                    application.action("104", URLDecoder.decode(szUrl.substring(14), "utf-8"), false);

                    // keyboard close
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                    // ui set up
                    hsCategory.setVisibility(View.VISIBLE);
                    vSearchShadow.setVisibility(View.GONE);

                    searchAdapter = new MapSearchAdapter(MapActivity.this);
                    // While the near-place view is active, the new adapter is created but not
                    // attached to the list.
                    if (!isNearPoiViewClicked) {
                        lvSearch.setAdapter(searchAdapter);
                    }
                    lvSearch.requestLayout();
                    llMapSearchFooter.setVisibility(View.VISIBLE);
                    llSearchList.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));

                    searchContentType(1);

                    etSearch.clearFocus();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Does two independent things. It records the trimmed search text as a recent word, and it
     * logs the search itself, with a payload prefixed "0,". Only the first call whose s equals
     * searchLogWord exactly, without trimming, is logged.
     */
    private void searchLog(String s) {
        if((etSearch.getText().toString().trim().length() > 0) && (recentKeywordLogState)) {
            if((search != null) && (search.size() > 0)) {
                // The recent word is recorded only if the field still holds the logged word after
                // trimming, so text edited after the search is not stored.
                if(searchLogWord.equals(etSearch.getText().toString().trim())) {
                    recentKeywordLogState = false;
                    // The untrimmed field text is stored here, even though the comparison above
                    // used the trimmed text.
                    addRecentSearchWord(etSearch.getText().toString(), -1, 0F, 0F);
                }
            }
        }

        if((s != null) && (s.trim().length() > 0) && (!searchLogState)) {
            if(searchLogWord.equals(s)) {
                searchLogState = true;
                // Which action code is sent depends on whether the last search returned any rows.
                if ((search != null) && (search.size() > 0)) {
                    application.action("800", "0," + s, true);
                } else {
                    application.action("801", "0," + s, true);
                }
            }
        }
    }

    /**
     * Address variant of searchLog, with the "1," prefix. It logs only a search that has results
     * and a non-empty addressSearchText. A search with no results still sets searchLogState, so it
     * is never logged afterwards.
     */
    private void searchAddressLog(String s) {
        if((s != null) && (s.trim().length() > 0) && (!searchLogState)) {
            if(searchLogWord.equals(s)) {
                searchLogState = true;
                if ((search != null) && (search.size() > 0) && (addressSearchText.length() > 0)) {
                    application.action("800", "1," + s, true);
                }
            }
        }
    }

    /**
     * Works as a toggle. A second call while the menu is open closes it and returns without
     * logging or rebuilding.
     */
    private void showMainMenu() {
        if(popupMainMenu != null) {
            popupMainMenu.dismiss();
            popupMainMenu = null;
            return;
        }

        application.action("430", "0", true);

        popupMainMenuView = View.inflate(this, R.layout.popup_main_menu, null);

        popupMainMenu = new PopupWindow(popupMainMenuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Outside touches close a PopupWindow only when it has a background drawable set, so this
        // empty drawable is what makes setOutsideTouchable work.
        popupMainMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMainMenu.setOutsideTouchable(true);

        // Labels are read from the current-locale resources, so the menu follows the language
        // chosen in the app rather than the system one.
        Resources res = Utils.getCurrentLocaleResources(MapActivity.this);

        LinearLayout llMainMenuParent = (LinearLayout) popupMainMenuView.findViewById(R.id.llMainMenuParent);
        LinearLayout llMenuBadgeNew = (LinearLayout) popupMainMenuView.findViewById(R.id.llMenuBadgeNew);
        LinearLayout llPath = (LinearLayout) popupMainMenuView.findViewById(R.id.llPath);
        LinearLayout llMapTap = (LinearLayout) popupMainMenuView.findViewById(R.id.llMapTap);
        LinearLayout llMetroTap = (LinearLayout) popupMainMenuView.findViewById(R.id.llMetroTap);
        LinearLayout llBusTap = (LinearLayout) popupMainMenuView.findViewById(R.id.llBusTap);
        LinearLayout llFavoriteTap = (LinearLayout) popupMainMenuView.findViewById(R.id.llFavoriteTap);
        LinearLayout llShare = (LinearLayout) popupMainMenuView.findViewById(R.id.llShare);
        LinearLayout llRecommend = (LinearLayout) popupMainMenuView.findViewById(R.id.llRecommend);
        LinearLayout llRecommendParent = (LinearLayout) popupMainMenuView.findViewById(R.id.llRecommendParent);
        LinearLayout llLanguageSetting = (LinearLayout) popupMainMenuView.findViewById(R.id.llLanguageSetting);
        LinearLayout llVersion = (LinearLayout) popupMainMenuView.findViewById(R.id.llVersion);

        TextView tvLanguageTitle = (TextView) popupMainMenuView.findViewById(R.id.tvLanguageTitle);
        TextView tvLanguage = (TextView) popupMainMenuView.findViewById(R.id.tvLanguage);
        TextView tvVersion = (TextView) popupMainMenuView.findViewById(R.id.tvVersion);
        TextView tvMetro = (TextView) popupMainMenuView.findViewById(R.id.tvMetro);
        TextView tvMetroSub = (TextView) popupMainMenuView.findViewById(R.id.tvMetroSub);
        TextView tvFavorite = (TextView) popupMainMenuView.findViewById(R.id.tvFavorite);
        TextView tvVersionTitle = (TextView) popupMainMenuView.findViewById(R.id.tvVersionTitle);
        TextView tvMap = (TextView) popupMainMenuView.findViewById(R.id.tvMap);

        TextView tvNoInternet = (TextView) popupMainMenuView.findViewById(R.id.tvNoInternet);
        TextView tvUnlimitedFavorite = (TextView) popupMainMenuView.findViewById(R.id.tvUnlimitedFavorite);
        TextView tvShare = (TextView) popupMainMenuView.findViewById(R.id.tvShare);
        TextView tvRate = (TextView) popupMainMenuView.findViewById(R.id.tvRate);
        TextView tvBus = (TextView) popupMainMenuView.findViewById(R.id.tvBus);
        TextView tvBusAlert = (TextView) popupMainMenuView.findViewById(R.id.tvBusAlert);
        TextView tvFindWay = (TextView) popupMainMenuView.findViewById(R.id.tvFindWay);
        TextView tvWalkingRoute = (TextView) popupMainMenuView.findViewById(R.id.tvWalkingRoute);

        tvWalkingRoute.setText(res.getString(R.string.m0117));
        tvFindWay.setText(res.getString(R.string.m0103));
        tvBusAlert.setText(res.getString(R.string.m0077));
        tvBus.setText(res.getString(R.string.m0076));
        tvRate.setText(res.getString(R.string.m0074));
        tvShare.setText(res.getString(R.string.m0069));
        tvUnlimitedFavorite.setText(res.getString(R.string.m0065));
        tvNoInternet.setText(res.getString(R.string.m0063));
        tvMap.setText(res.getString(R.string.m0000));
        tvVersionTitle.setText(res.getString(R.string.m0062));
        tvFavorite.setText(res.getString(R.string.m0055));

        // These tabs are hidden, so their click handlers below cannot fire while the tabs stay
        // GONE.
        llMapTap.setVisibility(View.GONE);
        llMetroTap.setVisibility(View.GONE);
        llBusTap.setVisibility(View.GONE);

        // The "new" badge shows while getNewMenuBadge is false. Opening favorites calls
        // clearMenuBadge.
        if(!application.getNewMenuBadge()) {
            llMenuBadgeNew.setVisibility(View.VISIBLE);
        }

        // The root layout fills the popup width, so a tap on its empty area closes the menu.
        llMainMenuParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
            }
        });

        llPath.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                setLogState(false);

                // Opens route search with no start or end. Coordinates are put as the strings "0",
                // so the receiver must read them with getStringExtra.
                Intent i = null;
                i = new Intent(MapActivity.this, MapPathActivity.class);
                i.putExtra("startTitle", "");
                i.putExtra("startLat", "0");
                i.putExtra("startLon", "0");
                i.putExtra("startPoiId", "");
                i.putExtra("endTitle", "");
                i.putExtra("endLat", "0");
                i.putExtra("endLon", "0");
                i.putExtra("endPoiId", "");
                i.putExtra("flagStatus", false);
                startActivity(i);
                application.action("431", "0", true);
            }
        });

        llMapTap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                // menuSelect runs only when the main activity exists, but the action is logged
                // either way.
                if(application.getMainActivity() != null) {
                    application.getMainActivity().menuSelect(0);
                }
                application.action("432", "0", true);
            }
        });

        llMetroTap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                if(application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(1);
                }
                application.action("433", "0", true);
            }
        });

        llBusTap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                if(application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(2);
                }
                application.action("434", "0", true);
            }
        });

        llFavoriteTap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                application.action("435", "0", true);

                setLogState(false);

                Intent i = null;
                i = new Intent(MapActivity.this, FavoriteActivity.class);
                startActivity(i);
                application.clearMenuBadge();
            }
        });

        llShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                onShare();
                application.action("436", "0", true);
            }
        });

        llLanguageSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                if(application.getMarketType() > 1) {
                    showVersionLanguageSetting();
                } else {
                    showVersionLanguageSetting();
                }

                application.action("438", "0", true);
            }
        });

        llVersion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                application.action("439", "0", true);

                showVersion();
            }
        });

        // Hard-coded version label. It must match the one shown in showVersion.
        tvVersion.setText(res.getString(R.string.m0036) + " 2.8.6");
        tvMetro.setText(res.getString(R.string.m0001));
        tvMetroSub.setText(res.getString(R.string.m0064));
        tvLanguageTitle.setText(res.getString(R.string.m0101));
        tvLanguage.setText(res.getString(R.string.m0101));

        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        Integer.parseInt(sharedPreferences.getString("recommendState", "0"));
        llRecommendParent.setVisibility(View.VISIBLE);
        llRecommend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }

                application.action("603", "", true);

                SharedPreferences userSettings = getSharedPreferences("UserInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = userSettings.edit();
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.putString("recommendState", "3");
                editor.apply();

                Intent t = new Intent(Intent.ACTION_VIEW);
                // The store listing is opened for this app's own package name.
                t.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(t);
                application.action("437", "0", true);
            }
        });

        int top = Utils.getTopStatusBarHeight(MapActivity.this);

        int yOffset = 0;
        int xOffset = 0;
        if(top > 0) {
            // Pixel offset below the top edge. For example, 67dp at density 2.0 gives 134px.
            yOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 67, dm);
        } else {
            yOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 44, dm);
        }
        yOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 67, dm);

        popupMainMenu.setAnimationStyle(R.style.mainMenu2);
        // With TOP|RIGHT gravity, xOffset is measured from the right edge.
        popupMainMenu.showAtLocation(llLeftMenuParent, Gravity.TOP | Gravity.RIGHT, xOffset, yOffset);
    }

    /**
     * Toggle that shares popupVersion with the language popup. If the language popup is open,
     * calling this only closes it.
     */
    private void showVersion() {
        if(popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
            return;
        }

        popupVersionView = View.inflate(this, R.layout.version_popup, null);

        // The full-screen popup uses llVersionParent as a backdrop, so a tap anywhere outside the
        // dialog content closes it.
        popupVersion = new PopupWindow(popupVersionView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupVersion.setBackgroundDrawable(new BitmapDrawable());
        popupVersion.setOutsideTouchable(true);

        LinearLayout llVersionParent = (LinearLayout) popupVersionView.findViewById(R.id.llVersionParent);
        TextView tvTitle = (TextView) popupVersionView.findViewById(R.id.tvTitle);
        Button btOK = (Button) popupVersionView.findViewById(R.id.btOK);

        llVersionParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
            }
        });

        btOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
            }
        });

        Resources res = Utils.getCurrentLocaleResources(MapActivity.this);

        btOK.setText(res.getText(R.string.m0015));
        tvTitle.setText(res.getText(R.string.m0036));

        TextView tvVersionCode = (TextView)  popupVersionView.findViewById(R.id.tvVersionCode);
        // Must stay in step with the version label in showMainMenu.
        tvVersionCode.setText(res.getString(R.string.m0036) + " 2.8.6");

        popupVersion.showAtLocation(mapView, Gravity.CENTER, 0, 0);
    }

    /**
     * Shares the toggle and the popupVersion field with showVersion.
     */
    private void showVersionLanguageSetting() {
        if(popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
            return;
        }

        popupVersionView = View.inflate(this, R.layout.language_setting_popup, null);

        popupVersion = new PopupWindow(popupVersionView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupVersion.setBackgroundDrawable(new BitmapDrawable());
        popupVersion.setOutsideTouchable(true);

        LinearLayout llVersionParent = (LinearLayout) popupVersionView.findViewById(R.id.llVersionParent);
        TextView tvVersion = (TextView) popupVersionView.findViewById(R.id.tvVersion);
        Button btCancel = (Button) popupVersionView.findViewById(R.id.btCancel);
        Button btChinese = (Button) popupVersionView.findViewById(R.id.btChinese);
        Button btTaiwan = (Button) popupVersionView.findViewById(R.id.btTaiwan);
        Button btJapanese = (Button) popupVersionView.findViewById(R.id.btJapanese);
        Button btEnglish = (Button) popupVersionView.findViewById(R.id.btEnglish);
        Button btKorean = (Button) popupVersionView.findViewById(R.id.btKorean);

        Button btChangeLanguage = (Button) popupVersionView.findViewById(R.id.btChangeLanguage);
        // This reads the field res, loaded by dataChange, because the local res is only declared
        // further down. The label therefore uses the locale from the last dataChange.
        btChangeLanguage.setText(res.getString(R.string.m0101));

        llVersionParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                // Closing by backdrop or Cancel logs an action; choosing a language does not.
                application.action("420", "", true);
            }
        });

        btChinese.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.languageChange("2");
            }
        });

        btTaiwan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.languageChange("3");
            }
        });

        btJapanese.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.languageChange("5");
            }
        });

        btEnglish.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.languageChange("4");
            }
        });

        btKorean.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }

                application.languageChange("1");
            }
        });

        btCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.action("420", "", true);
            }
        });

        Resources res = Utils.getCurrentLocaleResources(MapActivity.this);
        btCancel.setText(res.getText(R.string.m0020));

        popupVersion.showAtLocation(mapView, Gravity.CENTER, 0, 0);
    }

    /**
     * Reapplies locale, data and labels after a change. Labels are set on views that must already
     * exist, so this must not run before they are bound.
     */
    public void dataChange() {
        res = Utils.getCurrentLocaleResources(MapActivity.this);
        
        // The marker is taken off the map layers before its reference is dropped. Otherwise it
        // would stay drawn with nothing left to remove it.
        if(searchMarker != null) {
            mapView.getLayerManager().getLayers().remove(searchMarker);
        }
        searchMarker = null;
        searchLocation = null;

        // All cached POI, exit and bus-station data is replaced by the application's current
        // copies.
        pois = application.getPois();
        poiLocs = application.getPoiLocs();
        stationExits = application.getStationExits();
        busStations = application.getBusStations();

        etSearch.setHint(res.getString(R.string.m0012));

        tvPath.setText(res.getString(R.string.m0103));
        ((TextView)vTabMenu.findViewById(R.id.tvMapTap)).setText(res.getString(R.string.m0000));
        ((TextView)vTabMenu.findViewById(R.id.tvMetroTap)).setText(res.getString(R.string.m0001));
        ((TextView)vTabMenu.findViewById(R.id.tvBusTap)).setText(res.getString(R.string.m0076));
        ((TextView)vTabMenu.findViewById(R.id.tvFavoriteTap)).setText(res.getString(R.string.m0042));
        ((TextView)vTabMenu.findViewById(R.id.tvRecommendTap)).setText(res.getString(R.string.m0506));

        ((TextView)findViewById(R.id.tvNearby)).setText(res.getString(R.string.m0254));
        tvViewPath.setText(res.getString(R.string.m0103));

        loadContentType();

        tvContentType1.setText(res.getString(R.string.m0002));
        tvContentType2.setText(res.getString(R.string.m0011));
        tvContentType3.setText(res.getString(R.string.m0090));
        tvContentType4.setText(res.getString(R.string.m0003));
        tvContentType5.setText(res.getString(R.string.m0008));
        tvContentType6.setText(res.getString(R.string.m0004));
        tvContentType7.setText(res.getString(R.string.m0007));
        tvContentType8.setText(res.getString(R.string.m0009));
        tvContentType9.setText(res.getString(R.string.m0006));
        tvContentType10.setText(res.getString(R.string.m0010));

        clearPath();

        regionUpdate(true);

        // New adapter instances replace the old ones. A list still bound to an old adapter keeps
        // it until it is assigned one of these.
        searchAdapter = new MapSearchAdapter(MapActivity.this);
        mapPublicPathAdapter = new MapPublicPathAdapter(MapActivity.this);
        nearPoiViewAdapter = new MapNearPoiViewAdapter(MapActivity.this);
        recentWordAdapter = new MapRecentWordAdapter(MapActivity.this);
        searchAutoCompleteAdapter = new MapSearchAutoCompleteAdapter(MapActivity.this);
    }

    /**
     * alert to recommend application rating
     */
    private void recommendAlert() {
        // 중복 호출 방지
        if (recommendAlertStat == true) return;
        // The flag is set before the time check, so a call made during daytime still blocks every
        // later call on this activity instance.
        recommendAlertStat = true;

        Calendar koreanCal = Calendar.getInstance();
        // The zone is forced so the hour does not depend on the device's own time zone.
        koreanCal.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        int hourOfDay = koreanCal.get(Calendar.HOUR_OF_DAY);
        int minute = koreanCal.get(Calendar.MINUTE);
        int second = koreanCal.get(Calendar.SECOND);
        boolean alertCondition = false;
        // 한국 시간 06:00:00 ~ 18:00:00 이외의 시간에만 alert 표시
        if (hourOfDay < 6 || hourOfDay > 18 || hourOfDay == 18 && (minute > 0 || second > 0)) {
            alertCondition = true;
        }
        if (alertCondition) {
            application.action("600", "", true);
            AlertDialog.Builder mDialog = new AlertDialog.Builder(this)
                    .setTitle(res.getString(R.string.m0074))
                    .setMessage(res.getString(R.string.m0073))
                    .setPositiveButton(res.getString(R.string.m0015), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            application.action("601", "", true);
                            SharedPreferences preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // The positive answer stores "3" and the negative answer stores "2"
                            // under "recommendState" in "UserInfo". apply() writes in the
                            // background.
                            editor.putString("recommendState", "3");
                            editor.apply();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(res.getString(R.string.m0020), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            application.action("602", "", true);
                            SharedPreferences preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("recommendState", "2");
                            editor.apply();
                        }
                    });
            mDialog.show();
        }
    }

    /**
     * type 1 moves to or refreshes my location. type 2 handles Back for the current screen state.
     * Other values do nothing.
     */
    private void process(int type) {
        if (type == 1) {
            //내 위치로 이동처리
            long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());

            double pixelX = MercatorProjection.longitudeToPixelX(mapView.getModel().mapViewPosition.getCenter().longitude, mapSize);
            double pixelY = MercatorProjection.latitudeToPixelY(mapView.getModel().mapViewPosition.getCenter().latitude, mapSize);
            // Adding half the width moves east and subtracting half the height moves north, so lu
            // is the north-east screen corner and rl the south-west one. The halves use integer
            // division, so a width of 1081 gives 540.
            LatLong lu = MercatorProjection.fromPixels(pixelX + dm.widthPixels / 2, pixelY - dm.heightPixels / 2, mapSize);
            LatLong rl = MercatorProjection.fromPixels(pixelX - dm.widthPixels / 2, pixelY + dm.heightPixels / 2, mapSize);

            // The zoom must be strictly above navigationModeZoomLevel, so zoom 14 itself takes the
            // else branch. The location must also lie strictly inside the screen. A null
            // currentLocation always falls to the else branch.
            if (mapView.getModel().mapViewPosition.getZoomLevel() > navigationModeZoomLevel && currentLocation != null && currentLocation.longitude < lu.longitude && currentLocation.longitude > rl.longitude
                    && currentLocation.latitude < lu.latitude && currentLocation.latitude > rl.latitude) {

                // 내 위치를 중앙에서 바라보도록 이동
                if (userUpdateLocation) {
                    mapView.getModel().mapViewPosition.animateTo(currentLocation);
                }
                updateLocationRequestCount++;
                gps.getLocation();

                if (locationClient == null) {
                    locationClient = new LocationClient(application);
                }
                if (!locationClient.isStarted()) {
                    locationClient.start();
                }
                locationClient.requestLocation();

                //'내 위치로 이동'인 경우 한 번만 기록
                if (userUpdateLocation && !locationUpdateLogged) {
                    // The coordinates are narrowed to float, so about 7 significant digits reach
                    // nearPoi. This is logged at most once until the else branch resets
                    // locationUpdateLogged.
                    application.action("130", String.valueOf(nearPoi((float) currentLocation.latitude, (float) currentLocation.longitude)), true);
                    locationUpdateLogged = true;
                    toast(R.string.m0059);

                }
            } else {
                if (userUpdateLocation && !locationUpdateLogged) {
                    toast(R.string.m0071);
                }

                // Reset order: the marker is taken off the map before the reference is dropped,
                // the compass listener is removed, and then both location sources are stopped
                // before a fresh tracker is created.
                currentMarkerMode = 0;
                if (currentMarker != null) {
                    mapView.getLayerManager().getLayers().remove(currentMarker);
                    currentMarker = null;
                }
                mSensorManager.unregisterListener(this);

                gps.stopUsingGPS();
                if (locationClient != null && locationClient.isStarted()) {
                    locationClient.stop();
                }

                locationUpdateLogged = false;
                stopUpdateLocationCount = 0;
                searchingLocation = true;
                updateLocationRequestCount++;

                // The old tracker is stopped first and then replaced. The check below uses this
                // new instance.
                gps = new GPSTracker(this, this);
                if (!locationClient.isStarted()) {
                    locationClient.start();
                }
                locationClient.requestLocation();
                if(userUpdateLocation){
                    // Only a user-requested update schedules stopUpdateLocation after 10,000 ms
                    // (10 s).
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopUpdateLocation();
                        }
                    }, 10000);
                }
                gps.getLocation();
            }

            //GPS가 켜져 있지 않는 경우 사용자 지역을 0으로 설정
            if (gps.canGetLocation() == false) {
                application.setUserRegion(0);
                // The region event is sent at most once, guarded by the application-wide flag.
                if (application.getIsUserRegionLogged() == false) {
                    application.setIsUserRegionLogged(true);
                    application.action("410", "0,0", true);
                }
            }
        } else if (type == 2) {
            // Every branch below falls through to allowInteraction at the end. A return added
            // inside would leave interaction disabled.
            application.disallowInteraction(this);
            mapView.getLayerManager().getLayers().remove(pathLayer);
            pathLayer = new ArrayList<Layer>();

            // The visibility checks run in order and only the first matching screen state is
            // handled, so reordering them changes which screen Back leaves.
            if (llMapView.getVisibility() == View.VISIBLE && llLocation.getVisibility() == View.GONE && llPublicPathDetail.getVisibility() == View.GONE) {
                if (cancelFlag == true) {
                    cancelFlag = false;
                    llPublicPathDetail.setVisibility(View.VISIBLE);
                    lvPublicPath.setVisibility(View.GONE);
                } else {
                    Intent intent = new Intent(this, MapPathActivity.class);
                    // When the start title equals R.string.m0106, no start coordinates or id are
                    // sent, only the end side. The next branch is the mirror case. If both or
                    // neither match, both sides are sent.
                    if (startTitle.equals(res.getString(R.string.m0106)) && !endTitle.equals(res.getString(R.string.m0106))) {
                        intent.putExtra("startTitle", res.getString(R.string.m0106));
                        intent.putExtra("endTitle", endTitle);
                        intent.putExtra("endLat", endLat);
                        intent.putExtra("endLon", endLon);
                        intent.putExtra("endPoiId", endPoiId);
                        intent.putExtra("flagStatus", false);
                    } else if (!startTitle.equals(res.getString(R.string.m0106)) && endTitle.equals(res.getString(R.string.m0106))) {
                        intent.putExtra("endTitle", res.getString(R.string.m0106));
                        intent.putExtra("startTitle", startTitle);
                        intent.putExtra("startLat", startLat);
                        intent.putExtra("startLon", startLon);
                        intent.putExtra("startPoiId", startPoiId);
                        intent.putExtra("flagStatus", false);
                    } else {
                        intent.putExtra("startTitle", startTitle);
                        intent.putExtra("startLat", startLat);
                        intent.putExtra("startLon", startLon);
                        intent.putExtra("startPoiId", startPoiId);
                        intent.putExtra("endTitle", endTitle);
                        intent.putExtra("endLat", endLat);
                        intent.putExtra("endLon", endLon);
                        intent.putExtra("endPoiId", endPoiId);
                        intent.putExtra("flagStatus", false);
                    }
                    startActivity(intent);
                    // After launching the path screen, this screen returns to its default layout.
                    changeViewToMapActivityDefault();
                }
            } else if (llViewPathParent.getVisibility() == View.VISIBLE && llPathTitle.getVisibility() == View.VISIBLE && llLocation.getVisibility() == View.VISIBLE && llNearPoiView.getVisibility() == View.GONE) {
                setLogState(false);
                // Returning from a path view goes back to the screen that opened it: an active
                // search first, then the near-POI view, then a favorite marker, then a bus
                // station, and otherwise the last POI.
                if (etSearch.getText().toString().isEmpty() == false) {
                    changeViewToOnSearch();
                } else if (isNearPoiViewClicked == true) {
                    changeViewToOnNearPoiViewClicked();
                } else if ((application.getFavoriteActivity() != null && application.getFavoriteActivity().markLocationFlag == true)) {
                    // The flag is cleared first so this favorite case is not taken again on the
                    // next Back.
                    application.getFavoriteActivity().markLocationFlag = false;
                    application.getMainActivity().menuSelect(3);
                    changeViewToMapActivityDefault();
                    removeAllMarkers();
                } else if(application.isLastFinishedActivityIsBusStation() == true){
                    Intent intent = new Intent(this, BusStationActivity.class);
                    intent.putExtra("stationId", String.valueOf(application.getLatestStationId()));
                    startActivity(intent);
                } else {
                    application.startActivityIfHavePreStationPoi();
                    Intent intent = new Intent(this, MapPoiActivity.class);
                    intent.putExtra("poiIndex", String.valueOf(application.getLatestPoiIndex()));
                    intent.putExtra("poiLocIndex", String.valueOf(application.getLatestPoiLocIndex()));
                    startActivity(intent);
                }
            } else if (hsCategory.getVisibility() == View.VISIBLE && llBack.getVisibility() == View.VISIBLE) {
                //검색 분류 화면
                if (etSearch.getText().toString().isEmpty()) {
                    changeViewToMapActivityDefault();
                } else {
                    changeEtSearchToFocusOut();
                    etSearch.clearFocus();
                    etSearch.setText("");
                    changeViewToOnNearPoiViewClicked();
                }
            }else if (llBack.getVisibility() == View.VISIBLE && llLocation.getVisibility() == View.GONE && etSearch.getVisibility() == View.VISIBLE && lvSearch.getVisibility() == View.VISIBLE) {
                if (!isNearPoiViewClicked)
                    changeViewToMapActivityDefault();
                else
                    changeViewToOnNearPoiViewClicked();
                changeEtSearchToFocusOut();
                etSearch.clearFocus();
                etSearch.setText("");
            } else if (lvPublicPath.getVisibility() == View.VISIBLE) {
                Intent intent = new Intent(this, MapPathActivity.class);
                if (startTitle.equals(res.getString(R.string.m0106)) && !endTitle.equals(res.getString(R.string.m0106))) {
                    intent.putExtra("startTitle", res.getString(R.string.m0106));
                    intent.putExtra("endTitle", endTitle);
                    intent.putExtra("endLat", endLat);
                    intent.putExtra("endLon", endLon);
                    intent.putExtra("endPoiId", endPoiId);
                    intent.putExtra("flagStatus", false);
                } else if (!startTitle.equals(res.getString(R.string.m0106)) && endTitle.equals(res.getString(R.string.m0106))) {
                    intent.putExtra("endTitle", res.getString(R.string.m0106));
                    intent.putExtra("startTitle", startTitle);
                    intent.putExtra("startLat", startLat);
                    intent.putExtra("startLon", startLon);
                    intent.putExtra("startPoiId", startPoiId);
                    intent.putExtra("flagStatus", false);
                } else {
                    intent.putExtra("startTitle", startTitle);
                    intent.putExtra("startLat", startLat);
                    intent.putExtra("startLon", startLon);
                    intent.putExtra("startPoiId", startPoiId);
                    intent.putExtra("endTitle", endTitle);
                    intent.putExtra("endLat", endLat);
                    intent.putExtra("endLon", endLon);
                    intent.putExtra("endPoiId", endPoiId);
                    intent.putExtra("flagStatus", false);
                }
                startActivity(intent);
            } else if (llPublicPathDetail.getVisibility() == View.VISIBLE) {
                // Only the list is shown again. The detail view stays visible underneath.
                lvPublicPath.setVisibility(View.VISIBLE);
            }
            application.allowInteraction(this);
        }
    }

    private void moveMapViewPosition() {
        if (llViewPathParent.getVisibility() == View.VISIBLE) {
            // This needs currentLocation and searchMarkerLocation to be non-null whenever the path
            // view is visible.
            application.action("131", String.valueOf(nearPoi((float) currentLocation.latitude, (float) currentLocation.longitude)), true);

            // 카메라 이동: 내 위치와 검색 마커가 모두 보이도록
            LatLong myLatlong = new LatLong(currentLocation.latitude, currentLocation.longitude);

            double LatBegin;
            double LatFinish;

            // The four comparisons build a bounding box. LatBegin/LonBegin hold the larger values
            // and LatFinish/LonFinish the smaller. Example: me (37.50, 127.00) and marker (37.56,
            // 126.98) give a center of (37.53, 126.99).
            if (myLatlong.latitude > searchMarkerLocation.latitude) {
                LatBegin = myLatlong.latitude;
            } else {
                LatBegin = searchMarkerLocation.latitude;
            }

            double LonBegin;
            double LonFinish;

            if (myLatlong.longitude > searchMarkerLocation.longitude) {
                LonBegin = myLatlong.longitude;
            } else {
                LonBegin = searchMarkerLocation.longitude;
            }

            if (myLatlong.latitude < searchMarkerLocation.latitude) {
                LatFinish = myLatlong.latitude;
            } else {
                LatFinish = searchMarkerLocation.latitude;
            }

            if (myLatlong.longitude < searchMarkerLocation.longitude) {
                LonFinish = myLatlong.longitude;
            } else {
                LonFinish = searchMarkerLocation.longitude;
            }

            double lat = (LatBegin + LatFinish) / 2;
            double lng = (LonBegin + LonFinish) / 2;

            LatLong center = new LatLong(lat, lng);
            int i = 0;

            // 두 지점이 화면의 90% 안에 들어오는 가장 큰 확대율 찾기 (18 ~ 11)
            for (i = 18; i >= 11; i--) {
                long mapSize = MercatorProjection.getMapSize((byte) i, mapView.getModel().displayModel.getTileSize());

                double pixelX = MercatorProjection.longitudeToPixelX(center.longitude, mapSize);
                double pixelY = MercatorProjection.latitudeToPixelY(center.latitude, mapSize);
                LatLong lu = MercatorProjection.fromPixels(pixelX + dm.widthPixels * 0.45, pixelY - dm.heightPixels * 0.45, mapSize);
                LatLong rl = MercatorProjection.fromPixels(pixelX - dm.widthPixels * 0.45, pixelY + dm.heightPixels * 0.45, mapSize);

                if (LatBegin <= lu.latitude && LatFinish > rl.latitude && LonBegin < lu.longitude && LonFinish > rl.longitude) {
                    break;
                }
            }

            // If no level fits, the loop leaves i at 10, so it is raised back to the minimum of
            // 11.
            if (i < 11) {
                i = 11;
            }

            // The zoom is set before animating, so the move to the center happens at the chosen
            // zoom.
            mapView.getModel().mapViewPosition.setZoomLevel((byte)i);
            mapView.getModel().mapViewPosition.animateTo(center);
        }
    }

    /**
     * cancel favorite
     */
    public void cancelFavorite(){
        makePlanState = false;
        clearPath();
        vTabMenu.setVisibility(View.VISIBLE);
        llPathView.setVisibility(View.VISIBLE);
        llNearPoiView.setVisibility(View.VISIBLE);
    }

    /**
     * public walking Path cancel
     */
    public void cancelPath() {
        // path clear
        changeViewToMapActivityDefault();
        clearPath();
        vTabMenu.setVisibility(View.VISIBLE);
    }

    /**
     * clear path
     */
    private void clearPath() {
        // The path title is cleared and the default view restored only outside public walking mode
        // and while the search panel is hidden.
        if (publicWalkingPath == false && llSearch.getVisibility() == View.GONE) {
            tvPathTitle.setText("");
            changeViewToMapActivityDefault();
        }
        if (polyline != null) {
            mapView.getLayerManager().getLayers().remove(polyline);
            polyline = null;
        }
        // The route list is dropped together with its polyline, and favorites are reloaded with
        // true.
        if (planRoutePath != null) {
            mapView.getLayerManager().getLayers().remove(planRoutePath);
            planRoutePath = null;
            planRouteList = null;
            loadFavoriteFromDb(true);
        }
    }
    public void loadNearby() {
        // Event 102 is sent when there are results and address text, 100 for results only, and 101
        // when search is null or empty.
        if (search != null && search.size() > 0 && addressSearchText.length() > 0)
            application.action("102", etSearch.getText().toString().trim() + ";" + addressSearchText, true);
        else if (search != null && search.size() > 0)
            application.action("100", etSearch.getText().toString().trim(), true);
        else
            application.action("101", etSearch.getText().toString().trim(), true);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

        hsCategory.setVisibility(View.VISIBLE);
        vSearchShadow.setVisibility(View.GONE);

        searchAdapter = new MapSearchAdapter(this);
        // A new adapter is always created but is attached only when the near-POI view was not
        // clicked.
        if (!isNearPoiViewClicked)
            lvSearch.setAdapter(searchAdapter);
        lvSearch.requestLayout();
        llMapSearchFooter.setVisibility(View.VISIBLE);

        llSearchList.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        searchContentType(1);
        etSearch.clearFocus();
        vSearchShadow.setVisibility(View.GONE);
    }

    /**
     * Logging runs before etSearch.setText(text), so the logged word is the field's previous
     * content, not text.
     */
    public void searchResult(String text) {
        if (search != null && search.size() > 0 && addressSearchText.length() > 0)
            application.action("102", etSearch.getText().toString().trim() + ";" + addressSearchText, true);
        else if (search != null && search.size() > 0)
            application.action("100", etSearch.getText().toString().trim(), true);
        else
            application.action("101", etSearch.getText().toString().trim(), true);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

        etSearch.setText(text);
        latestSearchWord = text;

        hsCategory.setVisibility(View.VISIBLE);
        vSearchShadow.setVisibility(View.GONE);

        searchAdapter = new MapSearchAdapter(this);
        if (!isNearPoiViewClicked)
            lvSearch.setAdapter(searchAdapter);
        lvSearch.requestLayout();
        llMapSearchFooter.setVisibility(View.VISIBLE);

        llSearchList.setBackgroundColor(res.getColor(R.color.NavigationBackgroundColor));
        searchContentType(1);
        etSearch.clearFocus();
        vSearchShadow.setVisibility(View.GONE);
    }

    private void onSearch(String searchWord)
    {
    	// A whitespace-only word becomes empty, which switches the POI pass below to nearest-first
    	// ranking instead of text matching.
    	if(searchWord.trim().length() == 0)
			searchWord = "";
		
		isThreadValid = true;
		
		LatLong centerPos = mapView.getModel().mapViewPosition.getCenter();
		
		if(!application.getUserLang().equals("4"))
    		Utils.isAlphabet(searchWord);
    	
		if(!application.getUserLang().equals("1"))
    		Utils.isHangul(searchWord);
    	
    	int isAddress = Utils.isAddress(searchWord, application.getUserLang());
    	
    	addressSearchText = "";
    	// Address search runs only when the word parses as an address and the previous address
    	// search was not flagged empty; otherwise the flag is cleared and a normal POI search runs
    	// instead.
    	if(isAddress > 0 && !addressSearchEmpty)
    	{
    		String[] address = Utils.splitAddress(searchWord, isAddress);
    		
    		// Any split other than four parts leaves addressSearchText empty and loads nothing.
    		if(address.length == 4)
    		{
    			// Parts "A", "B", "" and "12" give "A B " here, then "A B-12" after the trim and
    			// suffix below.
    			addressSearchText = address[0] + " " + address[1] + " " + address[2];
    			if(address[3].length() > 0)
    				addressSearchText = addressSearchText.trim() + "-" + address[3];
    			
    			loadAddressSearchInfo(address[0], address[1], address[2], address[3], isAddress);
    		}
    	}
    	else
    	{
    		addressSearchEmpty = false;
    		
    		boolean queryAlphabet = Utils.isAlphabet(searchWord);
            
            ArrayList<String> queryText;
            if(queryAlphabet)
            	queryText = Utils.tokenizeText(searchWord.toLowerCase());
            else
            	queryText = Utils.tokenizeText(searchWord);
            
            int totalScore = Utils.calculateScore(queryText);
            
            DataTable tempSearchResult = new DataTable();
            
            ArrayList<SearchItem> poiArray = new ArrayList<SearchItem>();
            
            if(pois != null && pois.size() > 0)
            {
            	for(int i = 0; i < pois.size(); i++)
            	{
            	    SearchItem searchItem = new SearchItem();
            	    
            	    // Once isThreadValid has been cleared, the search stops and sets the flag back
            	    // to true so the next run is not aborted too.
            	    if(!isThreadValid)
            	    {
            	    	isThreadValid = true;
            	    	return;
            	    }
            	    float score = 10000.0f;
            	    
            	    if(menuContentType.equals("0") || menuContentType.equals(pois.get(i).get(3)))
            	    {
            			// Rows with a positive column 4 are left out of the POI pass; only the
            			// location pass below collects them.
            			if(Double.parseDouble(pois.get(i).get(4)) > 0)
            				continue;
            			// An empty search over all categories leaves out category "10".
            			if(searchWord.length() == 0 && menuContentType.equals("0") && pois.get(i).get(3).equals("10"))
            				continue;
            			boolean flag = false;
            	    	int poiBIndex = -1;
            	    	
            			try
            			{
            				poiBIndex = Integer.parseInt(pois.get(i).get(5));
            			}
            			catch(Exception ex) { }
            			
            			// With an empty search, a row that has a location record is ranked by
            			// distance to the map center instead of by text.
            			if(searchWord.length() == 0 && poiBIndex > 0)
            			{
            				flag = true;
            				
            				ByteBuffer poiLoc = ByteBuffer.wrap(poiLocs, poiBIndex * 16, 16);
            				float lat = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            				float lon = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            				// Skips the 4-byte index field to reach the branch byte.
            				poiLoc.order(ByteOrder.LITTLE_ENDIAN).getInt();
            				byte branch = poiLoc.order(ByteOrder.LITTLE_ENDIAN).get();
            				
            				if(branch == 0)
            					continue;
            				
            				// The score is squared distance in degrees, not metres; a zero
            				// coordinate keeps the 10000 default.
            				if(lon != 0 && lat != 0)
            					score = (float) (((double)lon - centerPos.longitude) * ((double)lon - centerPos.longitude) + ((double)lat - centerPos.latitude) * ((double)lat - centerPos.latitude));
            			}
            			else
            			{
            				// compareText returns 0 for no match; any other value only marks a
            				// match and is replaced below.
            				score = Utils.compareText(pois.get(i).get(1), queryText, totalScore, Integer.parseInt(pois.get(i).get(3)), queryAlphabet);
            				if(score != 0)
            				{
            					score = 10000;
            					// The score becomes 10000 minus column 6, so column 6 = 250 gives
            					// 9750.
            					score = score - Float.parseFloat(pois.get(i).get(6));
        	    				flag = true;
        	    				
        	    				// For this one fixed word, matches are ranked by squared distance
        	    				// to the center instead.
        	    				if(searchWord.equals("星儿"))
        	        			{
        	        				float lat = 0, lon = 0;
        	        				if(poiBIndex >= 0)
        							{
        	        					ByteBuffer poiLoc = ByteBuffer.wrap(poiLocs, poiBIndex * 16, 8);
        	        					lat = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        		        				lon = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        		        				
        		        				if(lon != 0 && lat != 0)
        		        					score = (float) (((double)lon - centerPos.longitude) * ((double)lon - centerPos.longitude) + ((double)lat - centerPos.latitude) * ((double)lat - centerPos.latitude));
        							}
        	        				else
        	        					score = 10000;
        	        			}
            				}
            			}
        				
        				if(flag)
						{
						    searchItem.setIndex(i);
						    searchItem.setOrder(score);
						    searchItem.setType(1);
						    poiArray.add(searchItem);
						}
        	    	}
            	}
            }
        	
            Utils.sortSearch(poiArray, 0);
        	
        	ArrayList<SearchItem> roadArray = new ArrayList<SearchItem>();
        	
        	if(searchWord.length() > 0)
        	{
        		float centerLat = (float) mapView.getModel().mapViewPosition.getCenter().latitude;
                float centerLon = (float) mapView.getModel().mapViewPosition.getCenter().longitude;
        		
            	int mid = 0;
        		int hi = 0;
        		int low = 0;
        		
        		// The scan starts at the index searchPoiBIndex returns for center latitude minus
        		// 0.1, searching records 0 to the last one.
        		low = searchPoiBIndex(centerLat - Float.parseFloat("0.1"), hi, poiLocs.length / 16 - 1, poiLocs);
        		
        		mid = low;
        		
        		// each 16-byte poiLocs record holds lat, lon, poi index and a branch flag, sorted by lat
        		while(mid < poiLocs.length / 16)
        		{
        			ByteBuffer data = ByteBuffer.wrap(poiLocs, mid * 16, 16);
        			float lat = data.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        			float lon = data.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        			int poiIndex = data.order(ByteOrder.LITTLE_ENDIAN).getInt();
        			byte branch = data.order(ByteOrder.LITTLE_ENDIAN).get();
        			data.order(ByteOrder.LITTLE_ENDIAN).get();
        			float score = 0.0f;
        			
        			// The scan ends at the first record more than 0.01 degrees north of the map
        			// center, the edge of the box below.
        			if(centerLat + Float.parseFloat("0.01") < lat)
        			{
        				mid = poiLocs.length / 16;
        				break;
        			}
        			if(branch == 0)
        			{
        				mid++;
    					continue;
        			}
        			
        			// Here poiIndex is the pois row stored in the record, not a record index.
        			score = Utils.compareText(pois.get(poiIndex).get(1), queryText, totalScore, Integer.parseInt(pois.get(poiIndex).get(3)), queryAlphabet);
        			if(score == 0)
    				{
        				mid++;
    					continue;
    				}
        			if(score != 0)
    				{
        				// A record with a zero coordinate keeps its compareText value as its
        				// score.
        				if(lon != 0 && lat != 0)
        				{
        					float dLon = lon - centerLon;
        					float dLat = lat - centerLat;
        					score = dLon * dLon + dLat * dLat;
        				}
        				if(Integer.parseInt(pois.get(poiIndex).get(4)) > 0)
        				{
        					SearchItem searchItem = new SearchItem();
        					
        					// Only records within 0.01 degrees of the center on both axes are
        					// kept; 0.01 degrees of latitude is about 1.1 km.
        					if(lat >= centerLat - Float.parseFloat("0.01") && 
        							lat <= centerLat + Float.parseFloat("0.01") && 
        							lon >= centerLon - Float.parseFloat("0.01") && 
        									lon <= centerLon + Float.parseFloat("0.01"))
        					{
        						// Location results store the poiLocs record index with type 0,
        						// while POI results store the pois row with type 1; readers of
        						// search must go by the type.
        					    searchItem.setIndex(mid);
        					    searchItem.setOrder(score);
        					    searchItem.setType(0);
        					    roadArray.add(searchItem);
        					}
        				}
    				}
        			mid++;
        		}
        	}
        	
        	Utils.sortSearch(roadArray, 0);
        	
        	// POI results come before location results; each row holds index, score and type as
        	// strings.
        	for(int i = 0; i < poiArray.size(); i++)
        	{
        		DataRow item = new DataRow();
        		item.add(String.valueOf(poiArray.get(i).getIndex()));
        		item.add(String.valueOf(poiArray.get(i).getOrder()));
        		item.add(String.valueOf(poiArray.get(i).getType()));
        		
        		tempSearchResult.add(item);
        	}
        	
        	for(int i = 0; i < roadArray.size(); i++)
        	{
        		DataRow item = new DataRow();
        		item.add(String.valueOf(roadArray.get(i).getIndex()));
        		item.add(String.valueOf(roadArray.get(i).getOrder()));
        		item.add(String.valueOf(roadArray.get(i).getType()));
        		
        		tempSearchResult.add(item);
        	}
        	
        	// This is checked again before touching search, so an aborted run leaves the previous
        	// results in place.
        	if(!isThreadValid)
    	    {
    	    	isThreadValid = true;
    	    	return;
    	    }
        	
        	// search is refilled in place rather than replaced, so the same table object keeps the
        	// new rows.
        	search.clear();
        	search.addAll(tempSearchResult);
        	
        	if(!isNearPoiViewClicked)
        	{
        		if(searchAdapter != null)
        			searchAdapter.notifyDataSetChanged();
        	}
        	else if(isNearPoiViewClicked && nearPoiViewAdapter != null)
        			nearPoiViewAdapter.notifyDataSetChanged();
    	}
    }
    
    public void viewLocation(int index, int searchType, int listcurrent_index)
	{
		if(etSearch.getText().toString().trim().length() > 0)
		{
			// The search word is logged at most once per word, and only after it produced results.
			if(recentKeywordLogState && search != null && search.size() > 0 && searchLogWord.equals(etSearch.getText().toString().trim()))
			{
				recentKeywordLogState = false;
				addRecentSearchWord(etSearch.getText().toString(), -1, 0.0f, 0.0f);
			}
			
			// Action "800" is sent when there are results, with prefix "1," for an address search
			// and "0," otherwise; "801" is sent when there are none.
			if(!searchLogState && searchLogWord.equals(etSearch.getText().toString().trim()))
			{
				searchLogState = true;
				
				if(search != null && search.size() > 0 && addressSearchText.length() > 0)
					application.action("800", "1," + etSearch.getText().toString().trim(), true);
				else if(search != null && search.size() > 0)
					application.action("800", "0," + etSearch.getText().toString().trim(), true);
				else
					application.action("801", "0," + etSearch.getText().toString().trim(), true);
			}
		}
		
		int poiBIndex = -1;
		try
		{
			poiBIndex = Integer.parseInt(pois.get(index).get(5));
		}
		catch(Exception ex) { }
		// When column 5 is missing or cannot be parsed and column 4 is not "0", the application's
		// latest location index is used instead.
		if(poiBIndex < 0 && !pois.get(index).get(4).equals("0"))
			poiBIndex = application.getLatestPoiLocIndex();
		
		if(poiBIndex < 0)
		{
			toast(R.string.m0072);
			return;
		}
		// Only the first 8 bytes of the record, latitude then longitude, are read.
		ByteBuffer poiLoc = ByteBuffer.wrap(poiLocs, poiBIndex * 16, 8);
		float lat = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		float lon = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		
		etSearch.clearFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		
		changeViewToMarkLocation();
		
		LatLong destPos = new LatLong(lat, lon);
		mapView.getModel().mapViewPosition.animateTo(destPos);
		
		// The old marker is removed first, so at most one search marker is ever on the layer list.
		if(searchMarker != null)
		{
			mapView.getLayerManager().getLayers().remove(searchMarker);
			searchMarker = null;
		}
		// Column 1 must contain a '|'; the part after the first one is the title.
		String markerText = Utils.subStringTitle(pois.get(index).get(1).split("\\|", -1)[1]);
		searchMarker = createMarker(R.drawable.search, destPos, index, markerText, Integer.parseInt(pois.get(index).get(4)), 3);
		searchMarkerLocation = destPos;
		mapView.getLayerManager().getLayers().add(searchMarker);
		
		clearPath();
		
		// The Handler posts to this thread's looper, so regionUpdate runs 500 ms after animateTo
		// has started.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				regionUpdate(1, false);
			}
		}, 500);
		
		tvPathTitle.setText(markerText);
	}
    
    public void viewLocationLatLon(String name, float lat, float lon, int radius)
	{
		etSearch.clearFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		
		changeViewToMarkLocation();
		
		LatLong destPos = new LatLong(lat, lon);
		mapView.getModel().mapViewPosition.animateTo(destPos);
		
		if(searchMarker != null)
		{
			mapView.getLayerManager().getLayers().remove(searchMarker);
			searchMarker = null;
		}
		// Index -1 and type 0 mean this marker has no pois row.
		searchMarker = createMarker(R.drawable.search, destPos, -1, name, 0, 3);
		mapView.getLayerManager().getLayers().add(searchMarker);
		
		clearPath();
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				regionUpdate(1, false);
			}
		}, 500);
		
		tvPathTitle.setText(name);
	}
    
    public void viewPoiFromSearchAdapter()
    {
    	// The flag is consumed here, so the next call without it restores the default map view.
    	if(application.getViewPoiFromSearchAdapter())
       	{
        	changeEtSearchToFocusIn();
        	
        	ivSearchClear.setVisibility(View.GONE);
        	if(!isNearPoiViewClicked && llViewPathParent.getVisibility() == View.GONE)
        	{
        		etSearch.setText(latestSearchWord);
        	}
    		llLeftMenuParent.setVisibility(View.GONE);
        	llBack.setVisibility(View.VISIBLE);
    		llLocation.setVisibility(View.GONE);
    		vPathTitleMargin.setVisibility(View.VISIBLE);
    		llMapView.setVisibility(View.GONE);
    		
    		llSearchList.setVisibility(View.VISIBLE);
    		hsCategory.setVisibility(View.VISIBLE);
    		vSearchShadow.setVisibility(View.GONE);
    		
    		if(!isNearPoiViewClicked)
    			lvSearch.setAdapter(searchAdapter);
    		application.setViewPoiFromSearchAdapter(false);
       	}
       	else
       	{
       		changeViewToMapActivityDefault();
       		
       		if(!isNearPoiViewClicked)
       			etSearch.setText("");
       		changeEtSearchToFocusOut();
       	}
    }
	
	public void viewPathIndex(int listcurrent_index, int viewPath)
	{
		int poiBIndex = -1;
		try
		{
			poiBIndex = Integer.parseInt(pois.get(listcurrent_index).get(5));
		}
		catch(Exception ex) { }
		if(poiBIndex < 0 && !pois.get(listcurrent_index).get(4).equals("0"))
			poiBIndex = application.getLatestPoiLocIndex();
		
		if(poiBIndex < 0)
		{
			toast(R.string.m0072);
			return;
		}
		ByteBuffer poiLoc = ByteBuffer.wrap(poiLocs, poiBIndex * 16, 8);
		float lat = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		float lon = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		
		String endTitle;
		// Category "9" titles get the station suffix appended.
		if(pois.get(listcurrent_index).get(3).equals("9"))
			endTitle = Utils.fullTitle(pois.get(listcurrent_index).get(1)) + getStation();
		else
			endTitle = Utils.fullTitle(pois.get(listcurrent_index).get(1));
		
		viewPath(endTitle, lat, lon, pois.get(listcurrent_index).get(0));
	}
	
	public void viewPath(String title, float lat, float lon, String poiId)
	{
		setLogState(false);
		
		// The location is refreshed before MapPathActivity starts.
		gps.getLocation();

		Intent i = new Intent(MapActivity.this, MapPathActivity.class);
		// All extras are passed as strings, so the receiver has to parse them back.
		i.putExtra("endTitle", title);
		i.putExtra("endLat", String.valueOf(lat));
		i.putExtra("endLon", String.valueOf(lon));
		
		i.putExtra("endPoiId", poiId);
		startActivity(i);
	}
	
	public void poiView(int poiIndex, int zoomLevel, int boudingIndex, int poiLocIndex)
	{
		// A negative index only shows a message and opens nothing.
		if(poiIndex < 0)
		{
			toast(R.string.m0057);
		}
		else
		{

			if(etSearch.getText().toString().trim().length() > 0)
			{
				if(recentKeywordLogState && search != null && search.size() > 0 && searchLogWord.equals(etSearch.getText().toString().trim()))
				{
					recentKeywordLogState = false;
					addRecentSearchWord(etSearch.getText().toString(), -1, 0.0f, 0.0f);
				}
				
				if(!searchLogState && searchLogWord.equals(etSearch.getText().toString().trim()))
				{
					searchLogState = true;
					
					if(search != null && search.size() > 0 && addressSearchText.length() > 0)
						application.action("800", "1," + etSearch.getText().toString().trim(), true);
					else if(search != null && search.size() > 0)
						application.action("800", "0," + etSearch.getText().toString().trim(), true);
					else
						application.action("801", "0," + etSearch.getText().toString().trim(), true);
				}
			}
			
			setLogState(false);
			Intent i = new Intent(MapActivity.this, MapPoiActivity.class);
			i.putExtra("poiIndex", String.valueOf(poiIndex));
			i.putExtra("poiLocIndex", String.valueOf(poiLocIndex));
			startActivity(i);
		}
	}
	
	private void searchSurround(String surroundTitle)
	{
		changeViewToMapActivityDefault();
		
		float lat = 0;
		float lon = 0;
		int poiIndex = -1;
		for(int i = 0; i < pois.size(); i++)
		{
			// The first row whose title matches wins; rows whose column 5 cannot be parsed are
			// skipped.
			String title = pois.get(i).get(1).split("\\|", -1)[1];
			if(title.equals(surroundTitle))
			{
				int poiBIndex = -1;
				try
				{
					poiBIndex = Integer.parseInt(pois.get(i).get(5));
				}
				catch(Exception ex)
				{
					continue;
				}
				
				ByteBuffer poiLoc = ByteBuffer.wrap(poiLocs, poiBIndex * 16, 8);
				lat = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				lon = poiLoc.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				poiIndex = i;
				break;
			}
		}
			
		// Both coordinates must be positive, so no match, or a point at zero or below on either
		// axis, leaves the map unchanged.
		if(lat > 0 && lon > 0)
		{
			// Zoom is set before animateTo so the move ends at level 16.
			mapView.getModel().mapViewPosition.setZoomLevel((byte)(16));
			application.action("114", pois.get(poiIndex).get(0), true);
			
			LatLong destPos = new LatLong(lat, lon);
			mapView.getModel().mapViewPosition.animateTo(destPos);
			
			if(searchMarker != null)
			{
				mapView.getLayerManager().getLayers().remove(searchMarker);
				searchMarker = null;
			}
			String markerText = Utils.subStringTitle(pois.get(poiIndex).get(1).split("\\|", -1)[1]);
			searchMarker = createMarker(R.drawable.search, destPos, poiIndex, markerText, Integer.parseInt(pois.get(poiIndex).get(4)), 3);
			mapView.getLayerManager().getLayers().add(searchMarker);
			
			clearPath();
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					regionUpdate(1, false);
				}
			}, 500);
		}
		// The pending request is cleared whether or not a match was found.
		application.setSearchSurround("");
	}

	public void addFavorite(int position){
		// Column 2 of a search row gives its source: 3 address, 0 poiLocs record, 2 updatePois,
		// anything else pois. Column 0 is the index into that source.
		if(Integer.parseInt(search.get(position).get(2)) == 3){
			// 주소 검색
			int addressPosition = Integer.valueOf(search.get(position).get(0));
			
			setLogState(false);
			
			Intent favoriteAddIntent = new Intent(MapActivity.this, FavoriteAddActivity.class);
			// The address row keeps lat in column 2 and lon in column 1.
			favoriteAddIntent.putExtra("lat", addressPois.get(addressPosition).get(2));
			favoriteAddIntent.putExtra("lon", addressPois.get(addressPosition).get(1));
			favoriteAddIntent.putExtra("desc", addressPois.get(addressPosition).get(17));
			// startActivity returns at once, so the reload below runs before the add screen is
			// finished.
			startActivity(favoriteAddIntent);
			
			loadFavoriteFromDb();
		} else {
			int poiPosition = -1;
			int updatePoiPosition = -1;
			
			float lat = 0.0f;
			float lon = 0.0f;
			if(Integer.parseInt(search.get(position).get(2)) == 0){
				int id = Integer.parseInt(search.get(position).get(0));
				
				// 위치 버퍼의 세 번째 값이 POI 위치
				ByteBuffer buffer = ByteBuffer.wrap(poiLocs, id * 16, 12);
				// order() returns the same buffer, so each get continues where the previous one
				// stopped.
				lat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				lon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				// After this branch, poiPosition points into pois, and the duplicate check and
				// insert below use that row.
				poiPosition = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				
			} else if (Integer.parseInt(search.get(position).get(2)) == 2){
				// 업데이트 POI 검색
				updatePoiPosition = Integer.parseInt(search.get(position).get(0));
				
				lat = Float.parseFloat(updatePois.get(updatePoiPosition).get(4));
				lon = Float.parseFloat(updatePois.get(updatePoiPosition).get(5));
			} else {
				// 저장된 POI 검색
				poiPosition = Integer.parseInt(search.get(position).get(0));
				
				try {
					int id = Integer.parseInt(pois.get(poiPosition).get(5));
					
					// A negative column 5 means no stored record. It falls back to the latest
					// record unless column 4 is "0". If it stays negative, wrap throws and the
					// catch leaves 0,0.
					if (id < 0 && !pois.get(poiPosition).get(4).equals("0")) {
						id = application.getLatestPoiLocIndex();
					}
					
					ByteBuffer buffer = ByteBuffer.wrap(poiLocs, id * 16, 12);
					lat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
					lon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				} catch(Exception e) {
					lat = 0;
					lon = 0;
				}
			}
			DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
		    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    	
	    	String sql = "";
	    	String[] sqlArgs = null;
	    	
		    if(Integer.parseInt(search.get(position).get(2)) == 2){
		    	sql = "select * from tb_favorite"
	    				+ " where favorite_poi_id=?" 
	    				+ " and favorite_lon=?" 
	    				+ " and favorite_lat=?"
	    				+ " and city_id=" + application.getUserCity();
		    	// Duplicates match on poi id plus lon and lat as String.valueOf(float) text,
		    	// within the user's city.
		    	sqlArgs = new String[] { updatePois.get(updatePoiPosition).get(0), String.valueOf(lon), String.valueOf(lat) };
		    } else {
		    	sql = "select * from tb_favorite"
	    				+ " where favorite_poi_id=?" 
	    				+ " and favorite_lon=?" 
	    				+ " and favorite_lat=?"
	    				+ " and city_id=" + application.getUserCity();
		    	sqlArgs = new String[] { pois.get(poiPosition).get(0), String.valueOf(lon), String.valueOf(lat) };
		    }	

		    int count = 0;
		    
			Cursor cursor = db.rawQuery(sql, sqlArgs);
			while (cursor.moveToNext()) {
			    ++count;
			}
			
			cursor.close();
			
		    // The POI is already a favorite: only the search logging runs, and nothing is
		    // inserted.
		    if (count > 0) {
		    	if(etSearch.getText().toString().trim().length() > 0){
					// 최근 검색어를 클릭하지 않고 바로 검색결과 즐겨찾기 추가 로깅
					if(recentKeywordLogState && search != null && search.size() > 0 && (searchLogWord.equals(etSearch.getText().toString().trim()))){
						// Cleared first, so the typed word is stored as a recent word only once
						// per search.
						recentKeywordLogState = false;
						// Zero coordinates make addRecentSearchWord store the word as type 1, a
						// keyword with no place.
						addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
					}
					
					// 장소(즐겨찾기), 주소검색 후 즐겨찾기 클릭 시 로그 등록
					if(!searchLogState && (searchLogWord.equals(etSearch.getText().toString().trim()))){
						// Set before logging, so the 800/801 action fires once per search word.
						searchLogState = true;
						
						// 800 with prefix 1 follows an address search and prefix 0 a place search;
						// 801 means the search had no results.
						if(search != null && search.size() > 0 && addressSearchText.length() > 0){
							application.action("800", "1," + etSearch.getText().toString().trim(), true);
						} else if(search != null && search.size() > 0){
							application.action("800", "0," + etSearch.getText().toString().trim(), true);
						} else {
							application.action("801", "0," + etSearch.getText().toString().trim(), true);
						}
					}
				}
		    } else {
		    	if(etSearch.getText().toString().trim().length() > 0){
					// 최근 검색어를 클릭하지 않고 바로 검색결과 즐겨찾기 추가 로깅
					if(recentKeywordLogState && search != null && search.size() > 0 && (searchLogWord.equals(etSearch.getText().toString().trim()))){
						recentKeywordLogState = false;
						addRecentSearchWord(etSearch.getText().toString(), -1, 0, 0);
					}
					
					// 장소(즐겨찾기), 주소검색 후 즐겨찾기 클릭 시 로그 등록
					if(!searchLogState && (searchLogWord.equals(etSearch.getText().toString().trim()))){
						searchLogState = true;
						
						if(search != null && search.size() > 0 && addressSearchText.length() > 0){
							application.action("800", "1," + etSearch.getText().toString().trim(), false);
						} else if(search != null && search.size() > 0){
							application.action("800", "0," + etSearch.getText().toString().trim(), false);
						} else {
							application.action("801", "0," + etSearch.getText().toString().trim(), false);
						}
					}
				}
				String poiId;
				
				if(Integer.parseInt(search.get(position).get(2)) == 2){
					String title = Utils.fullTitle(updatePois.get(updatePoiPosition).get(1));
					poiId = updatePois.get(updatePoiPosition).get(0);
					String desc = updatePois.get(updatePoiPosition).get(2);
					
					// Column 3 equal to "9" gets the getStation() suffix on the title.
					if(updatePois.get(updatePoiPosition).get(3).equals("9")){
						title += getStation();
					}
					
					db.execSQL("insert into tb_favorite ("
							+ "favorite_title, favorite_desc"
							+ ", favorite_lon, favorite_lat, "
							+ "favorite_poi_id, favorite_sort, "
							+ "city_id"
							+ ") values ("
							+ Utils.q(title) + ", " + Utils.q(desc)
							+ ", " + lon + ", " + lat + ", ?, '0', "
							+ application.getUserCity() + ") ", new Object[] { poiId });
					
					// The log line is comma-separated, so empty fields keep their positions.
					String logMessage = poiId + ",,,0,0," + getSearchText();
					application.action("300", logMessage, true);
				} else {
					String title = Utils.fullTitle(pois.get(poiPosition).get(1));
					poiId = pois.get(poiPosition).get(0);
					String desc = pois.get(poiPosition).get(2);
					
					if(pois.get(poiPosition).get(3).equals("9")){
						title += getStation();
					}

					db.execSQL("insert into tb_favorite ("
							+ "favorite_title, favorite_desc"
							+ ", favorite_lon, favorite_lat, "
							+ "favorite_poi_id, favorite_sort, "
							+ "city_id"
							+ ") values ("
							+ Utils.q(title) + ", " + Utils.q(desc)
							+ ", " + lon + ", " + lat + ", ?, '0', "
							+ application.getUserCity() + ") ", new Object[] { poiId });

					String logMessage = poiId + ",,,0,0," + getSearchText();
					application.action("300", logMessage, true);
				}
			}
			// 완료 후 닫기
			db.close();
			
			loadFavoriteFromDb();
			
			regionUpdate(2, true);
		}
	}
	
	public void addBranchFavorite(String name, float lat, float lon, String poiId){
		// Commas in the name become spaces so the comma-separated log line keeps its field count.
		String logMessage = "0," + name.replace(",", " ") + "," + "," + lat + "," + lon + "," + getSearchText();
		application.action("301", logMessage, true);


		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getWritableDatabase();

	    int count = 0;
	    
	    // Branch favorites are matched by coordinates and city only, not by poi id. Any existing
	    // favorite at the same point blocks the insert.
	    String sql = "select * from tb_favorite"
	    			+ " where favorite_lon=" + lon 
	    			+ " and favorite_lat=" + lat
	    			+ " and city_id=" + application.getUserCity() + ";";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
		    ++count;
		}
		
		cursor.close();
		
		if (count <= 0) {
			db.execSQL("insert into tb_favorite"
					+ " (favorite_title"
					+ ", favorite_lon"
					+ ", favorite_lat"
					+ ", city_id"
					+ ", favorite_poi_id"
					+ ") values ("
					+ Utils.q(name)
					+ ", " + lon
					+ ", " + lat
					+ ", " + application.getUserCity() + ", ?"
					+ ");", new Object[] { poiId });
			
			// The map region is refreshed only when a row was really added.
			regionUpdate(2, true);
		}

		// 완료 후 닫기
		db.close();
	}
	
	private void addPoiFavorite(int position){

		// 장소
		int id = Integer.parseInt(pois.get(position).get(5));
		
		if (id < 0 && !pois.get(position).get(4).equals("0")) {
			id = application.getLatestPoiLocIndex();
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(poiLocs, id * 16, 12);
		float lat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		float lon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();		
		
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		int count = 0;
	    
	    String sql = "select * from tb_favorite"
	    			+ " where favorite_poi_id=?" 
	    			+ " and favorite_lon=?" 
	    			+ " and favorite_lat=?"
	    			+ " and city_id=" + application.getUserCity();
		Cursor cursor = db.rawQuery(sql, new String[] { pois.get(position).get(0), String.valueOf(lon), String.valueOf(lat) });
		while (cursor.moveToNext()) {
		    ++count;
		}
		
		cursor.close();
		
		// Insert and log 304 only if this poi id and coordinate pair is not already saved for the
		// city.
		if (count <= 0) {
			String title = Utils.fullTitle(pois.get(position).get(1));
			String poiId = pois.get(position).get(0);
			String desc = pois.get(position).get(2);
			
			if(pois.get(position).get(3).equals("9")){
				title += getStation();
			}

			db.execSQL("insert into tb_favorite ("
					+ "favorite_title, favorite_desc"
					+ ", favorite_lon, favorite_lat, "
					+ "favorite_poi_id, favorite_sort, "
					+ "city_id"
					+ ") values ("
					+ Utils.q(title) + ", " + Utils.q(desc)
					+ ", " + lon + ", " + lat + ", ?, '0' , "
					+ application.getUserCity() + ") ", new Object[] { poiId });
			
			String logMessage = poiId + ",,,0,0,";
			application.action("304", logMessage, true);
			
			regionUpdate(2, true);
	    }
		// 완료 후 닫기
		db.close();
	}
	
	private void deletePoiFavorite(int position, int index){

		String title = Utils.fullTitle(pois.get(position).get(1));
		String poiId = pois.get(position).get(0);
		String desc = pois.get(position).get(2);

		// The record index comes from the caller, not from column 5 of the pois row.
		int id = index;
		if (id < 0 && !pois.get(position).get(4).equals("0")) {
			id = application.getLatestPoiLocIndex();
		}

		// With no usable record, the method returns before logging or deleting anything.
		if (id < 0) {
			return;
		}

		// Only lat and lon are needed here, so 8 of the 16 bytes are read.
		ByteBuffer buffer = ByteBuffer.wrap(poiLocs, id * 16, 8);

		float lat = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		float lon = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		
		String logMessage = title.replace(",", " ") + "," + desc.replace(",", " ");
		application.action("311", logMessage, true);
		
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The delete matches on lat and lon alone, so it removes every favorite at that point,
		// whatever its poi id or city.
		db.execSQL("delete from tb_favorite where favorite_lat = " + lat
					+ " and favorite_lon = " + lon);
		// 완료 후 닫기
		db.close();

		regionUpdate(2, true);
	}
	
	public void removeRecentSearchWord(String seq){
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "delete from tb_search_word"
				+ " where search_word_seq=?";
		// seq is bound as a parameter. The list is reloaded afterwards so the adapter shows the
		// deletion.
		db.execSQL(sql, new Object[] { seq });
		
		// 완료 후 닫기
		db.close();

		loadRecentSearchWordFromDb();
	}

	public void addRecentSearchWord(String searchWord, int poiId, float lat, float lon){
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    
		// The old entry with the same title is removed first. The word then appears once and gets
		// a new, higher seq, so it sorts to the top of the load below.
		String deleteSql = "delete from tb_search_word"
				+ " where search_word_type in (0, 1)"
				+ " and search_word_title=" + Utils.q(searchWord)
				+ " and city_id=" + application.getUserCity();
		db.execSQL(deleteSql);
		
		// Coordinates are kept only when both are non-zero (type 0). If either is 0, the word is
		// stored as a plain keyword (type 1).
		if(lat != 0 && lon != 0){
			String insertSql = "insert into tb_search_word ("
					+ "search_word_title, search_word_poi_id, search_word_lat, search_word_lon, "
					+ "search_word_type, city_id"
					+ ") values ("
					+ Utils.q(searchWord)
					+ ", " + poiId
					+ ", " + lat
					+ ", " + lon
					+ ", 0, " + application.getUserCity() + ");";
			db.execSQL(insertSql);	
		} else {
			String insertSql = "insert into tb_search_word ("
					+ "search_word_title, search_word_type"
					+ ", city_id) values ("
					+ Utils.q(searchWord)
					+ ", 1"
					+ ", " + application.getUserCity() + ");";
			db.execSQL(insertSql);
		}

		// 완료 후 닫기
		db.close();
	}
	
	private void loadRecentSearchWordFromDb(){
		
		DataTable temp = new DataTable();
		
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select search_word_seq, search_word_title, search_word_poi_id"
				+ ", search_word_lat, search_word_lon, search_word_type"
				+ " from tb_search_word"
				+ " where search_word_type in (0, 1)"
				+ " and city_id=" + application.getUserCity()
				+ " order by search_word_seq desc", null);

		// Row columns, in order: seq, title, poi id, lat, lon, type, all as strings.
		while (cursor.moveToNext()) {
			DataRow row = new DataRow();
		    int col = 0;
		    row.add(cursor.getString(col++)); 
		    row.add(cursor.getString(col++));
		    row.add(cursor.getString(col++));
		    row.add(cursor.getString(col++));
		    row.add(cursor.getString(col++));
		    row.add(cursor.getString(col++));
		    
		    temp.add(row);
		}
		
		cursor.close();
		
		// 완료 후 닫기
		db.close();
		
		// The list is cleared in place so the adapter keeps the same DataTable. It is refilled
		// only while the search field is empty.
		recentSearchWord.clear();
		if(temp.size() > 0 && etSearch.getText().toString().trim().length() == 0){
			recentSearchWord.addAll(temp);
		}

		recentWordAdapter.notifyDataSetChanged();
	}
	
	/**
	 * favoriteType equal to 1 logs 243, any other value logs 242. The ",0" suffix marks departure and ",1"
	 * arrival.
	 */
	private void poiMenuDepartFrom(String title, int position, int favoriteType){
		application.setDepartFrom(title);
		if(application.getMainActivity() != null){
			setLogState(false);
			application.getMainActivity().menuSelect(1);
		}
		
		if(application.getMetroActivity() != null){
			application.getMetroActivity().departFrom();
		}
		
		// The departure flag is set before both flags are read, so logState reflects this
		// selection.
		application.setRouteSearchDepartureState(true);
		
		boolean departureState = application.getRouteSearchDepartureState();
		boolean arriveState = application.getRouteSearchArriveState();
		boolean logState = false;
		
		if(favoriteType == 1){
			if(departureState && arriveState){
				logState = false;
			} else {
				logState = true;
			}
			application.action("243", pois.get(position).get(0) + ",0", logState);
		} else {
			if(departureState && arriveState){
				logState = false;
			} else {
				logState = true;
			}
			application.action("242", pois.get(position).get(0) + ",0", logState);
		}
		
		// Once both endpoints are chosen, both flags are reset so the next pair starts fresh and
		// is logged again.
		if(departureState && arriveState){
			application.setRouteSearchDepartureState(false);
			application.setRouteSearchArriveState(false);
		}
	}
	
	private void poiMenuArriveAt(String title, int position, int favoriteType){
		application.setArriveAt(title);
		if(application.getMainActivity() != null){
			setLogState(false);
			application.getMainActivity().menuSelect(1);
		}
		
		if(application.getMetroActivity() != null){
			application.getMetroActivity().arriveAt();
		}
		
		// The arrive flag is set before the read, mirroring poiMenuDepartFrom.
		application.setRouteSearchArriveState(true);
		
		boolean departureState = application.getRouteSearchDepartureState();
		boolean arriveState = application.getRouteSearchArriveState();
		boolean logState = false;
		
		if(favoriteType == 1){
			if(departureState && arriveState){
				logState = false;
			} else {
				logState = true;
			}
			application.action("243", pois.get(position).get(0) + ",1", logState);
		} else {
			if(departureState && arriveState){
				logState = false;
			} else {
				logState = true;
			}
			application.action("242", pois.get(position).get(0) + ",1", logState);
		}
		
		if(departureState && arriveState){
			application.setRouteSearchDepartureState(false);
			application.setRouteSearchArriveState(false);
		}
	}		

	public DataTable getSearch(){
		return search;
	}
	
	public DataTable getRecentSearchWord(){
		return recentSearchWord;
	}
	
	public DataTable getRecentSearchPlace(){
		return recentSearchPlace;
	}

	public DataTable getAddressSearch(){
		return addressPois;
	}

	public MapView getMap(){
		return mapView;
	}
	
	public ArrayList<ArrayList<String>> getContentType(){
		return contentType;
	}
	
	private void loadContentType(){
		
		// Each row holds a type code, "2" and a label, and rows are listed in display order, not
		// code order.
		contentType = new ArrayList<ArrayList<String>>();

		ArrayList<String> ctRow1 = new ArrayList<String>();
		ctRow1.add("0");
		ctRow1.add("2");
		ctRow1.add(res.getString(R.string.m0002));
		contentType.add(ctRow1);
		
		ArrayList<String> ctRow2 = new ArrayList<String>();
		ctRow2.add("9");
		ctRow2.add("2");
		ctRow2.add(res.getString(R.string.m0011));
		contentType.add(ctRow2);
		
		ArrayList<String> ctRow3 = new ArrayList<String>();
		ctRow3.add("1");
		ctRow3.add("2");
		ctRow3.add(res.getString(R.string.m0003));
		contentType.add(ctRow3);
		
		ArrayList<String> ctRow4 = new ArrayList<String>();
		ctRow4.add("6");
		ctRow4.add("2");
		ctRow4.add(res.getString(R.string.m0008));
		contentType.add(ctRow4);
		
		ArrayList<String> ctRow5 = new ArrayList<String>();
		ctRow5.add("2");
		ctRow5.add("2");
		ctRow5.add(res.getString(R.string.m0004));
		contentType.add(ctRow5);
		
		ArrayList<String> ctRow6 = new ArrayList<String>();
		ctRow6.add("5");
		ctRow6.add("2");
		ctRow6.add(res.getString(R.string.m0007));
		contentType.add(ctRow6);
		
		ArrayList<String> ctRow7 = new ArrayList<String>();
		ctRow7.add("7");
		ctRow7.add("2");
		ctRow7.add(res.getString(R.string.m0009));
		contentType.add(ctRow7);
		
		ArrayList<String> ctRow8 = new ArrayList<String>();
		ctRow8.add("4");
		ctRow8.add("2");
		ctRow8.add(res.getString(R.string.m0006));
		contentType.add(ctRow8);
		
		ArrayList<String> ctRow9 = new ArrayList<String>();
		ctRow9.add("3");
		ctRow9.add("2");
		ctRow9.add(res.getString(R.string.m0005));
		contentType.add(ctRow9);
		
		ArrayList<String> ctRow10 = new ArrayList<String>();
		ctRow10.add("8");
		ctRow10.add("2");
		ctRow10.add(res.getString(R.string.m0010));
		contentType.add(ctRow10);
		
		ArrayList<String> ctRow11 = new ArrayList<String>();
		ctRow11.add("10");
		ctRow11.add("2");
		ctRow11.add(res.getString(R.string.m0090));
		contentType.add(ctRow11);
		
		// Each tile passes its 1-based tile number to searchContentType, not the type code in
		// column 0 of a row.
		llContentType1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(1);
			}
		});
		
		llContentType2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(2);
			}
		});
		
		llContentType3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(3);
			}
		});
		
		llContentType4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(4);
			}
		});
		
		llContentType5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(5);
			}
		});
		
		llContentType6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(6);
			}
		});
		
		llContentType7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(7);
			}
		});
		
		llContentType8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(8);
			}
		});
		
		llContentType9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(9);
			}
		});
		
		llContentType10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContentType(10);
			}
		});
	}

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
                                    // 4번 컬럼 값이 0보다 큰 POI는 패스
                                    if (Double.parseDouble(pois.get(poiIndex).get(4)) > 0) {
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
    public void loadCarRouteFromWeb(final float sLat, final float sLon, final float eLat, final float eLon) {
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
            // Longitude comes before latitude even though the arguments take latitude first. sLon
            // 127.0 and sLat 37.5 encode to "127.0%2C37.5%2Cstart".
            startPoint = URLEncoder.encode(String.valueOf(sLon) + "," + String.valueOf(sLat) + ",start", "utf-8");
            endPoint = URLEncoder.encode(String.valueOf(eLon) + "," + String.valueOf(eLat) + ",end");
            // The trailing "utf-8" is substituted only if the format has a third placeholder.
            url = String.format(carRouteFormat.get(0), startPoint, endPoint, "utf-8");
        }catch(Exception e){
            System.out.println(e);
        }
        WebServiceParam param = new WebServiceParam();
        param.setUrl(url);
        callAsyncXml(param, responseHandler);
    }

	/**
	 * msg.what 1 carries the reply text in msg.obj. msg.what 2 takes the failure branch. The
	 * failure code "198" is prefixed "0," when the reply could not be parsed and "1," when it was
	 * empty or the request failed.
	 */
	private void onLoadCarRouteFromWeb(Message msg){
		switch(msg.what){
			case 1 :
				String jsonStr = String.valueOf(msg.obj);
				DataTable path = new DataTable();
				if(jsonStr != null && jsonStr.length() > 0){
					try{
						JSONObject obj = new JSONObject(jsonStr.trim());

						String[] info = carRouteFormat.get(1).split("\\|");
						// The service value is in metres, so 12345 becomes 12.345 km.
						float dbStanceKm = (float)Utils.getJsonResultInt(obj, info, 0, info.length) / 1000f;
						
						info = carRouteFormat.get(2).split("\\|");
						int time = Utils.getJsonResultInt(obj, info, 0, info.length);
						int dbTimeMin = time / 60;
						int dbTimeHour = dbTimeMin / 60;
						
						info = carRouteFormat.get(3).split("\\|");
						double carCost = (double) Utils.getJsonResultInt(obj, info, 0, info.length);
						
						// Adds 3% to the fare, then drops it to whole hundreds. Example: 12345
						// becomes 12715.35, then 127.1535, floor 127, so cost is 12700.
						carCost = carCost * 1.03;
						carCost = carCost / 100;
						
						int cost = (int) (Math.floor(carCost) * 100);
						
						String resultPrice = NumberFormat.getCurrencyInstance(Locale.KOREA).format(cost);
						
						// Clearing a shown plan route also reloads favourites, and the old route
						// line is removed so only one route is drawn.
						if(planRoutePath != null){
							mapView.getLayerManager().getLayers().remove(planRoutePath);
							planRoutePath = null;
							planRouteList = null;
			    			
			    			loadFavoriteFromDb(true);
						}
						
						if(polyline != null){
							mapView.getLayerManager().getLayers().remove(polyline);
							polyline = null;
						}

						// With no route-search screen open, the title stays as just the blank
						// separator lines.
						String pathTitle = "\n\n";

						if (application.getMapPathActivity() != null) {
							pathTitle = application.getMapPathActivity().getStartTitle() + "\n\n" + application.getMapPathActivity().getEndTitle();
						}
						application.removeBusPopupActivityStack();

						if (application.getMapPathActivity() != null) {
							String startPoiId = application.getMapPathActivity().getStartPoiId();
							String endPoiId = application.getMapPathActivity().getEndPoiId();

							// A POI id equal to this resource string is replaced by the nearest
							// POI to that point's coordinates before it is reported.
							if (startPoiId.equals(res.getString(R.string.m0106))) {
								startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
							}

							if (endPoiId.equals(res.getString(R.string.m0106))) {
								endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
							}

							application.action("197", application.getMapPathActivity().getStartTitle() +
								"," + application.getMapPathActivity().getEndTitle() +
								"," + startPoiId +
								"," + endPoiId, true);


							application.getMapPathActivity().addRecentSearchWord();
							application.getMapPathActivity().dismissProgress();
							application.getMapPathActivity().carRouoteResult(pathTitle, resultPrice, dbTimeMin, dbStanceKm);
						}
					}
					catch (Exception ex) {
						if (application.getMapPathActivity() != null) {
							String startPoiId = application.getMapPathActivity().getStartPoiId();
							String endPoiId = application.getMapPathActivity().getEndPoiId();

							if (startPoiId.equals(res.getString(R.string.m0106))) {
								startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
							}

							if (endPoiId.equals(res.getString(R.string.m0106))) {
								endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
							}

							application.action("198", "0,"+application.getMapPathActivity().getStartTitle() +
									"," + application.getMapPathActivity().getEndTitle() +
									"," + startPoiId +
									"," + endPoiId, true);

							application.getMapPathActivity().dismissProgress();
							application.getMapPathActivity().toast(R.string.m0123);
						}
					}
				}
				else{
					if (application.getMapPathActivity() != null) {
						String startPoiId = application.getMapPathActivity().getStartPoiId();
						String endPoiId = application.getMapPathActivity().getEndPoiId();

						if (startPoiId.equals(res.getString(R.string.m0106))) {
							startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
						}

						if (endPoiId.equals(res.getString(R.string.m0106))) {
							endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
						}

						application.action("198", "1,"+application.getMapPathActivity().getStartTitle() +
                                "," + application.getMapPathActivity().getEndTitle() +
                                "," + startPoiId +
                                "," + endPoiId, true);

						application.getMapPathActivity().dismissProgress();
						application.getMapPathActivity().toast(R.string.m0126);
					}
				}
				break;
			case 2 :
				if (application.getMapPathActivity() != null) {
					String startPoiId = application.getMapPathActivity().getStartPoiId();
					String endPoiId = application.getMapPathActivity().getEndPoiId();

					if (startPoiId.equals(res.getString(R.string.m0106))) {
						startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
					}

					if (endPoiId.equals(res.getString(R.string.m0106))) {
						endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
					}

					application.action("198", "1,"+application.getMapPathActivity().getStartTitle() +
							"," + application.getMapPathActivity().getEndTitle() +
							"," + startPoiId +
							"," + endPoiId, true);

					application.getMapPathActivity().dismissProgress();
					application.getMapPathActivity().toast(R.string.m0126);
				}
				break;
		}
	}
	
	private void loadBikeRouteFromWeb(float slat, float slon, float elat, float elon){
		// Entries 0 to 7 are all read later, so with fewer than eight entries no request is sent.
		if(bikeRouteFormat == null || bikeRouteFormat.size() < 8){
			return;
		}
		
		Handler mHandle = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				onLoadBikeRouteFromWeb(msg);
			}
		};
		
		WebServiceParam param = new WebServiceParam();
		String url = "";
		try{
			// Entry 0 is the URL template. Each point is passed as "lon,lat,start" or
			// "lon,lat,end", with longitude first.
			url = String.format(bikeRouteFormat.get(0)
							   ,URLEncoder.encode(String.valueOf(slon) + "," + String.valueOf(slat) + ",start", "utf-8")
							   ,URLEncoder.encode(String.valueOf(elon) + "," + String.valueOf(elat) + ",end"), 
							   "utf-8"
							   );
		}
		catch (Exception ex) {
			
		}
		
		param.setUrl(url);

		callAsyncXml(param, mHandle);
	}
	
	/**
	 * Same message contract as the car route. Here "190" reports success and "191" reports failure
	 * with the same "0,"/"1," prefix. Format entries: 1 distance, 2 seconds, 3 price, 4 start xy,
	 * 5 end xy, 6 path array. Each entry is a "|"-separated JSON key path.
	 */
	private void onLoadBikeRouteFromWeb(Message msg){
		switch(msg.what){
			case 1 :
				String jsonStr = String.valueOf(msg.obj);

				DataTable path = new DataTable();
				if(jsonStr != null && jsonStr.length() > 0){
					try{
						JSONObject obj = new JSONObject(jsonStr.trim());

						String[] info = bikeRouteFormat.get(1).split("\\|");
						float distance = (float)Utils.getJsonResultInt(obj, info, 0, info.length) / 1000f;

						info = bikeRouteFormat.get(2).split("\\|");
						int time = Utils.getJsonResultInt(obj, info, 0, info.length);
						
						// Seconds are split into whole hours and leftover minutes. For example,
						// 3725 s gives 1 h 2 min.
						int hour = time / 3600;
						int min = (time % 3600) / 60;

						String timeStr = "";
						
						// The hour+minute, hour-only and minute-only templates each receive the
						// distance with one decimal. A trip under a minute shows 0 minutes.
						if(hour > 0 && min > 0){
							timeStr = String.format(res.getString(R.string.m0115), 
									String.format("%.1f", distance), 
									String.valueOf(hour), 
									String.valueOf(min));
						}
						else if(hour > 0){
							timeStr = String.format(res.getString(R.string.m0128), 
									String.format("%.1f", distance), 
									String.valueOf(hour));
						}
						else{
							timeStr = String.format(res.getString(R.string.m0114), 
									String.format("%.1f", distance), 
									String.valueOf(min));
						}

						info = bikeRouteFormat.get(3).split("\\|");
						int iPrice = Utils.getJsonResultInt(obj, info, 0, info.length);
						
						info = bikeRouteFormat.get(4).split("\\|");
						String sxy = Utils.getJsonResultString(obj, info, 0, info.length);
						
						String[] sxyArr = sxy.split(",");
						
						double startX = Double.parseDouble(sxyArr[0]);
						double startY = Double.parseDouble(sxyArr[1]);
						
						// The service sends offset, scaled coordinates; undo that before converting
						startX = (startX - 340000000) / 10;
						startY = (startY - 130000000) / 10;
						
						GeoPoint start = new GeoPoint(startX, startY);
						GeoPoint startGP = GeoTrans.convert(4, 0, start);	
						
						// The converted point keeps longitude in X and latitude in Y, while
						// LatLong takes latitude first.
						LatLong startLatLong = new LatLong(startGP.getY(), startGP.getX());
						
						info = bikeRouteFormat.get(5).split("\\|");
						sxy = Utils.getJsonResultString(obj, info, 0, info.length);
						sxyArr = sxy.split(",");
						
						startX = Double.parseDouble(sxyArr[0]);
						startY = Double.parseDouble(sxyArr[1]);
						
						// Same offset and scale as the start point. For example, 341234560 becomes
						// 123456.
						startX = (startX - 340000000) / 10;
						startY = (startY - 130000000) / 10;
						
						start = new GeoPoint(startX, startY);
						startGP = GeoTrans.convert(4, 0, start);
						
						LatLong endLatLong = new LatLong(startGP.getY(), startGP.getX());
						
						double sY;
						double sX;

						info = bikeRouteFormat.get(6).split("\\|");

						JSONArray jsonArr = Utils.getJsonResultArray(obj, info, 0, info.length);

						// A line width of 5 dp is converted to pixels for this screen's density.
						float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
						
            Paint strokePaint = AndroidGraphicFactory.INSTANCE.createPaint();
            strokePaint.setColor(res.getColor(R.color.PlanRouteColor));
            strokePaint.setStrokeWidth(lineWidth);
            strokePaint.setStyle(Style.STROKE);
            
            // The bounds are seeded from the two endpoints, so they always include them.
            double maxLat = startLatLong.latitude > endLatLong.latitude ? startLatLong.latitude : endLatLong.latitude;
            double maxLon = startLatLong.longitude > endLatLong.longitude ? startLatLong.longitude : endLatLong.longitude;
            double minLat = startLatLong.latitude < endLatLong.latitude ? startLatLong.latitude : endLatLong.latitude;
            double minLon = startLatLong.longitude < endLatLong.longitude ? startLatLong.longitude : endLatLong.longitude;
            
            if(planRoutePath != null){
    			mapView.getLayerManager().getLayers().remove(planRoutePath);
    			planRoutePath = null;
    			planRouteList = null;
    			
    			loadFavoriteFromDb(true);
    		}
    		
    		if(polyline != null){
    			mapView.getLayerManager().getLayers().remove(polyline);
    			polyline = null;
    		}

            polyline = new Polyline(strokePaint, AndroidGraphicFactory.INSTANCE);
    		List<LatLong> latLongList = polyline.getLatLongs();
    		// The order of points sets how the line is drawn: the start point first, then each
    		// path point in reply order, then the end point last.
    		latLongList.add(startLatLong);
    		
    		for(int i=0;i<jsonArr.length();++i){
    			JSONObject paths = jsonArr.getJSONObject(i);
    			String ptm = paths.getString(bikeRouteFormat.get(7));

    			// Empty segments are skipped. Points are separated by spaces and each is "x,y". A
    			// point without both parts is dropped.
    			if(ptm.length() == 0){
    				continue;
    			}

    			String[] xyArr = ptm.split(" ");
				if(xyArr.length > 0){
    				for(int j=0; j<xyArr.length; ++j) {
    					String[] xy = xyArr[j].split(",");
						
    					if(xy.length > 1){
    						sX = Double.parseDouble(xy[0]);
    						sY = Double.parseDouble(xy[1]);
    						
    						sX = (sX - 340000000) / 10;
    						sY = (sY - 130000000) / 10;
    						
    						start = new GeoPoint(sX, sY);
    						startGP = GeoTrans.convert(4, 0, start);

    						LatLong ptLatLong = new LatLong(startGP.getY(), startGP.getX());

    						latLongList.add(ptLatLong);
    						
    						if(maxLat < ptLatLong.latitude){
    							maxLat = ptLatLong.latitude;
    						}
    						
    						if(maxLon < ptLatLong.longitude){
    							maxLon = ptLatLong.longitude;
    						}
    						
    						if(minLat > ptLatLong.latitude){
    							minLat = ptLatLong.latitude;
    						}
    						
    						if(minLon > ptLatLong.longitude){
    							minLon = ptLatLong.longitude;
    						}
    					}
    				}
    			}
			}

    		latLongList.add(endLatLong);
    		mapView.getLayerManager().getLayers().add(polyline);
    		
    		LatLong center = new LatLong((maxLat + minLat)/2, (maxLon + minLon)/2);

    		// Pick the largest zoom level (not below 11) at which the whole route fits on screen
    		byte zoomLevel = 18;
    		for(;;) {
    			if(zoomLevel < 11) {
    				zoomLevel = 11;
    				break;
    			}
    			// The tile size is read on every pass, which gives the map size for the zoom level
    			// being tried.
    			int tileSize = this.mapView.getModel().displayModel.getTileSize();
    			long mapSize = MercatorProjection.getMapSize(zoomLevel, tileSize);
    			double pixelX = MercatorProjection.longitudeToPixelX(center.longitude, mapSize);
    			double pixelY = MercatorProjection.latitudeToPixelY(center.latitude, mapSize);
    			// Moving +x and -y from the centre gives the north-east corner, so maxLL holds the
    			// largest latitude and longitude. minLL is the south-west corner. Both sit 45% of
    			// the screen from the centre, so the route must fit within 90% of the width and
    			// height.
    			LatLong maxLL = MercatorProjection.fromPixels(pixelX + this.dm.widthPixels * 0.45, pixelY - this.dm.heightPixels * 0.45, mapSize);
    			LatLong minLL = MercatorProjection.fromPixels(pixelX - this.dm.widthPixels * 0.45, pixelY + this.dm.heightPixels * 0.45, mapSize);
    			// The loop stops at the first level, counting down from 18, where the whole
    			// bounding box lies inside those corners.
    			if(maxLat <= maxLL.latitude && minLat > minLL.latitude &&
    					maxLon < maxLL.longitude && minLon > minLL.longitude
    				) {
    				break;
    			}
    			zoomLevel--;
    		}

    		// The zoom is set before the animation, so the move to the centre happens at the zoom
    		// that fits the route.
    		mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
    		mapView.getModel().mapViewPosition.animateTo(center);

    		tvPathTitle.setText(timeStr);
    		changeViewToOnWalkingRouteClicked();
    		
    		if(searchMarker != null){
    			mapView.getLayerManager().getLayers().remove(searchMarker);
    			
    			searchMarker = null;
    		}

    		application.removeBusPopupActivityStack();

    		// On success the route-search screen records the search and is finished. The POI
    		// screen is then finished and its reference cleared.
    		if (application.getMapPathActivity() != null) {
    			String startPoiId = application.getMapPathActivity().getStartPoiId();
    			String endPoiId = application.getMapPathActivity().getEndPoiId();

    			if (startPoiId.equals(res.getString(R.string.m0106))) {
    				startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
    			}

    			if (endPoiId.equals(res.getString(R.string.m0106))) {
    				endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
    			}

    			application.action("190", application.getMapPathActivity().getStartTitle() +
								"," + application.getMapPathActivity().getEndTitle() +
						"," + startPoiId +
						"," + endPoiId, true);

    			application.getMapPathActivity().addRecentSearchWord();
    			application.getMapPathActivity().finish();
    		}

    		if (application.getMapPoiActivity() != null) {
                application.getMapPoiActivity().finish();
                application.setMapPoiActivity(null);
            }

    		// The region refresh is queued 500 ms after the zoom and move are requested.
    		new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				regionUpdate(1, false);
    			}
    		}, 500);

					}
					catch (Exception ex) {
						if (application.getMapPathActivity() != null) {
							String startPoiId = application.getMapPathActivity().getStartPoiId();
							String endPoiId = application.getMapPathActivity().getEndPoiId();

							if (startPoiId.equals(res.getString(R.string.m0106))) {
								startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
							}

							if (endPoiId.equals(res.getString(R.string.m0106))) {
								endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
							}

							application.action("191", "0,"+application.getMapPathActivity().getStartTitle() +
									"," + application.getMapPathActivity().getEndTitle() +
									"," + startPoiId +
									"," + endPoiId, true);

							application.getMapPathActivity().toast(R.string.m0123);
        				}
					}
				}
				else{
					if (application.getMapPathActivity() != null) {
						String startPoiId = application.getMapPathActivity().getStartPoiId();
						String endPoiId = application.getMapPathActivity().getEndPoiId();

						if (startPoiId.equals(res.getString(R.string.m0106))) {
							startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
						}

						if (endPoiId.equals(res.getString(R.string.m0106))) {
							endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
						}

						application.action("191", "1,"+application.getMapPathActivity().getStartTitle() +
								"," + application.getMapPathActivity().getEndTitle() +
								"," + startPoiId +
								"," + endPoiId, true);

						application.getMapPathActivity().toast(R.string.m0126);
					}
				}
				break;
			case 2 :
				if (application.getMapPathActivity() != null) {
					String startPoiId = application.getMapPathActivity().getStartPoiId();
					String endPoiId = application.getMapPathActivity().getEndPoiId();

					if (startPoiId.equals(res.getString(R.string.m0106))) {
						startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon));
					}

					if (endPoiId.equals(res.getString(R.string.m0106))) {
						endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon));
					}

					application.action("191", "1,"+application.getMapPathActivity().getStartTitle() +
							"," + application.getMapPathActivity().getEndTitle() +
							"," + startPoiId +
							"," + endPoiId, true);
					application.getMapPathActivity().toast(R.string.m0126);
				}
				break;
		}
	}

                /**
                 * Picks the walking leg to route: planId 0 runs from the trip start to the transit
                 * boarding point, and any other planId runs from the alighting point to the trip
                 * end. Type 0 uses the metro fields, type 1 the bus fields, and type 2 a POI
                 * looked up in pois. It then either draws the leg offline or requests it from the
                 * web.
                 */
                private void loadPublicWalkingRouteFromWeb(int transitType, final int planId) {
                final float vstartLat, vstartLon, vendLat, vendLon;
                                String vstartPoiId = "";
                                String vendPoiId = "";

		if (transitType == 0) {
			if (planId == 0) {
				vstartLat = this.startLat;
				vstartLon = this.startLon;
				vendLat = this.metroStartLat;
				vendLon = this.metroStartLon;
				vstartPoiId = this.startPoiId;
				vendPoiId = this.metroStartPoiId;
			} else {
				vstartLat = this.metroEndLat;
				vstartLon = this.metroEndLon;
				vendLat = this.endLat;
				vendLon = this.endLon;
				vstartPoiId = this.metroEndPoiId;
				vendPoiId = this.endPoiId;
			}
		} else if (transitType == 1) {
			if (planId == 0) {
				vstartLat = this.startLat;
				vstartLon = this.startLon;
				vendLat = this.busStartLat;
				vendLon = this.busStartLon;
				vstartPoiId = this.startPoiId;
				vendPoiId = this.busStartPoiId;
			} else {
				vstartLat = this.busEndLat;
				vstartLon = this.busEndLon;
				vendLat = this.endLat;
				vendLon = this.endLon;
				vstartPoiId = this.busEndPoiId;
				vendPoiId = this.endPoiId;
			}
		} else if (transitType == 2) {
			int metroPoiIdx = -1;
			int metroNodeId = -1;
			if (planId == 0) {
				// The last row whose column 7 equals "4195" sets the index. A node id that fails
				// to parse leaves metroNodeId as it was.
				for (int i = 0; i < pois.size(); i++) {
					if (pois.get(i).get(7).equals("4195")) {
						try {
							metroNodeId = Integer.parseInt(pois.get(i).get(5));
						} catch (Exception e) {
						}
						metroPoiIdx = i;
					}
				}
				// Without a matching row and a parsed node id, nothing is drawn or requested.
				if (metroPoiIdx < 0 || metroNodeId < 0) {
					return;
				}
				// Each poiLocs record is 16 bytes and starts with latitude then longitude as
				// little-endian floats, so node 3 is read from bytes 48 to 55. poiLocs must hold
				// at least metroNodeId * 16 + 12 bytes, or wrap throws.
				ByteBuffer b = ByteBuffer.wrap(poiLocs, metroNodeId * 16, 12);
				vstartLat = b.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				vstartLon = b.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				pois.get(metroPoiIdx).get(1).split("\\|", -1);
				vendLat = this.metroStartLat;
				vendLon = this.metroStartLon;
				vstartPoiId = pois.get(metroPoiIdx).get(0);
				vendPoiId = this.metroStartPoiId;
			} else {
				for (int i = 0; i < pois.size(); i++) {
					if (pois.get(i).get(7).equals("4195")) {
						try {
							metroNodeId = Integer.parseInt(pois.get(i).get(5));
						} catch (Exception e) {
						}
						metroPoiIdx = i;
					}
				}
				if (metroPoiIdx < 0 || metroNodeId < 0) {
					return;
				}
				// This mirrors planId 0 with the ends swapped: the found POI becomes the end
				// point.
				ByteBuffer b = ByteBuffer.wrap(poiLocs, metroNodeId * 16, 12);
				vendLat = b.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				vendLon = b.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				pois.get(metroPoiIdx).get(1).split("\\|", -1);
				vstartLat = this.metroEndLat;
				vstartLon = this.metroEndLon;
				vstartPoiId = this.metroEndPoiId;
				vendPoiId = pois.get(metroPoiIdx).get(0);
			}
		} else {
			// Any other transitType leaves the coordinates at zero and both POI ids empty.
			vstartLat = 0.0f;
			vstartLon = 0.0f;
			vendLat = 0.0f;
			vendLon = 0.0f;
		}
		if (Utils.getNetworkStatus(this) == 0) { // 無連線時
			toast(R.string.m0208);
			publicWalkingRouteOffline(vstartLat, vstartLon, vendLat, vendLon);
		} else { // 有連線時
			progressDialog.show();
			progressDialog.setContentView(R.layout.loading_progress);
			
			// The format list needs at least 11 entries, and only entry 0 is used here. When the
			// list is short, the method returns after the dialog is shown.
			if (walkingRouteFormat == null || walkingRouteFormat.size() < 11) {
				return;
			}
			// The endpoints are final so the handler can pass them on once the XML reply arrives.
			Handler h = new Handler () {
				@Override
				public void handleMessage(Message msg) {
					onLoadPublicWalkingRouteFromWeb(msg, vstartLat, vstartLon, vendLat, vendLon, transitType, planId);
				}
			};
			WebServiceParam param = new WebServiceParam();
			String url = "";

			try {
				url = String.format(walkingRouteFormat.get(0), URLEncoder.encode(String.valueOf(vstartLon) + "," + String.valueOf(vstartLat) + "," + "start", "utf-8"), URLEncoder.encode(String.valueOf(vendLon) + "," + String.valueOf(vendLat) + "," + "end"), "utf-8");
			} catch (Exception ex) { }
			// Logs the leg's POI ids as "start,end".
			application.action("922", vstartPoiId + "," + vendPoiId, true);
			param.setUrl(url);
			callAsyncXml(param, h);
		}
	}
	/**
	 * 離線模式 起訖點以虛線連接繪製
	 * @param startLatitude
	 * @param startLongitude
	 * @param endLatitude
	 * @param endLongitude
	 */
	private void publicWalkingRouteOffline(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
		byte zoomLevel = 11;
		LatLong startLatLong = new LatLong(startLatitude, startLongitude);
		LatLong endLatLong = new LatLong(endLatitude, endLongitude);
		// 5 dp converted to pixels, e.g. 10 px at density 2.0.
		float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, dm);
		Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
		paintStroke.setColor(this.res.getColor(R.color.PlanRouteColor));
		paintStroke.setStrokeWidth(strokeWidth);
		paintStroke.setStyle(Style.STROKE);
		// Dashes are 25 px on and 25 px off, so the offline straight line looks different from a
		// routed path.
		paintStroke.setDashPathEffect(new float[] { 25, 25 });
		
		double maxLatitude = 0.0;
		double maxLongitude = 0.0;
		double minLatitude = 0.0;
		double minLongitude = 0.0;
		
		if (startLatLong.latitude > endLatLong.latitude) {
			maxLatitude = startLatLong.latitude;
		} else {
			maxLatitude = endLatLong.latitude;
		}
		if (startLatLong.longitude > endLatLong.longitude) {
			maxLongitude = startLatLong.longitude;
		} else {
			maxLongitude = endLatLong.longitude;
		}
		if (startLatLong.latitude < endLatLong.latitude) {
			minLatitude = startLatLong.latitude;
		} else {
			minLatitude = endLatLong.latitude;
		}
		if (startLatLong.longitude < endLatLong.longitude) {
			minLongitude = startLatLong.longitude;
		} else {
			minLongitude = endLatLong.longitude;
		}

		// Clears any plan route so only this walking line is shown.
		if (this.planRoutePath != null) {
			this.mapView.getLayerManager().getLayers().remove(this.planRoutePath);
			this.planRoutePath = null;
			this.planRouteList = null;
			this.loadFavoriteFromDb(true);
		}
		// Keeps at most one walking polyline on the map.
		if (this.polyline != null) {
			this.mapView.getLayerManager().getLayers().remove(this.polyline);
			this.polyline = null;
		}
		this.polyline = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
		List<LatLong> ll = this.polyline.getLatLongs();
		ll.add(startLatLong);
		ll.add(endLatLong);
		this.mapView.getLayerManager().getLayers().add(this.polyline);

		// Tries zoom 18 down to 11 and keeps the highest zoom whose view, 45% of the screen on
		// each side of the centre, holds the whole box. On a 1080×1920 screen that is 972×1728 px.
		// If none fits, zoom stays at 11.
		LatLong center = new LatLong((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2);
		for (byte zoom = 18; zoom >= 11; zoom-- ) {
			long mapSize = MercatorProjection.getMapSize(zoom, this.mapView.getModel().displayModel.getTileSize());
    		double x0 = MercatorProjection.longitudeToPixelX(center.longitude, mapSize);
    		double y0 = MercatorProjection.latitudeToPixelY(center.latitude, mapSize);
    		LatLong ul = MercatorProjection.fromPixels(x0 + this.dm.widthPixels * 0.45, y0 - this.dm.heightPixels * 0.45, mapSize);
    		LatLong br = MercatorProjection.fromPixels(x0 - this.dm.widthPixels * 0.45, y0 + this.dm.heightPixels * 0.45, mapSize);
    		if (maxLatitude <= ul.latitude && minLatitude > br.latitude && maxLongitude < ul.longitude && minLongitude > br.longitude) {
    			zoomLevel = zoom;
    			break;
    		}
    	}
		this.mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
		this.mapView.getModel().mapViewPosition.animateTo(center);
		this.publicWalkingPath = true;
		
		if (this.searchMarker != null) {
			this.mapView.getLayerManager().getLayers().remove(this.searchMarker);
			this.searchMarker = null;
		}

		this.dismissProgress();
		  
		// A start or end id equal to string m0106 is replaced with the id from nearPoi for its
		// coordinates.
		if (startPoiId.equals(this.res.getString(R.string.m0106))) {
			startPoiId = String.valueOf(nearPoi(startLat, startLon));
		}
		if (endPoiId.equals(this.res.getString(R.string.m0106))) {
			endPoiId = String.valueOf(nearPoi(endLat, endLon));
		}
		// Runs the region update 500 ms later on this thread's looper.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				regionUpdate(1, false);
			}
		}, 500L);
	}
	private void dismissProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

    /**
     * Handles the reply for one walking leg of a transit trip and draws it. transitType picks the
     * transit endpoints: 0 metro, 1 bus, 2 the POI row whose column 7 is "4195". planId 0 means
     * the leg from the trip start to that endpoint; any other value means the leg from it to the
     * trip end. Any other transitType leaves the ids and titles empty.
     */
    private void onLoadPublicWalkingRouteFromWeb(Message msg, float startLat, float startLon, float endLat, float endLon, int transitType, int planId){
        String startPoiID = "";
        String endPoiID = "";
        String startPoiTitle = "";
        String endPoiTitle = "";

        if (transitType == 0){
            if (planId == 0){
                startPoiID = startPoiId;
                endPoiID = metroStartPoiId;
                startPoiTitle = startTitle;
                endPoiTitle = metroStartTitle;
            }else {
                startPoiID = metroEndPoiId;
                endPoiID = endPoiId;
                startPoiTitle = metroEndTitle;
                endPoiTitle = endTitle;
            }
        }else if (transitType == 1){
            if (planId == 0){
                startPoiID = startPoiId;
                endPoiID = busStartPoiId;
                startPoiTitle = startTitle;
                endPoiTitle = busStartTitle;
            }else {
                startPoiID = busEndPoiId;
                endPoiID = endPoiId;
                startPoiTitle = busEndTitle;
                endPoiTitle = endTitle;
            }
        }else if (transitType == 2) {
            int poiIndex = -1;

            if (planId == 0) {
                String[] poitLst = null;
                // If several rows match, the last one wins. With no match, the method returns
                // before logging, toasting or dismissing the progress.
                for (int i = 0; i < pois.size(); i++) {
                    if (pois.get(i).get(7).equals("4195"))
                        poiIndex = i;
                }
                if (poiIndex < 0)
                    return;

                // The limit of -1 keeps empty trailing fields. The title is field 1, so column 1
                // needs at least two '|' fields. This line is outside the try block.
                poitLst = pois.get(poiIndex).get(1).split("\\|", -1);

                startPoiID = pois.get(poiIndex).get(0);
                endPoiID = metroStartPoiId;
                startPoiTitle = poitLst[1];
                endPoiTitle = metroStartTitle;
			} else {
                String[] poitLst = null;
                for (int i = 0; i < pois.size(); i++) {
                    if (pois.get(i).get(7).equals("4195"))
                        poiIndex = i;
                }
                if (poiIndex < 0)
                    return;

                poitLst = pois.get(poiIndex).get(1).split("\\|", -1);

                startPoiID = metroEndPoiId;
                endPoiID = pois.get(poiIndex).get(0);
                startPoiTitle = metroEndTitle;
                endPoiTitle = poitLst[1];
            }
        }

        // what 1 carries the response body in obj. An empty body there is reported the same way as
        // what 2: result "1" and toast m0126.
        switch (msg.what) {
            case 1:
                String jPath = String.valueOf(msg.obj);
                new DataTable();

                if (jPath != null && jPath.length() > 0) {
                    try {
                        String[] fieldNames = null;
                        JSONArray jPaths = null;
                        String title = "";
                        float DrivingDistance = 0;
                        int DrivingTime = 0;
                        String path = "";

                        jPath = jPath.trim();
                        JSONObject jObjPath = new JSONObject(jPath);

                        fieldNames = walkingRouteFormat.get(1).split("\\|");
                        // fieldNames is reused. Here it is the JSON path of the result code. After
                        // the next line it holds the success code at [0] and the code at [1] that
                        // is logged as "2".
                        int resultCode = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        fieldNames = walkingRouteFormat.get(2).split("\\|");

                        // Only a code equal to fieldNames[0] of entry 2 reaches the drawing code.
                        // Code 6 and every other mismatch are logged as "0", and code [1] is
                        // logged as "2". Each outcome shows its own toast.
                        if (resultCode == 6) {
                            dismissProgress();
                            toast(R.string.m0110);
                            // The m0106 placeholder id is replaced by the nearest POI id. Every
                            // exit that calls application.action does this first, so the logged
                            // ids carry a real POI.
                            if (startPoiID.equals(res.getString(R.string.m0106)))
                                startPoiID = String.valueOf(nearPoi(startLat, startLon));

                            if (endPoiID.equals(res.getString(R.string.m0106)))
                                endPoiID = String.valueOf(nearPoi(endLat, endLon));

                            application.action("931", "0," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);

                            return;
                        } else if (resultCode == Integer.parseInt(fieldNames[1])) {
                            if (startPoiID.equals(res.getString(R.string.m0106)))
                                startPoiID = String.valueOf(nearPoi(startLat, startLon));

                            if (endPoiID.equals(res.getString(R.string.m0106)))
                                endPoiID = String.valueOf(nearPoi(endLat, endLon));

                            application.action("931", "2," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);
                            dismissProgress();
                            toast(R.string.m0110);

                            return;
                        } else if (resultCode != Integer.parseInt(fieldNames[0])) {
                            if (startPoiID.equals(res.getString(R.string.m0106)))
                                startPoiID = String.valueOf(nearPoi(startLat, startLon));

                            if (endPoiID.equals(res.getString(R.string.m0106)))
                                endPoiID = String.valueOf(nearPoi(endLat, endLon));

                            application.action("931", "0," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);
                            dismissProgress();
                            toast(R.string.m0123);

                            return;
                        }

                        fieldNames = walkingRouteFormat.get(3).split("\\|");
                        // The raw distance is divided by 1000, so 1500 becomes 1.5. The time is
                        // split into minutes and seconds, so 754 becomes 12 and 34.
                        DrivingDistance = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length) / 1000f;
                        fieldNames = walkingRouteFormat.get(4).split("\\|");
                        DrivingTime = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        int mm = DrivingTime / 60;
                        int ss = DrivingTime % 60;

                        //格式化時間顯示
                        if (mm > 0 && ss > 0) {
                            // With whole minutes and no seconds, the minutes-only format is used.
                            // Under a minute, including 0, the seconds-only format is used.
                            title = String.format(res.getString(R.string.m0115), String.format("%.1f", DrivingDistance), String.valueOf(mm), String.valueOf(ss));
                        } else if (mm > 0) {
                            title = String.format(res.getString(R.string.m0128), String.format("%.1f", DrivingDistance), String.valueOf(mm));
                        } else {
                            title = String.format(res.getString(R.string.m0114), String.format("%.1f", DrivingDistance), String.valueOf(ss));
                        }

                        fieldNames = walkingRouteFormat.get(5).split("\\|");
                        double startLon2 = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        fieldNames = walkingRouteFormat.get(6).split("\\|");
                        double startLat2 = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        // A raw integer has the offset subtracted and is divided by 10 before
                        // GeoTrans.convert. For example, 340001230 becomes 123.0. The end point
                        // and every path vertex go through the same steps, so all points land in
                        // one coordinate system.
                        startLon2 = (startLon2 - 340000000) / 10.0;
                        startLat2 = (startLat2 - 130000000) / 10.0;
                        GeoPoint geoPoint = GeoTrans.convert(4, 0, new GeoPoint(startLon2, startLat2));
                        startLat2 = geoPoint.getY();
                        startLon2 = geoPoint.getX();

                        LatLong startLocal = new LatLong(startLat2, startLon2);

                        fieldNames = walkingRouteFormat.get(7).split("\\|");
                        double endLon2 = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        fieldNames = walkingRouteFormat.get(8).split("\\|");
                        double endLat2 = Utils.getJsonResultInt(jObjPath, fieldNames, 0, fieldNames.length);
                        endLon2 = (endLon2 - 340000000) / 10.0;
                        endLat2 = (endLat2 - 130000000) / 10.0;
                        geoPoint = GeoTrans.convert(4, 0, new GeoPoint(endLon2, endLat2));
                        endLat2 = geoPoint.getY();
                        endLon2 = geoPoint.getX();

                        LatLong endLocal = new LatLong(endLat2, endLon2);

                        fieldNames = walkingRouteFormat.get(9).split("\\|");
                        jPaths = Utils.getJsonResultArray(jObjPath, fieldNames, 0, fieldNames.length);

                        //繪製路線圖
                        float lineWidthPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
                        Paint myPaint = AndroidGraphicFactory.INSTANCE.createPaint();

                        myPaint.setColor(res.getColor(R.color.PlanRouteColor));
                        myPaint.setStrokeWidth(lineWidthPixel);
                        myPaint.setStyle(Style.STROKE);

                        // The bounding box starts from the two endpoints and is widened by every
                        // vertex in the loop below. Its center and extent drive the zoom search.
                        double mostTop = startLocal.latitude > endLocal.latitude ? startLocal.latitude : endLocal.latitude;
                        double mostRight = startLocal.longitude > endLocal.longitude ? startLocal.longitude : endLocal.longitude;
                        double mostBottom = startLocal.latitude < endLocal.latitude ? startLocal.latitude : endLocal.latitude;
                        double mostLeft = startLocal.longitude < endLocal.longitude ? startLocal.longitude : endLocal.longitude;


                        // Any drawn plan route is removed first, favorites are reloaded, and the
                        // earlier walking polyline is dropped. Only one route is shown at a time.
                        if (planRoutePath != null) {
                            mapView.getLayerManager().getLayers().remove(planRoutePath);
                            planRoutePath = null;
                            planRouteList = null;

                            loadFavoriteFromDb(true);
                        }

                        if (polyline != null) {
                            mapView.getLayerManager().getLayers().remove(polyline);
                            polyline = null;
                        }

                        polyline = new Polyline(myPaint, AndroidGraphicFactory.INSTANCE);
                        List<LatLong> latLongList = polyline.getLatLongs();

                        // The endpoints bracket the vertices. Each path string holds
                        // space-separated "lon,lat" tokens, and a token with fewer than two comma
                        // fields is skipped.
                        latLongList.add(startLocal);

                        for (int i = 0; i < jPaths.length(); i++) {
                            JSONObject JObjRoute = jPaths.getJSONObject(i);

                            path = JObjRoute.getString(walkingRouteFormat.get(10));

                            if (path.length() == 0)
                                continue;

                            String[] p = path.split(" ");

                            if (p.length <= 0)
                                continue;

                            for (int j = 0; j < p.length; j++) {
                                String[] position = p[j].split(",");

                                if (position.length <= 1)
                                    continue;

                                startLon2 = Double.parseDouble(position[0]);
                                startLat2 = Double.parseDouble(position[1]);
                                startLon2 = (startLon2 - 340000000) / 10.0;
                                startLat2 = (startLat2 - 130000000) / 10.0;
                                geoPoint = GeoTrans.convert(4, 0, new GeoPoint(startLon2, startLat2));
                                startLat2 = geoPoint.getY();
                                startLon2 = geoPoint.getX();

                                LatLong gps84 = new LatLong(startLat2, startLon2);

                                latLongList.add(gps84);
                                mostTop = mostTop < gps84.latitude ? gps84.latitude : mostTop;
                                mostRight = mostRight < gps84.longitude ? gps84.longitude : mostRight;
                                mostBottom = mostBottom > gps84.latitude ? gps84.latitude : mostBottom;
                                mostLeft = mostLeft > gps84.longitude ? gps84.longitude : mostLeft;
                            }
                        }

                        latLongList.add(endLocal);

                        mapView.getLayerManager().getLayers().add(polyline);

                        //最佳化比例尺等級
                        LatLong center = new LatLong((mostTop + mostBottom) / 2.0, (mostRight + mostLeft) / 2.0);
                        byte zoomLevel = 11;

                        // Tries zoom 18 down to 11 and keeps the first, closest level where the
                        // bounding box fits within 0.45 of the screen on each side of the center,
                        // which is 90% of the view. On a 1080 px wide screen that is 486 px each
                        // way. If no level fits, zoom stays at 11.
                        for (int i = 18; i >= 11; i--) {
                            long mapTileSize = MercatorProjection.getMapSize((byte) i, mapView.getModel().displayModel.getTileSize());
                            double centerXPixel = MercatorProjection.longitudeToPixelX(center.longitude, mapTileSize);
                            double centerYPixel = MercatorProjection.latitudeToPixelY(center.latitude, mapTileSize);
                            LatLong topRight = MercatorProjection.fromPixels(centerXPixel + dm.widthPixels * 0.45, centerYPixel - dm.heightPixels * 0.45, mapTileSize);
                            LatLong bottomLeft = MercatorProjection.fromPixels(centerXPixel - dm.widthPixels * 0.45, centerYPixel + dm.heightPixels * 0.45, mapTileSize);

                            if (mostTop <= topRight.latitude && mostBottom > bottomLeft.latitude && mostRight < topRight.longitude && mostLeft > bottomLeft.longitude) {
                                zoomLevel = (byte) i;
                                break;
                            }
                        }

                        mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
                        mapView.getModel().mapViewPosition.animateTo(center);
                        tvPathTitle.setText(title);
                        // This is set only once a route has been fully drawn.
                        publicWalkingPath = true;

                        if (searchMarker != null) {
                            mapView.getLayerManager().getLayers().remove(searchMarker);
                            searchMarker = null;
                        }

                        dismissProgress();

                        if (startPoiID.equals(res.getString(R.string.m0106)))
                            startPoiID = String.valueOf(nearPoi(startLat, startLon));

                        if (endPoiID.equals(res.getString(R.string.m0106)))
                            endPoiID = String.valueOf(nearPoi(endLat, endLon));

                        application.action("930", "0," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);

                        // The Handler binds to the current thread's looper, so regionUpdate runs
                        // there 500 ms after the zoom and animation are requested.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                regionUpdate(1, false);
                            }
                        }, 500);

                        return;
                    } catch (Exception ex) {
                        // a failed parse or drawing is reported below as a failed route
                    }
                    // A parse or drawing failure is logged as "0" with toast m0123, the same as an
                    // unexpected result code.
                    if (startPoiID.equals(res.getString(R.string.m0106)))
                        startPoiID = String.valueOf(nearPoi(startLat, startLon));

                    if (endPoiID.equals(res.getString(R.string.m0106)))
                        endPoiID = String.valueOf(nearPoi(endLat, endLon));

                    application.action("931", "0," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);
                    dismissProgress();
                    toast(R.string.m0123);
                    break;
                }
                if (startPoiID.equals(res.getString(R.string.m0106)))
                    startPoiID = String.valueOf(nearPoi(startLat, startLon));

                if (endPoiID.equals(res.getString(R.string.m0106)))
                    endPoiID = String.valueOf(nearPoi(endLat, endLon));

                application.action("931", "1," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);
                dismissProgress();
                toast(R.string.m0126);
                break;
            case 2:
                if (startPoiID.equals(res.getString(R.string.m0106)))
                    startPoiID = String.valueOf(nearPoi(startLat, startLon));

                if (endPoiID.equals(res.getString(R.string.m0106)))
                    endPoiID = String.valueOf(nearPoi(endLat, endLon));

                application.action("931", "1," + startPoiTitle + "," + endPoiTitle + "," + startPoiID + "," + endPoiID, true);
                dismissProgress();
                toast(R.string.m0126);
                break;
        }
    }

	/**
	 * The endpoints and titles are stored before the format check, so they are kept even when no
	 * request is sent. The format list needs entries 0 to 10.
	 */
	public void loadWalkingRouteFromWeb(final float startLat, final float startLon, final float endLat, final float endLon, String startPoiTitle, String endPoiTitle, String startPoiID, String endPoiID){
        this.startLat = startLat;
        this.startLon = startLon;
        this.endLat = endLat;
        this.endLon = endLon;
        startTitle = startPoiTitle;
        endTitle = endPoiTitle;
        this.startPoiId = startPoiID;
        this.endPoiId = endPoiID;

		if (walkingRouteFormat == null || walkingRouteFormat.size() < 11)
			return;

		// Created on the calling thread, so the reply is handled on that thread's looper.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(final Message msg){
				onLoadWalkingRouteFromWeb(msg, startLat, startLon, endLat, endLon);
			}
		};

		WebServiceParam wp = new WebServiceParam();
		String url = "";

		try {
			// Entry 0 receives the encoded "lon,lat,start" and "lon,lat,end" strings. Any
			// exception leaves url empty, and the request is still made.
			url = String.format(walkingRouteFormat.get(0), URLEncoder.encode(String.valueOf(startLon) + "," + String.valueOf(startLat) + ",start", "utf-8"), URLEncoder.encode(String.valueOf(endLon) + "," + String.valueOf(endLat) + ",end"), "utf-8");
		} catch (Exception ex){
			url = "";
		}

		wp.setUrl(url);
		callAsyncXml(wp, handler);
	}

    /**
     * callback of walking route
     */
    private void onLoadWalkingRouteFromWeb(Message msg, float sLat, float sLon, float eLat, float eLon) {
        // msg.what 1 carries the response text in msg.obj. msg.what 2 is handled like an empty
        // response: toast m0126 and outcome "1,". Other values do nothing.
        switch (msg.what) {
            case 1: {
                String html = String.valueOf(msg.obj);
                String titleString = "";
                if (html.length() > 0) {
                    try {
                        html = html.trim();
                        JSONObject jsonobj = new JSONObject(html);

                        // check result
                        String[] path = walkingRouteFormat.get(1).split("\\|");
                        int status = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        path = walkingRouteFormat.get(2).split("\\|");

                        // Status 6 is checked before walkingRouteFormat entry 2 is parsed. It
                        // hands the same endpoints to the bike route loader and skips all walking
                        // drawing.
                        if (status == 6) { // try bike
                            application.getMapPathActivity().dismissProgress();
                            loadBikeRouteFromWeb(sLat, sLon, eLat, eLon);
                            return;
                        } else if(status == Integer.parseInt(path[1])) {
                            if (application.getMapPathActivity() != null) {
                                String startId = application.getMapPathActivity().getStartPoiId();
                                String endId = application.getMapPathActivity().getEndPoiId();
                                // A start or end id equal to the m0106 string is replaced by
                                // nearPoi of that endpoint's coordinates before being logged.
                                // Every outcome branch repeats this step.
                                startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                                endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                                // Action "191" is logged for failures, and its first field
                                // separates the outcomes: 0 for other status or exception, 1 for
                                // an empty response or what == 2, 2 for the path[1] status. "190"
                                // is logged only on success.
                                application.action("191", "2," + application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);

                                application.getMapPathActivity().dismissProgress();
                                application.getMapPathActivity().toast(R.string.m0110);
                            }
                            return;
                        } else if(status != Integer.parseInt(path[0])) { // other status
                            if (application.getMapPathActivity() != null) {
                                String startId = application.getMapPathActivity().getStartPoiId();
                                String endId = application.getMapPathActivity().getEndPoiId();
                                startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                                endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                                application.action("191", "0," + application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);

                                application.getMapPathActivity().dismissProgress();
                                application.getMapPathActivity().toast(R.string.m0123);
                            }
                            return;
                        }

                        // get info
                        path = walkingRouteFormat.get(3).split("\\|");
                        // The distance value is divided by 1000 and shown with one decimal place.
                        // For example, 2500 becomes "2.5". String.format uses the default locale
                        // here, so the decimal separator can vary.
                        float km = Utils.getJsonResultInt(jsonobj, path, 0, path.length) / 1000f;
                        path = walkingRouteFormat.get(4).split("\\|");
                        int costTime = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        // Splits costTime by 60. For example, 135 gives 2 and 15 (m0115), 120
                        // gives 2 and 0 (m0128, hour only), and 45 gives 0 and 45 (m0114).
                        int hour = costTime / 60;
                        int mins = costTime % 60;
                        if(hour > 0 && mins > 0){
                            titleString = String.format(res.getString(R.string.m0115), String.format("%.1f", km), String.valueOf(hour), String.valueOf(mins));
                        }
                        else if(hour > 0){
                            titleString = String.format(res.getString(R.string.m0128), String.format("%.1f", km), String.valueOf(hour));
                        }
                        else {
                            titleString = String.format(res.getString(R.string.m0114), String.format("%.1f", km), String.valueOf(mins));
                        }

                        // get path
                        path = walkingRouteFormat.get(5).split("\\|");
                        double tmpLon = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        // Raw coordinates come back as offset integers: subtract the offset, then
                        // divide by 10. For example, 340001230 becomes (340001230 - 340000000) /
                        // 10 = 123.0. Every route coordinate below goes through the same offsets
                        // and the same GeoTrans.convert(4, 0, ...) call, so change them together.
                        tmpLon = (tmpLon - 340000000) / 10;
                        path = walkingRouteFormat.get(6).split("\\|");
                        double tmpLat = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        tmpLat = (tmpLat - 130000000) / 10;
                        GeoPoint g = GeoTrans.convert(4, 0, new GeoPoint(tmpLon, tmpLat));
                        LatLong startLatLong = new LatLong(g.getY(), g.getX());
                        path = walkingRouteFormat.get(7).split("\\|");
                        tmpLon = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        tmpLon = (tmpLon - 340000000) / 10;
                        path = walkingRouteFormat.get(8).split("\\|");
                        tmpLat = Utils.getJsonResultInt(jsonobj, path, 0, path.length);
                        tmpLat = (tmpLat - 130000000) / 10;
                        g = GeoTrans.convert(4, 0, new GeoPoint(tmpLon, tmpLat));
                        LatLong endLatLong = new LatLong(g.getY(), g.getX());

                        path = walkingRouteFormat.get(9).split("\\|");
                        JSONArray json = Utils.getJsonResultArray(jsonobj, path, 0, path.length);

                        float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
                        Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
                        paintStroke.setColor(res.getColor(R.color.PlanRouteColor));
                        paintStroke.setStrokeWidth(lineWidth);
                        paintStroke.setStyle(Style.STROKE);

                        // The bounds start from startLatLong and endLatLong and are widened by every
                        // route point in the loop below.
                        double maxLat = startLatLong.latitude > endLatLong.latitude ? startLatLong.latitude : endLatLong.latitude;
                        double maxLon = startLatLong.longitude > endLatLong.longitude ? startLatLong.longitude : endLatLong.longitude;
                        double minLat = startLatLong.latitude < endLatLong.latitude ? startLatLong.latitude : endLatLong.latitude;
                        double minLon = startLatLong.longitude < endLatLong.longitude ? startLatLong.longitude : endLatLong.longitude;

                        // Only one route is drawn at a time. A previous plan route is dropped
                        // along with its list, and favorites are reloaded in its place.
                        if(planRoutePath != null){
                            mapView.getLayerManager().getLayers().remove(planRoutePath);
                            planRoutePath = null;
                            planRouteList = null;
                            loadFavoriteFromDb(true);
                        }

                        if(polyline != null){
                            mapView.getLayerManager().getLayers().remove(polyline);
                            polyline = null;
                        }

                        polyline = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
                        List<LatLong> latlngs = polyline.getLatLongs();
                        // The polyline always runs from startLatLong, through the parsed points, to
                        // endLatLong, even when no points parse.
                        latlngs.add(startLatLong);
                        for (int i = 0; i < json.length(); i++) {
                            // Entry 10 is used as a plain key, not split. Each line holds
                            // space-separated "x,y" pairs. Empty lines are skipped, and so are
                            // pairs with fewer than two parts.
                            String line = json.getJSONObject(i).getString(walkingRouteFormat.get(10));
                            if(line.length() == 0){ continue; }
                            String[] points = line.split(" ");
                            if(points.length > 0){
                                for(int j = 0; j < points.length; j++){
                                    String[] xy = points[j].split(",");
                                    if(xy.length > 1){
                                        tmpLon = Double.parseDouble(xy[0]);
                                        tmpLon = (tmpLon - 340000000) / 10;
                                        tmpLat = Double.parseDouble(xy[1]);
                                        tmpLat = (tmpLat - 130000000) / 10;
                                        g = GeoTrans.convert(4, 0, new GeoPoint(tmpLon, tmpLat));
                                        latlngs.add(new LatLong(g.getY(), g.getX()));
                                        LatLong pos = latlngs.get(latlngs.size()-1);
                                        if(maxLat < pos.latitude){ maxLat = pos.latitude; }
                                        if(maxLon < pos.longitude){ maxLon = pos.longitude; }
                                        if(minLat > pos.latitude){ minLat = pos.latitude; }
                                        if(minLon > pos.longitude){ minLon = pos.longitude; }
                                    }
                                }
                            }
                        }
                        latlngs.add(endLatLong);
                        mapView.getLayerManager().getLayers().add(polyline);

                        LatLong mid = new LatLong((maxLat+minLat)/2, (maxLon+minLon)/2);
                        // highest zoom level (not below 11) at which the whole route fits on screen
                        int zoom = 18;
                        // Tries zoom 18 down to 11 and stops at the first level whose box, 45% of
                        // the screen in each direction from mid, holds the whole bounding box. If
                        // none fits, the loop ends with zoom 10.
                        for (; zoom >= 11; zoom--) {
                            long size = MercatorProjection.getMapSize((byte) zoom, mapView.getModel().displayModel.getTileSize());
                            double x = MercatorProjection.longitudeToPixelX(mid.longitude, size);
                            double y = MercatorProjection.latitudeToPixelY(mid.latitude, size);
                            // Pixel x grows eastward and y grows southward, so topRight is the
                            // north-east corner and bottomLeft the south-west one. The test below
                            // relies on that.
                            LatLong topRight = MercatorProjection.fromPixels(x+dm.widthPixels*0.45, y-dm.heightPixels*0.45, size);
                            LatLong bottomLeft = MercatorProjection.fromPixels(x-dm.widthPixels*0.45, y+dm.heightPixels*0.45, size);

                            if(maxLat <= topRight.latitude && minLat > bottomLeft.latitude && maxLon < topRight.longitude && minLon > bottomLeft.longitude){
                                break;
                            }
                        }
                        // Clamps the no-fit case, where the loop exited at 10, back to the lowest
                        // allowed level.
                        if (zoom < 11) {
                            zoom = 11;
                        }
                        mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
                        mapView.getModel().mapViewPosition.animateTo(mid);

                        tvPathTitle.setText(titleString);

                        if (searchMarker != null) {
                            mapView.getLayerManager().getLayers().remove(searchMarker);
                            // Cleared on success, so the search marker is not re-added further
                            // down.
                            searchMarker = null;
                        }

                        application.removeBusPopupActivityStack();
                        if (application.getMapPathActivity() != null) {
                            String startId = application.getMapPathActivity().getStartPoiId();
                            String endId = application.getMapPathActivity().getEndPoiId();
                            startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                            endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                            application.action("190", application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);

                            application.getMapPathActivity().dismissProgress();
                            // The path activity is closed only after the route, zoom and title are
                            // set. The POI activity is closed and its reference cleared as well.
                            application.getMapPathActivity().finish();
                        }

                        if(application.getMapPoiActivity() != null){
                            application.getMapPoiActivity().finish();
                            application.setMapPoiActivity(null);
                        }

                        // new Handler() binds to the calling thread's Looper. The region refresh
                        // runs 500 ms later on that thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                regionUpdate(1, false);
                            }
                        }, 500);
                    } catch (Exception e) {
                        // Any parse or JSON failure above lands here with outcome "0," and toast
                        // m0123. Execution then continues to the marker code below.
                        if (application.getMapPathActivity() != null) {
                            String startId = application.getMapPathActivity().getStartPoiId();
                            String endId = application.getMapPathActivity().getEndPoiId();
                            startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                            endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                            application.action("191", "0," + application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);
                            application.getMapPathActivity().dismissProgress();
                            application.getMapPathActivity().toast(R.string.m0123);
                        }
                    }
                } else {
                    if (application.getMapPathActivity() != null) {
                        String startId = application.getMapPathActivity().getStartPoiId();
                        String endId = application.getMapPathActivity().getEndPoiId();
                        startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                        endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                        application.action("191", "1," + application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);

                        application.getMapPathActivity().dismissProgress();
                        application.getMapPathActivity().toast(R.string.m0126);
                    }
                }

                // Reached after success, after an exception and after an empty response. The early
                // status returns above skip it. Start and end markers use the passed sLat/sLon and
                // sLat/eLon values, not the parsed corners.
                removeAllMarkers();

                CommonMarker startMarker = null;
                CommonMarker endMarker = null;
                String language = Locale.getDefault().getLanguage();
                // Marker images are picked by the default locale. "zh" uses set 3 only for country
                // TW and set 2 otherwise. "en" and every other language use set 4.
                switch (language) {
                    case "ko":
                        startMarker = createMarker(R.drawable.path_marker_start1, new LatLong(sLat, sLon));
                        endMarker = createMarker(R.drawable.path_marker_end1, new LatLong(eLat, eLon));
                        break;
                    case "ja":
                        startMarker = createMarker(R.drawable.path_marker_start5, new LatLong(sLat, sLon));
                        endMarker = createMarker(R.drawable.path_marker_end5, new LatLong(eLat, eLon));
                        break;
                    case "zh":
                        if(Locale.getDefault().getCountry().equals("TW")){
                            startMarker = createMarker(R.drawable.path_marker_start3, new LatLong(sLat, sLon));
                            endMarker = createMarker(R.drawable.path_marker_end3, new LatLong(eLat, eLon));
                        }
                        else{
                            startMarker = createMarker(R.drawable.path_marker_start2, new LatLong(sLat, sLon));
                            endMarker = createMarker(R.drawable.path_marker_end2, new LatLong(eLat, eLon));
                        }
                        break;
                    case "en":
                    default:
                        startMarker = createMarker(R.drawable.path_marker_start4, new LatLong(sLat, sLon));
                        endMarker = createMarker(R.drawable.path_marker_end4, new LatLong(eLat, eLon));
                        break;
                }
                // The start and end markers go into pathLayer. That list is added to the map last,
                // so in mapsforge's draw order they appear above the other markers.
                pathLayer.add(startMarker);
                pathLayer.add(endMarker);

                // bubble marker
                if (bubbleMarker != null) {
                    mapView.getLayerManager().getLayers().add(bubbleMarker);
                }

                // search marker
                if (searchMarker != null) {
                    mapView.getLayerManager().getLayers().add(searchMarker);
                }

                // favorit marker
                if(favoritMarker != null){
                    mapView.getLayerManager().getLayers().add(favoritMarker);
                }

                // current location marker
                if(currentMarker != null){
                    mapView.getLayerManager().getLayers().add(currentMarker);
                }

                // overlays
                if(pathLayer != null){
                    mapView.getLayerManager().getLayers().addAll(pathLayer);
                }
            }
            break;

            case 2: {
                if (application.getMapPathActivity() != null) {
                    String startId = application.getMapPathActivity().getStartPoiId();
                    String endId = application.getMapPathActivity().getEndPoiId();
                    startId = startId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().startLat, application.getMapPathActivity().startLon)) : startId;
                    endId = endId.equals(res.getString(R.string.m0106)) ? String.valueOf(nearPoi(application.getMapPathActivity().endLat, application.getMapPathActivity().endLon)) : endId;
                    application.action("191", "1," + application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle() + "," + startId + "," + endId, true);

                    application.getMapPathActivity().dismissProgress();
                    application.getMapPathActivity().toast(R.string.m0126);
                }
            }
            break;
        }
    }

    /**
     * 移除所有的地圖上有新增的marker
     */
    private void removeAllMarkers() {
        if (currentMarker != null) { // current location marker
            mapView.getLayerManager().getLayers().remove(currentMarker);
        }

        if(favoritMarker != null){ // favorit marker
            mapView.getLayerManager().getLayers().remove(favoritMarker);
        }

        if(searchMarker != null){ // search marker
            mapView.getLayerManager().getLayers().remove(searchMarker);
        }

        if(bubbleMarker != null){ // bubble marker
            mapView.getLayerManager().getLayers().remove(bubbleMarker);
        }

        if(pathLayer != null){ // start / end marker
            mapView.getLayerManager().getLayers().remove(pathLayer);
            // pathLayer is replaced with an empty list, so the start and end markers of an earlier
            // route are not added again. If pathLayer is null, it stays null.
            pathLayer = new ArrayList<>();
        }
    }

    /**
     * 載入公共路線
     */
    public void loadPublicRoute() {
        // A startLat of 0 is treated as "no endpoints set", as is a missing path activity. In that
        // case the user is told to retry and the default map view is restored.
        if (application.getMapPathActivity() != null  &&  application.getMapPathActivity().startLat != 0) {
            // Endpoints, titles and POI ids are copied into this activity's fields before the
            // delayed view load reads them.
            startLat = application.getMapPathActivity().startLat;
            startLon = application.getMapPathActivity().startLon;
            endLat = application.getMapPathActivity().endLat;
            endLon = application.getMapPathActivity().endLon;
            startTitle = application.getMapPathActivity().startTitle;
            endTitle = application.getMapPathActivity().endTitle;
            startPoiId = application.getMapPathActivity().startPoiId;
            endPoiId = application.getMapPathActivity().endPoiId;
        } else {
            Toast.makeText(this, "plz retry", Toast.LENGTH_SHORT).show();
            // Wrapped because the path activity may be null on this branch.
            try {
                application.getMapPathActivity().dismissProgress();
            } catch (Exception e) {
            }
            changeViewToMapActivityDefault();
            return;
        }

        // load the route view after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadPublicRouteView();

            }
        }, 500);
    }

  /**
   * Picks up to 3 metro stations near each end and runs two searches per pair. It keeps the
   * shortest, fewest-transfer and least-walk results, then adds bus routes, placing them before or
   * after the metro rows by cost. It returns early when the ends are too close or when nothing is
   * found.
   */
  private void loadPublicRouteView() {
    // 시작 위치와 끝 위치가 가까운 경우 경로를 검색하지 않는다.
    if (Utils.distFrom(startLat, startLon, endLat, endLon) < 1.0F) {
      // The path activity may already be gone, so it is checked before it is dismissed.
      if (application.getMapPathActivity() != null) {
        application.getMapPathActivity().dismissProgress();
        application.getMapPathActivity().toast(R.string.m0194);
      }
      changeViewToMapActivityDefault();
      return;
    }
    int metroWalkDuration;
    int metroBestCost;
    if (pois != null && pois.size() > 0) {
      DataTable pathStartPois = new DataTable();
      DataTable pathEndPois = new DataTable();
      boolean isNearStart = false;
      boolean isNearEnd = false;
      // POI 목록에서 시작 위치, 끝 위치로부터 0.5km 거리 안에 있는 역을 거리순으로 추출한다.
      for (int i = 0; i < pois.size(); i++) {
        // Stop 인 항목만 검사한다.
        if (pois.get(i).get(3).equals("9")) {
          // POI 테이블의 ITEM_INDEX 값으로부터 위치좌표를 추출한다.
          int vertex = -1;
          try {
            // A missing or non-numeric column 5 leaves vertex at -1, and the row is skipped.
            vertex = Integer.parseInt(pois.get(i).get(5));
          } catch (Exception ex) {
          }
          if (vertex > 0) {
            // Each poiLocs record is 16 bytes, and its first 8 are latitude then longitude as
            // little-endian floats. wrap() with an offset starts reading at that offset; for
            // example, vertex 3 reads bytes 48-55. vertex must be above 0, so record 0 is never
            // read.
            ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
            float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            // 시작/끝 위치와의 거리를 추출한다.
            float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
            float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
            float distHomeStartF = Utils.distFrom(37.55114F, 126.99043F, startLat, startLon);
            float distHomeEndF = Utils.distFrom(37.55114F, 126.99043F, endLat, endLon);
            DataRow row1 = new DataRow();
            DataRow row2 = new DataRow();
            if (distStartF < 0.5F) {
              // Candidate row layout: [0] the pois row index, [1] distance as text, [2] "1" or "0"
              // from the 0.3 test on distHomeStartF, [3] the distance to the second fixed point
              // when [2] is "1", else "0". Columns 2 and 3 are read below.
              row1.add(String.valueOf(i));
              row1.add(String.valueOf(distStartF));
              if (distHomeStartF < 0.3F) {
                float distDtcStartF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                row1.add("1");
                row1.add(String.valueOf(distDtcStartF));
              } else {
                row1.add("0");
                row1.add("0");
              }
              // 0.05 or closer sets the flag that later trims this side to its single closest
              // station. The flag stays set across the wider passes.
              if (distStartF <= 0.05F) {
                isNearStart = true;
              }
              if (pathStartPois.size() != 0) {
                // 추가할 위치를 찾는다.
                boolean isAddStart = false;
                // This is a capped insertion sort on column 1. Only the first three slots are
                // compared, and a strictly closer row is inserted there. For example, [0.1, 0.2,
                // 0.3] plus 0.15 gives [0.1, 0.15, 0.2, 0.3]. The list may grow past 3, but later
                // loops stop at index 3. Equal distances go after existing rows.
                for (int j = 0; j < pathStartPois.size() && j != 3; j++) {
                  if (distStartF < Float.parseFloat(pathStartPois.get(j).get(1))) {
                    pathStartPois.add(j, row1);
                    isAddStart = true;
                    break;
                  }
                }
                // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                if (!isAddStart && pathStartPois.size() < 3) {
                  pathStartPois.add(row1);
                }
              } else {
                pathStartPois.add(row1);
              }
            }
            if (distEndF < 0.5F) {
              row2.add(String.valueOf(i));
              row2.add(String.valueOf(distEndF));
              if (distHomeEndF < 0.3F) {
                float distDtcEndF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                row2.add("1");
                row2.add(String.valueOf(distDtcEndF));
              } else {
                row2.add("0");
                row2.add("0");
              }
              if (distEndF <= 0.05F) {
                isNearEnd = true;
              }
              if (pathEndPois.size() != 0) {
                // 추가할 위치를 찾는다.
                boolean isAddEnd = false;
                for (int k = 0; k < pathEndPois.size() && k != 3; k++) {
                  if (distEndF < Float.parseFloat(pathEndPois.get(k).get(1))) {
                    pathEndPois.add(k, row2);
                    isAddEnd = true;
                    break;
                  }
                }
                // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                if (!isAddEnd && pathEndPois.size() < 3) {
                  pathEndPois.add(row2);
                }
              } else {
                pathEndPois.add(row2);
              }
            }
          }
        }
      }
      // 0.5km 거리 안에 있는 역이 없는 경우 1.0km 거리로 늘려서 조회한다.
      if (pathStartPois.size() == 0 || pathEndPois.size() == 0) {
        boolean isAddedStart = false;
        boolean isAddedEnd = false;
        for (int i = 0; i < pois.size(); i++) {
          // Stop 인 항목만 검사한다.
          if (pois.get(i).get(3).equals("9")) {
            // POI 테이블의 ITEM_INDEX 값으로부터 위치좌표를 추출한다.
            int vertex = -1;
            try {
              vertex = Integer.parseInt(pois.get(i).get(5));
            } catch (Exception ex) {
            }
            if (vertex > 0) {
              ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
              float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
              float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
              // 시작/끝 위치와의 거리를 추출한다.
              float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
              float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
              float distHomeStartF = Utils.distFrom(37.55114F, 126.99043F, startLat, startLon);
              float distHomeEndF = Utils.distFrom(37.55114F, 126.99043F, endLat, endLon);
              DataRow row1 = new DataRow();
              DataRow row2 = new DataRow();
              // Adds only to a side that was empty when this pass began. A side already filled at
              // 0.5 keeps those results. After the first add, isAddedStart lets further stations
              // at 1.0 join the same side.
              if (distStartF <= 1.0F && (isAddedStart || pathStartPois.size() == 0)) {
                row1.add(String.valueOf(i));
                row1.add(String.valueOf(distStartF));
                if (distHomeStartF < 0.3F) {
                  float distDtcStartF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                  row1.add("1");
                  row1.add(String.valueOf(distDtcStartF));
                } else {
                  row1.add("0");
                  row1.add("0");
                }
                if (distStartF <= 0.05F) {
                  isNearStart = true;
                }
                if (pathStartPois.size() != 0) {
                  // 추가할 위치를 찾는다.
                  boolean isAddStart = false;
                  for (int j = 0; j < pathStartPois.size() && j != 3; j++) {
                    if (distStartF < Float.parseFloat(pathStartPois.get(j).get(1))) {
                      pathStartPois.add(j, row1);
                      isAddStart = true;
                      break;
                    }
                  }
                  // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                  if (!isAddStart && pathStartPois.size() < 3) {
                    pathStartPois.add(row1);
                  }
                } else {
                  pathStartPois.add(row1);
                }
                isAddedStart = true;
              }
              if (distEndF <= 1.0F && (isAddedEnd || pathEndPois.size() == 0)) {
                row2.add(String.valueOf(i));
                row2.add(String.valueOf(distEndF));
                if (distHomeEndF < 0.3F) {
                  float distDtcEndF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                  row2.add("1");
                  row2.add(String.valueOf(distDtcEndF));
                } else {
                  row2.add("0");
                  row2.add("0");
                }
                if (distEndF <= 0.05F) {
                  isNearEnd = true;
                }
                if (pathEndPois.size() != 0) {
                  // 추가할 위치를 찾는다.
                  boolean isAddEnd = false;
                  for (int k = 0; k < pathEndPois.size() && k != 3; k++) {
                    if (distEndF < Float.parseFloat(pathEndPois.get(k).get(1))) {
                      pathEndPois.add(k, row2);
                      isAddEnd = true;
                      break;
                    }
                  }
                  // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                  if (!isAddEnd && pathEndPois.size() < 3) {
                    pathEndPois.add(row2);
                  }
                } else {
                  pathEndPois.add(row2);
                }
                isAddedEnd = true;
              }
            }
          }
        }
      }
      // 1.0km 거리 안에 있는 역이 없는 경우 2.0km 거리로 늘려서 조회한다.
      if (pathStartPois.size() == 0 || pathEndPois.size() == 0) {
        boolean isAddedStart = false;
        boolean isAddedEnd = false;
        for (int i = 0; i < pois.size(); i++) {
          // Stop 인 항목만 검사한다.
          if (pois.get(i).get(3).equals("9")) {
            // POI 테이블의 ITEM_INDEX 값으로부터 위치좌표를 추출한다.
            int vertex = -1;
            try {
              vertex = Integer.parseInt(pois.get(i).get(5));
            } catch (Exception ex) {
            }
            if (vertex > 0) {
              ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
              float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
              float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
              // 시작/끝 위치와의 거리를 추출한다.
              float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
              float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
              float distHomeStartF = Utils.distFrom(37.55114F, 126.99043F, startLat, startLon);
              float distHomeEndF = Utils.distFrom(37.55114F, 126.99043F, endLat, endLon);
              DataRow row1 = new DataRow();
              DataRow row2 = new DataRow();
              // Same rule at 2.0: only a side still empty after the 1.0 pass is filled.
              if (distStartF <= 2.0F && (isAddedStart || pathStartPois.size() == 0)) {
                row1.add(String.valueOf(i));
                row1.add(String.valueOf(distStartF));
                if (distHomeStartF < 0.3F) {
                  float distDtcStartF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                  row1.add("1");
                  row1.add(String.valueOf(distDtcStartF));
                } else {
                  row1.add("0");
                  row1.add("0");
                }
                if (distStartF <= 0.05F) {
                  isNearStart = true;
                }
                if (pathStartPois.size() != 0) {
                  // 추가할 위치를 찾는다.
                  boolean isAddStart = false;
                  for (int j = 0; j < pathStartPois.size() && j != 3; j++) {
                    if (distStartF < Float.parseFloat(pathStartPois.get(j).get(1))) {
                      pathStartPois.add(j, row1);
                      isAddStart = true;
                      break;
                    }
                  }
                  // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                  if (!isAddStart && pathStartPois.size() < 3) {
                    pathStartPois.add(row1);
                  }
                } else {
                  pathStartPois.add(row1);
                }
                isAddedStart = true;
              }
              if (distEndF <= 2.0F && (isAddedEnd || pathEndPois.size() == 0)) {
                row2.add(String.valueOf(i));
                row2.add(String.valueOf(distEndF));
                if (distHomeEndF < 0.3F) {
                  float distDtcEndF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                  row2.add("1");
                  row2.add(String.valueOf(distDtcEndF));
                } else {
                  row2.add("0");
                  row2.add("0");
                }
                if (distEndF <= 0.05F) {
                  isNearEnd = true;
                }
                if (pathEndPois.size() != 0) {
                  // 추가할 위치를 찾는다.
                  boolean isAddEnd = false;
                  for (int k = 0; k < pathEndPois.size() && k != 3; k++) {
                    if (distEndF < Float.parseFloat(pathEndPois.get(k).get(1))) {
                      pathEndPois.add(k, row2);
                      isAddEnd = true;
                      break;
                    }
                  }
                  // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                  if (!isAddEnd && pathEndPois.size() < 3) {
                    pathEndPois.add(row2);
                  }
                } else {
                  pathEndPois.add(row2);
                }
                isAddedEnd = true;
              }
            }
          }
        }
      }
      // 아주 가까운 역이 있는 경우 가장 가까운 역만 남긴다.
      if (isNearStart) {
        for (int i = pathStartPois.size() - 1; i > 0; i--) {
          pathStartPois.remove(i);
        }
      }
      if (isNearEnd) {
        for (int i = pathEndPois.size() - 1; i > 0; i--) {
          pathEndPois.remove(i);
        }
      }
      // metroEdges records are 8 bytes: source vertex in bytes 0-1, target vertex in 2-3, cost in
      // 4-7, passed to byteToInt highest offset first. metroVertexes records are 4 bytes: a
      // little-endian short station value, then bytes 2 and 3.
      int maxMetroEdges = metroEdges.length / 8;
      int maxMetroVertexes = metroVertexes.length / 4;
      Map<Integer,VertexQueue> pathResultAll = new LinkedHashMap<Integer,VertexQueue>();
      Map<Integer,VertexQueue> pathResultAllT = new LinkedHashMap<Integer,VertexQueue>();
      // i and j stop at 3, so pathIdx = i * 3 + j stays in 0..8, matching the nine keys read
      // further down. For example, i = 2 and j = 1 give key 7.
      for (int i = 0; i < pathStartPois.size() && i != 3; i++) {
        for (int j = 0; j < pathEndPois.size() && j != 3; j++) {
          // 초기 비용 값을 설정한다.
          Map<Integer,Edge> costMap = new LinkedHashMap<Integer,Edge>();
          VertexQueue vertexes = new VertexQueue();
          int startPoi = Integer.parseInt(pathStartPois.get(i).get(0));
          int sIdx = -1;
          // There is no break, so when several vertices share the station value, the highest index
          // becomes the source.
          for (int k = 0; k < maxMetroVertexes; k++) {
            if (startPoi == ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              sIdx = k;
            }
          }
          // This break leaves the j loop, so no pairs are computed for this start candidate. The
          // break after the end-vertex search likewise skips the remaining end candidates for this start.
          if (sIdx < 0) {
            break;
          }
          Edge sEdge = new Edge();
          sEdge.setIndex(sIdx);
          sEdge.setDistance(0);
          vertexes.add(sEdge);
          costMap.put(sIdx, sEdge);
          // A vertex is queued again whenever a cheaper cost reaches it. costMap keeps the
          // latest Edge per vertex, and each Edge links to its predecessor through getEdge().
          while (vertexes.size() > 0) {
            Edge curEdge = vertexes.get(0);
            int curIdx = curEdge.getIndex();
            vertexes.remove(0);
            if (costMap.get(curIdx) != curEdge) {
              continue;
            }
            costMap.put(curIdx, curEdge);
            // A negative result skips the vertex. Otherwise only edges from e onward are visited,
            // and the loop below stops at the first record with another source. All edges of one
            // source must therefore be contiguous, and e must be the first of them.
            int e = searchEdgeBIndex(curIdx, 0, maxMetroEdges - 1, metroEdges);
            if (e < 0) {
              continue;
            }
            for (; e < maxMetroEdges; e++) {
              int offset = e * 8;
              if (curIdx != byteToInt((byte) 0, (byte) 0, metroEdges[offset + 1], metroEdges[offset])) {
                break;
              }
              short curStation = ByteBuffer.wrap(metroVertexes, curIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              int nextIdx = byteToInt((byte) 0, (byte) 0, metroEdges[offset + 3], metroEdges[offset + 2]);
              int cost = byteToInt(metroEdges[offset + 7], metroEdges[offset + 6], metroEdges[offset + 5], metroEdges[offset + 4]);
              // A negative stored cost is replaced with 10 here and with 25 in the transfer-weighted search.
              // Those replacement values are the only difference between the two searches.
              if (cost < 0) {
                cost = 10;
              }
              int tempCost = curEdge.getDistance() + cost;
              short nextStation = ByteBuffer.wrap(metroVertexes, nextIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              // 출발역에서 같은 역의 다른 호선으로 가는 경우 비용을 더하지 않는다.
              if (curIdx == sEdge.getIndex() && curStation == nextStation) {
                tempCost = curEdge.getDistance();
              }
              if (!costMap.containsKey(nextIdx) || tempCost < costMap.get(nextIdx).getDistance()) {
                Edge endEdge = new Edge();
                endEdge.setIndex(nextIdx);
                endEdge.setDistance(tempCost);
                endEdge.setEdge(curEdge);
                vertexes.add(endEdge);
                costMap.put(nextIdx, endEdge);
              }
            }
          }
          int endPoi = Integer.parseInt(pathEndPois.get(j).get(0));
          int eIdx = -1;
          for (int k = 0; k < maxMetroVertexes; k++) {
            if (endPoi == ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              eIdx = k;
            }
          }
          if (eIdx < 0) {
            break;
          }
          Edge sEdgeHome = new Edge();
          // An unreached destination gets 9999, the same value used as "no result" in the
          // comparisons below, and no predecessor.
          if (costMap.containsKey(eIdx)) {
            sEdgeHome = costMap.get(eIdx);
          } else {
            sEdgeHome.setIndex(eIdx);
            sEdgeHome.setDistance(9999);
          }
          // 같은 역의 다른 정점 중에서 비용이 더 작은 정점을 선택한다.
          ByteBuffer buffer = ByteBuffer.wrap(metroVertexes, sEdgeHome.getIndex() * 4, 4);
          // Skips the 2-byte station value and tests byte 2. When it is positive, the cheapest
          // reached vertex with the same station value replaces the destination.
          buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
          if (buffer.order(ByteOrder.LITTLE_ENDIAN).get() > 0) {
            for (int k = 0; k < maxMetroVertexes; k++) {
              short id1 = ByteBuffer.wrap(metroVertexes, sEdgeHome.getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              short id2 = ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              if (costMap.containsKey(k) && id1 == id2 && costMap.get(k).getDistance() < sEdgeHome.getDistance()) {
                sEdgeHome = costMap.get(k);
              }
            }
          }
          VertexQueue pathQueue = new VertexQueue();
          // 점유 구간의 이동 순서대로 List로 변환한다.
          if (sEdgeHome.getEdge() != null && ByteBuffer.wrap(metroVertexes, sEdgeHome.getIndex() * 4, 4)
              .order(ByteOrder.LITTLE_ENDIAN).getShort() == ByteBuffer.wrap(metroVertexes,
              sEdgeHome.getEdge().getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
            sEdgeHome = sEdgeHome.getEdge();
          }
          // Walks the predecessor chain back toward the origin, so the queue runs from the
          // destination backward and index 0 holds the destination edge with the summed ride cost.
          // The origin edge has no predecessor, so this loop never adds it.
          while (sEdgeHome.getEdge() != null) {
            pathQueue.add(sEdgeHome);
            sEdgeHome = sEdgeHome.getEdge();
          }
          // Appends the origin only if its station differs from the last queued entry. A first hop
          // between two vertices of the same station therefore leaves no duplicate. A path of zero
          // or one entry always gets the origin appended.
          if (pathQueue.size() > 1) {
            if (ByteBuffer.wrap(metroVertexes, sEdgeHome.getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                .getShort() != ByteBuffer.wrap(metroVertexes, pathQueue.get(pathQueue.size() - 1).getIndex() * 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              pathQueue.add(sEdgeHome);
            }
          } else {
            pathQueue.add(sEdgeHome);
          }
          int pathIdx = i * 3 + j;
          pathResultAll.put(pathIdx, pathQueue);
          // 환승 가중치를 적용하여 경로를 다시 계산한다.
          Map<Integer,Edge> costMapT = new LinkedHashMap<Integer,Edge>();
          VertexQueue vertexesT = new VertexQueue();
          int startPoiT = Integer.parseInt(pathStartPois.get(i).get(0));
          int sIdxT = -1;
          for (int k = 0; k < maxMetroVertexes; k++) {
            if (startPoiT == ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              sIdxT = k;
            }
          }
          if (sIdxT < 0) {
            break;
          }
          Edge sEdgeT = new Edge();
          sEdgeT.setIndex(sIdxT);
          sEdgeT.setDistance(0);
          vertexesT.add(sEdgeT);
          costMapT.put(sIdxT, sEdgeT);
          while (vertexesT.size() > 0) {
            Edge curEdge = vertexesT.get(0);
            int curIdx = curEdge.getIndex();
            vertexesT.remove(0);
            if (costMapT.get(curIdx) != curEdge) {
              continue;
            }
            costMapT.put(curEdge.getIndex(), curEdge);
            int e = searchEdgeBIndex(curIdx, 0, maxMetroEdges - 1, metroEdges);
            if (e < 0) {
              continue;
            }
            for (; e < maxMetroEdges; e++) {
              int offset = e * 8;
              if (curIdx != byteToInt((byte) 0, (byte) 0, metroEdges[offset + 1], metroEdges[offset])) {
                break;
              }
              short curStation = ByteBuffer.wrap(metroVertexes, curIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              int nextIdx = byteToInt((byte) 0, (byte) 0, metroEdges[offset + 3], metroEdges[offset + 2]);
              int cost = byteToInt(metroEdges[offset + 7], metroEdges[offset + 6], metroEdges[offset + 5], metroEdges[offset + 4]);
              if (cost < 0) {
                cost = 25;
              }
              int tempCost = curEdge.getDistance() + cost;
              short nextStation = ByteBuffer.wrap(metroVertexes, nextIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              // 출발역에서 같은 역의 다른 호선으로 가는 경우 비용을 더하지 않는다.
              if (curIdx == sEdgeT.getIndex() && curStation == nextStation) {
                tempCost = curEdge.getDistance();
              }
              if (!costMapT.containsKey(nextIdx) || tempCost < costMapT.get(nextIdx).getDistance()) {
                Edge endEdge = new Edge();
                endEdge.setIndex(nextIdx);
                endEdge.setDistance(tempCost);
                endEdge.setEdge(curEdge);
                vertexesT.add(endEdge);
                costMapT.put(nextIdx, endEdge);
              }
            }
          }
          int endPoiT = Integer.parseInt(pathEndPois.get(j).get(0));
          int eIdxT = -1;
          for (int k = 0; k < maxMetroVertexes; k++) {
            if (endPoiT == ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              eIdxT = k;
            }
          }
          if (eIdxT < 0) {
            break;
          }
          Edge sEdgeHomeT = new Edge();
          if (costMapT.containsKey(eIdxT)) {
            sEdgeHomeT = costMapT.get(eIdxT);
          } else {
            sEdgeHomeT.setIndex(eIdxT);
            sEdgeHomeT.setDistance(9999);
          }
          // 같은 역의 다른 정점 중에서 비용이 더 작은 정점을 선택한다.
          ByteBuffer bufferT = ByteBuffer.wrap(metroVertexes, sEdgeHomeT.getIndex() * 4, 4);
          // Skips the station value, then reads bytes 2 and 3 together as an unsigned 16-bit char.
          // The test passes when either byte is nonzero.
          bufferT.order(ByteOrder.LITTLE_ENDIAN).getShort();
          if (bufferT.order(ByteOrder.LITTLE_ENDIAN).getChar() > '\0') {
            for (int k = 0; k < maxMetroVertexes; k++) {
              short id1 = ByteBuffer.wrap(metroVertexes, sEdgeHomeT.getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              short id2 = ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              if (costMapT.containsKey(k) && id1 == id2 && costMapT.get(k).getDistance() < sEdgeHomeT.getDistance()) {
                sEdgeHomeT = costMapT.get(k);
              }
            }
          }
          VertexQueue pathQueueT = new VertexQueue();
          // 점유 구간의 이동 순서대로 List로 변환한다.
          if (sEdgeHomeT.getEdge() != null && ByteBuffer.wrap(metroVertexes, sEdgeHomeT.getIndex() * 4, 4)
              .order(ByteOrder.LITTLE_ENDIAN).getShort() == ByteBuffer.wrap(metroVertexes,
              sEdgeHomeT.getEdge().getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
            sEdgeHomeT = sEdgeHomeT.getEdge();
          }
          while (sEdgeHomeT.getEdge() != null) {
            pathQueueT.add(sEdgeHomeT);
            sEdgeHomeT = sEdgeHomeT.getEdge();
          }
          if (pathQueueT.size() > 1) {
            if (ByteBuffer.wrap(metroVertexes, sEdgeHomeT.getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                .getShort() != ByteBuffer.wrap(metroVertexes, pathQueueT.get(pathQueueT.size() - 1).getIndex() * 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              pathQueueT.add(sEdgeHomeT);
            }
          } else {
            pathQueueT.add(sEdgeHomeT);
          }
          pathResultAllT.put(pathIdx, pathQueueT);
        }
      }
      int walkStart = 0;
      int walkEnd = 0;
      int minCost = 9999;
      int shortestPathIdx = -1;
      int shortestStartIdx = -1;
      int shortestEndIdx = -1;
      boolean isShortestT = false;
      int shortestWalk = 9999;
      int fastestCost = 9999;
      int minTransferCount = 9999;
      int minTransferCost = 9999;
      int fastestPathIdx = -1;
      boolean isFastestT = false;
      boolean isFewestTransferT = false;
      int fewestTransferPathIdx = -1;
      // Decodes each key back into candidate positions. For example, key 5 gives startIdx 1 and
      // endIdx 2. Keys that are absent, because of a break above, are skipped.
      for (int i = 0; i < 9; i++) {
        int startIdx = i / 3;
        int endIdx = i % 3;
        // key에 해당하는 데이터 행 인덱스가 존재하는 경우에
        if (pathResultAll.containsKey(i)) {
          double length = Double.parseDouble(pathStartPois.get(startIdx).get(1));
          double lengthEnd = Double.parseDouble(pathEndPois.get(endIdx).get(1));
          double time = publicDuration(length, 0);
          double timeEnd = publicDuration(lengthEnd, 0);
          VertexQueue pathQueue = pathResultAll.get(i);
          double walkTime = time + timeEnd;
          // Total cost is walking rounded up plus the destination edge's ride cost, added once at
          // j == 0. For example, walks of 3.2 and 4.5 give ceil(7.7) = 8, and a ride of 20 gives
          // 28.
          int totalCost = (int) Math.ceil(walkTime);
          int transferCount = 0;
          for (int j = 0; j < pathQueue.size(); j++) {
            if (j == 0) {
              totalCost += pathQueue.get(j).getDistance();
            }
            int currentStationIdx = pathQueue.get(j).getIndex();
            short currentStation = ByteBuffer.wrap(metroVertexes, currentStationIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
            // currentStation is used as a row index into pois, so every station value in
            // metroVertexes must be a valid pois row.
            Utils.fullTitle(pois.get(currentStation).get(1));
            if (j > 0) {
              // 이전 역과 같은 역이면 환승으로 센다.
              int prevStationIdx = pathQueue.get(j - 1).getIndex();
              // Two consecutive entries with the same station value count as one transfer.
              if (currentStation == ByteBuffer.wrap(metroVertexes, prevStationIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                  .getShort()) {
                transferCount++;
              }
            }
          }
          // Least walking wins, and equal walking is broken by lower total cost. Comparisons are
          // strict, so for the same key the second search replaces the first only when strictly
          // better.
          if (Math.ceil(walkTime) < shortestWalk || Math.ceil(walkTime) == shortestWalk && totalCost < fastestCost) {
            shortestWalk = (int) Math.ceil(walkTime);
            fastestCost = totalCost;
            fastestPathIdx = i;
            isFastestT = false;
          }
          if (transferCount < minTransferCount || transferCount == minTransferCount && totalCost < minTransferCost) {
            minTransferCost = totalCost;
            minTransferCount = transferCount;
            fewestTransferPathIdx = i;
            isFewestTransferT = false;
          }
          if (totalCost < minCost) {
            walkStart = (int) Math.ceil(time);
            walkEnd = (int) Math.ceil(timeEnd);
            minCost = totalCost;
            shortestEndIdx = endIdx;
            shortestStartIdx = startIdx;
            shortestPathIdx = i;
            isShortestT = false;
          }
        }
        if (pathResultAllT.containsKey(i)) {
          double length = Double.parseDouble(pathStartPois.get(startIdx).get(1));
          double lengthEnd = Double.parseDouble(pathEndPois.get(endIdx).get(1));
          double time = publicDuration(length, 0);
          double timeEnd = publicDuration(lengthEnd, 0);
          VertexQueue pathQueueT = pathResultAllT.get(i);
          double walkTime = time + timeEnd;
          int totalCost = (int) Math.ceil(walkTime);
          int transferCount = 0;
          for (int j = 0; j < pathQueueT.size(); j++) {
            if (j == 0) {
              totalCost += pathQueueT.get(j).getDistance();
            }
            int currentStationIdx = pathQueueT.get(j).getIndex();
            short currentStation = ByteBuffer.wrap(metroVertexes, currentStationIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
            Utils.fullTitle(pois.get(currentStation).get(1));
            if (j > 0) {
              // 이전 역과 같은 역이면 환승으로 센다.
              int prevStationIdx = pathQueueT.get(j - 1).getIndex();
              if (currentStation == ByteBuffer.wrap(metroVertexes, prevStationIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                  .getShort()) {
                transferCount++;
              }
            }
          }
          // 환승 가중치를 비용에서 뺀다.
          int transferCost = totalCost - transferCount * 15;
          if (Math.ceil(walkTime) < shortestWalk || Math.ceil(walkTime) == shortestWalk && transferCost < fastestCost) {
            shortestWalk = (int) Math.ceil(walkTime);
            fastestCost = transferCost;
            fastestPathIdx = i;
            isFastestT = true;
          }
          if (transferCount < minTransferCount || transferCount == minTransferCount && transferCost < minTransferCost) {
            minTransferCost = transferCost;
            minTransferCount = transferCount;
            fewestTransferPathIdx = i;
            isFewestTransferT = true;
          }
          if (transferCost < minCost) {
            walkStart = (int) Math.ceil(time);
            walkEnd = (int) Math.ceil(timeEnd);
            minCost = transferCost;
            shortestPathIdx = i;
            shortestStartIdx = startIdx;
            shortestEndIdx = endIdx;
            isShortestT = true;
          }
        }
      }
      metroWalkDuration = walkStart + walkEnd;
      DataTable totalPathResult = new DataTable();
      // 최단 경로가 존재하는 경우에
      if (shortestPathIdx >= 0) {
        // Columns 2 and 3 of the chosen candidates feed an alternative cost. The start flag is
        // used if set, otherwise the end flag.
        int startFlag = Integer.parseInt(pathStartPois.get(shortestStartIdx).get(2));
        int endFlag = Integer.parseInt(pathEndPois.get(shortestEndIdx).get(2));
        if (startFlag == 1 || endFlag == 1) {
          float journeyStartDistance = Float.parseFloat(pathStartPois.get(shortestStartIdx).get(1));
          float journeyEndDistance = Float.parseFloat(pathEndPois.get(shortestEndIdx).get(1));
          float altStartDistance = Float.parseFloat(pathStartPois.get(shortestStartIdx).get(3));
          float altEndDistance = Float.parseFloat(pathEndPois.get(shortestEndIdx).get(3));
          double journeyStartTime = publicDuration(journeyStartDistance, 0);
          double journeyEndTime = publicDuration(journeyEndDistance, 0);
          double altStartTime = publicDuration(altStartDistance, 0);
          double altEndTime = publicDuration(altEndDistance, 0);
          // 대체 구간을 이용한 경우의 비용을 계산한다.
          if (startFlag == 1) {
            // The alternative swaps one walk for the column-3 distance and adds 15. For example,
            // minCost 40, walk 10 and alternative walk 3 give 40 - 10 + 3 + 15 = 48. That is not
            // below 40, so the type 0 row goes first.
            metroBestCost = minCost - (int) Math.ceil(journeyStartTime) + (int) Math.ceil(altStartTime) + 15;
          } else if (endFlag == 1) {
            metroBestCost = minCost - (int) Math.ceil(journeyEndTime) + (int) Math.ceil(altEndTime) + 15;
          } else {
            metroBestCost = minCost;
          }
          // Both the type 0 and type 6 rows are added when a flag is set, and the cheaper one goes
          // first. Each result row is [key into the result maps, type, 1 if from the second
          // search].
          if (metroBestCost < minCost) {
            metroWalkDuration = (int) Math.ceil(journeyStartTime) + (int) Math.ceil(journeyEndTime);
            DataRow row = new DataRow();
            row.add(String.valueOf(shortestPathIdx));
            row.add(String.valueOf(6));
            row.add(String.valueOf(isShortestT ? 1 : 0));
            totalPathResult.add(row);
            DataRow row1 = new DataRow();
            row1.add(String.valueOf(shortestPathIdx));
            row1.add(String.valueOf(0));
            row1.add(String.valueOf(isShortestT ? 1 : 0));
            totalPathResult.add(row1);
          } else {
            DataRow row = new DataRow();
            row.add(String.valueOf(shortestPathIdx));
            row.add(String.valueOf(0));
            row.add(String.valueOf(isShortestT ? 1 : 0));
            totalPathResult.add(row);
            DataRow row1 = new DataRow();
            row1.add(String.valueOf(shortestPathIdx));
            row1.add(String.valueOf(6));
            row1.add(String.valueOf(isShortestT ? 1 : 0));
            totalPathResult.add(row1);
            metroBestCost = minCost;
          }
        } else {
          DataRow row = new DataRow();
          row.add(String.valueOf(shortestPathIdx));
          row.add(String.valueOf(0));
          row.add(String.valueOf(isShortestT ? 1 : 0));
          totalPathResult.add(row);
          metroBestCost = minCost;
        }
      } else {
        metroBestCost = minCost;
      }
      // 최소 환승 경로가 존재하고 최단 경로와 다른 경우
      if (fewestTransferPathIdx >= 0 && (fewestTransferPathIdx != shortestPathIdx || isFewestTransferT != isShortestT)) {
        DataRow row = new DataRow();
        row.add(String.valueOf(fewestTransferPathIdx));
        row.add(String.valueOf(1));
        row.add(String.valueOf(isFewestTransferT ? 1 : 0));
        totalPathResult.add(row);
      }
      // 최단 도보 경로가 존재하고 다른 경로들과 다른 경우
      if (fastestPathIdx >= 0 && ((fastestPathIdx != shortestPathIdx || isFastestT != isShortestT)
          && (fastestPathIdx != fewestTransferPathIdx || isFastestT != isFewestTransferT))) {
        DataRow row = new DataRow();
        row.add(String.valueOf(fastestPathIdx));
        row.add(String.valueOf(2));
        row.add(String.valueOf(isFastestT ? 1 : 0));
        totalPathResult.add(row);
      }
      // The shared tables are cleared and refilled before the adapter is created and attached.
      // These fields must be non-null here.
      publicPath.clear();
      if (totalPathResult.size() > 0) {
        publicPath.addAll(totalPathResult);
      }
      publicPathResultAll.clear();
      publicPathResultAllT.clear();
      publicPathResultAll.putAll(pathResultAll);
      publicPathResultAllT.putAll(pathResultAllT);
      publicPathStarts.clear();
      publicPathStarts.addAll(pathStartPois);
      publicPathEnds.clear();
      publicPathEnds.addAll(pathEndPois);
      mapPublicPathAdapter = new MapPublicPathAdapter(MapActivity.this);
      lvPublicPath.setAdapter(mapPublicPathAdapter);
      lvPublicPath.requestLayout();
      tvPathTitle.setText(startTitle + " → " + endTitle);
    } else {
      // 9999 marks the metro side as empty, so the bus comparison and the check further down
      // treat it as absent.
      metroWalkDuration = 9999;
      metroBestCost = 9999;
    }
    // 시작/끝 위치 근처의 버스 노선 정류장을 찾는다.
    int busLine = 0;
    boolean isBusNear = false;
    // Each busPathStation entry is split on "|", escaped because split takes a regular expression,
    // into latitude, longitude and a line value. The first entry within range of either end wins,
    // so only one busLine is ever searched. The passes widen from 0.5 to 1.0 to 2.0.
    for (int i = 0; i < busPathStation.length; i++) {
      String[] ss = busPathStation[i].split("\\|");
      float distStart = Utils.distFrom(startLat, startLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
      float distEnd = Utils.distFrom(endLat, endLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
      if (distStart <= 0.5F || distEnd <= 0.5F) {
        busLine = Integer.parseInt(ss[2]);
        isBusNear = true;
        break;
      }
    }
    if (!isBusNear) {
      for (int i = 0; i < busPathStation.length; i++) {
        String[] ss = busPathStation[i].split("\\|");
        float distStart = Utils.distFrom(startLat, startLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
        float distEnd = Utils.distFrom(endLat, endLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
        if (distStart <= 1.0F || distEnd <= 1.0F) {
          busLine = Integer.parseInt(ss[2]);
          isBusNear = true;
          break;
        }
      }
    }
    if (!isBusNear) {
      for (int i = 0; i < busPathStation.length; i++) {
        String[] ss = busPathStation[i].split("\\|");
        float distStart = Utils.distFrom(startLat, startLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
        float distEnd = Utils.distFrom(endLat, endLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
        if (distStart <= 2.0F || distEnd <= 2.0F) {
          busLine = Integer.parseInt(ss[2]);
          isBusNear = true;
          break;
        }
      }
    }
    int busBestCost;
    if (isBusNear && pois != null && pois.size() > 0) {
      DataTable busStartPois = new DataTable();
      DataTable busEndPois = new DataTable();
      // 해당 노선의 정류장 중 시작/끝 위치로부터 0.5km 거리 안에 있는 정류장을 거리순으로 추출한다.
      for (int i = 0; i < pois.size(); i++) {
        if (pois.get(i).get(3).equals("10")) {
          int stationIdx = -1;
          int slIdx = -1;
          // busStations records are 20 bytes: the pois index in bytes 4-7, and in bytes 10-11 the
          // first busSLs record for that station. The first matching record is taken.
          for (int k = 0; k < busStations.length / 20; k++) {
            int offset = k * 20;
            byteToInt(busStations[offset + 3], busStations[offset + 2], busStations[offset + 1], busStations[offset]);
            int poiIdx = byteToInt(busStations[offset + 7], busStations[offset + 6], busStations[offset + 5], busStations[offset + 4]);
            byteToInt((byte) 0, (byte) 0, busStations[offset + 9], busStations[offset + 8]);
            int slStart = byteToInt((byte) 0, (byte) 0, busStations[offset + 11], busStations[offset + 10]);
            if (poiIdx == i) {
              stationIdx = k;
              slIdx = slStart;
              break;
            }
          }
          if (stationIdx >= 0 && slIdx >= 0) {
            int lineIdx = -1;
            // busSLs records are 8 bytes: station, line and order as 16-bit values. Records for
            // one station must be contiguous from slStart. The loop ends on the last line listed
            // for the station, and only that line is tested below.
            while (slIdx < busSLs.length / 8) {
              int offset = slIdx * 8;
              int slStation = byteToInt((byte) 0, (byte) 0, busSLs[offset + 1], busSLs[offset]);
              int slLine = byteToInt((byte) 0, (byte) 0, busSLs[offset + 3], busSLs[offset + 2]);
              if (slStation != stationIdx) {
                break;
              }
              slIdx++;
              lineIdx = slLine;
            }
            if (lineIdx >= 0) {
              // busLines records are 24 bytes. The reads skip 20 bytes of fields so that lineId1
              // and lineId2 come from bytes 20-23. The station is kept only if busLine matches
              // either one.
              ByteBuffer buffer = ByteBuffer.wrap(busLines, lineIdx * 24, 24);
              buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).get();
              buffer.order(ByteOrder.LITTLE_ENDIAN).get();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).get();
              buffer.order(ByteOrder.LITTLE_ENDIAN).get();
              short lineId1 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              short lineId2 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              if (busLine != lineId1 && busLine != lineId2) {
                continue;
              }
              int vertex = -1;
              try {
                vertex = Integer.parseInt(pois.get(i).get(5));
              } catch (Exception ex) {
              }
              if (vertex > 0) {
                ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
                float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
                float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
                DataRow row1 = new DataRow();
                DataRow row2 = new DataRow();
                if (distStartF <= 0.5F) {
                  row1.add(String.valueOf(i));
                  row1.add(String.valueOf(distStartF));
                  if (busStartPois.size() != 0) {
                    boolean isAddStart = false;
                    // This is the same capped insertion as the metro lists, but keeps up to 7
                    // rows.
                    for (int j = 0; j < busStartPois.size() && j != 7; j++) {
                      if (distStartF < Float.parseFloat(busStartPois.get(j).get(1))) {
                        busStartPois.add(j, row1);
                        isAddStart = true;
                        break;
                      }
                    }
                    if (!isAddStart && busStartPois.size() < 7) {
                      busStartPois.add(row1);
                    }
                  } else {
                    busStartPois.add(row1);
                  }
                }
                if (distEndF <= 0.5F) {
                  row2.add(String.valueOf(i));
                  row2.add(String.valueOf(distEndF));
                  if (busEndPois.size() == 0) {
                    busEndPois.add(row2);
                  } else {
                    boolean isAddEnd = false;
                    for (int k = 0; k < busEndPois.size() && k != 7; k++) {
                      if (distEndF < Float.parseFloat(busEndPois.get(k).get(1))) {
                        busEndPois.add(k, row2);
                        isAddEnd = true;
                        break;
                      }
                    }
                    if (!isAddEnd && busEndPois.size() < 7) {
                      busEndPois.add(row2);
                    }
                  }
                }
              }
            }
          }
        }
      }
      // 0.5km 거리 안에 있는 정류장이 없는 경우 1.0km 거리로 늘려서 조회한다.
      if (busStartPois.size() == 0 || busEndPois.size() == 0) {
        for (int i = 0; i < pois.size(); i++) {
          if (pois.get(i).get(3).equals("10")) {
            int stationIdx = -1;
            int slIdx = -1;
            for (int k = 0; k < busStations.length / 20; k++) {
              int offset = k * 20;
              byteToInt(busStations[offset + 3], busStations[offset + 2], busStations[offset + 1], busStations[offset]);
              int poiIdx = byteToInt(busStations[offset + 7], busStations[offset + 6], busStations[offset + 5], busStations[offset + 4]);
              byteToInt((byte) 0, (byte) 0, busStations[offset + 9], busStations[offset + 8]);
              int slStart = byteToInt((byte) 0, (byte) 0, busStations[offset + 11], busStations[offset + 10]);
              if (poiIdx == i) {
                stationIdx = k;
                slIdx = slStart;
                break;
              }
            }
            if (stationIdx >= 0 && slIdx >= 0) {
              short lineIdx = -1;
              while (slIdx < busSLs.length / 8) {
                ByteBuffer buffer = ByteBuffer.wrap(busSLs, slIdx * 8, 8);
                short slStation = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short slLine = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (slStation != stationIdx) {
                  break;
                }
                slIdx++;
                lineIdx = slLine;
              }
              if (lineIdx >= 0) {
                ByteBuffer buffer = ByteBuffer.wrap(busLines, lineIdx * 24, 24);
                buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                short lineId1 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short lineId2 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (busLine != lineId1 && busLine != lineId2) {
                  continue;
                }
                int vertex = -1;
                try {
                  vertex = Integer.parseInt(pois.get(i).get(5));
                } catch (Exception ex) {
                }
                if (vertex > 0) {
                  ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
                  float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                  float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                  float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
                  float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
                  DataRow row1 = new DataRow();
                  DataRow row2 = new DataRow();
                  if (distStartF <= 1.0F) {
                    row1.add(String.valueOf(i));
                    row1.add(String.valueOf(distStartF));
                    if (busStartPois.size() != 0) {
                      boolean isAddStart = false;
                      for (int j = 0; j < busStartPois.size() && j != 7; j++) {
                        if (distStartF < Float.parseFloat(busStartPois.get(j).get(1))) {
                          busStartPois.add(j, row1);
                          isAddStart = true;
                          break;
                        }
                      }
                      if (!isAddStart && busStartPois.size() < 7) {
                        busStartPois.add(row1);
                      }
                    } else {
                      busStartPois.add(row1);
                    }
                  }
                  if (distEndF <= 1.0F) {
                    row2.add(String.valueOf(i));
                    row2.add(String.valueOf(distEndF));
                    if (busEndPois.size() == 0) {
                      busEndPois.add(row2);
                    } else {
                      boolean isAddEnd = false;
                      for (int k = 0; k < busEndPois.size() && k != 7; k++) {
                        if (distEndF < Float.parseFloat(busEndPois.get(k).get(1))) {
                          busEndPois.add(k, row2);
                          isAddEnd = true;
                          break;
                        }
                      }
                      if (!isAddEnd && busEndPois.size() < 7) {
                        busEndPois.add(row2);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // 1.0km 거리 안에 있는 정류장이 없는 경우 2.0km 거리로 늘려서 조회한다.
      if (busStartPois.size() == 0 || busEndPois.size() == 0) {
        for (int i = 0; i < pois.size(); i++) {
          if (pois.get(i).get(3).equals("10")) {
            int stationIdx = -1;
            int slIdx = -1;
            for (int k = 0; k < busStations.length / 20; k++) {
              int offset = k * 20;
              byteToInt(busStations[offset + 3], busStations[offset + 2], busStations[offset + 1], busStations[offset]);
              int poiIdx = byteToInt(busStations[offset + 7], busStations[offset + 6], busStations[offset + 5], busStations[offset + 4]);
              byteToInt((byte) 0, (byte) 0, busStations[offset + 9], busStations[offset + 8]);
              int slStart = byteToInt((byte) 0, (byte) 0, busStations[offset + 11], busStations[offset + 10]);
              if (poiIdx == i) {
                stationIdx = k;
                slIdx = slStart;
                break;
              }
            }
            if (stationIdx >= 0 && slIdx >= 0) {
              int lineIdx = -1;
              while (slIdx < busSLs.length / 8) {
                int offset = slIdx * 8;
                int slStation = byteToInt((byte) 0, (byte) 0, busSLs[offset + 1], busSLs[offset]);
                int slLine = byteToInt((byte) 0, (byte) 0, busSLs[offset + 3], busSLs[offset + 2]);
                if (slStation != stationIdx) {
                  break;
                }
                slIdx++;
                lineIdx = slLine;
              }
              if (lineIdx >= 0) {
                ByteBuffer buffer = ByteBuffer.wrap(busLines, lineIdx * 24, 24);
                buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                short lineId1 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short lineId2 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (busLine != lineId1 && busLine != lineId2) {
                  continue;
                }
                int vertex;
                try {
                  vertex = Integer.parseInt(pois.get(i).get(5));
                } catch (Exception ex) {
                  vertex = -1;
                }
                if (vertex > 0) {
                  ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
                  float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                  float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                  float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
                  float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
                  DataRow row1 = new DataRow();
                  DataRow row2 = new DataRow();
                  if (distStartF <= 2.0F) {
                    row1.add(String.valueOf(i));
                    row1.add(String.valueOf(distStartF));
                    if (busStartPois.size() != 0) {
                      boolean isAddStart = false;
                      for (int j = 0; j < busStartPois.size() && j != 7; j++) {
                        if (distStartF < Float.parseFloat(busStartPois.get(j).get(1))) {
                          busStartPois.add(j, row1);
                          isAddStart = true;
                          break;
                        }
                      }
                      if (!isAddStart && busStartPois.size() < 7) {
                        busStartPois.add(row1);
                      }
                    } else {
                      busStartPois.add(row1);
                    }
                  }
                  if (distEndF <= 2.0F) {
                    row2.add(String.valueOf(i));
                    row2.add(String.valueOf(distEndF));
                    if (busEndPois.size() == 0) {
                      busEndPois.add(row2);
                    } else {
                      boolean isAddEnd = false;
                      for (int k = 0; k < busEndPois.size() && k != 7; k++) {
                        if (distEndF < Float.parseFloat(busEndPois.get(k).get(1))) {
                          busEndPois.add(k, row2);
                          isAddEnd = true;
                          break;
                        }
                      }
                      if (!isAddEnd && busEndPois.size() < 7) {
                        busEndPois.add(row2);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      int maxBusStations = busStations.length / 20;
      int maxBusSLs = busSLs.length / 8;
      int maxBusDurations = busStationDuration.length / 8;
      DataTable busPathResult = new DataTable();
      for (int i = 0; i < busStartPois.size() && i != 7; i++) {
        // The loop ends, rather than skips, at the first end candidate whose pois index equals the
        // start candidate's. Later end candidates for this i are not tried.
        for (int j = 0; j < busEndPois.size() && j != 7
            && !busStartPois.get(i).get(0).equals(busEndPois.get(j).get(0)); j++) {
          int startStationIdx = -1;
          int slIdx = -1;
          // There is no break, so the last busStations record with this pois index is used. The
          // end lookup below takes the first.
          for (int k = 0; k < maxBusStations; k++) {
            ByteBuffer buffer = ByteBuffer.wrap(busStations, k * 20, 20);
            buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            int poiIdx = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
            short slStart = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
            if (poiIdx == Integer.parseInt(busStartPois.get(i).get(0))) {
              startStationIdx = k;
              slIdx = slStart;
            }
          }
          int endStationIdx = -1;
          for (int k = 0; k < maxBusStations; k++) {
            ByteBuffer buffer = ByteBuffer.wrap(busStations, k * 20, 20);
            buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (buffer.order(ByteOrder.LITTLE_ENDIAN).getInt() == Integer.parseInt(busEndPois.get(j).get(0))) {
              endStationIdx = k;
              break;
            }
          }
          if (startStationIdx >= 0 && slIdx >= 0 && endStationIdx >= 0) {
            // 출발 정류장을 지나는 노선 목록을 추출한다.
            DataTable stationLines = new DataTable();
            // Collects [line, order] for every busSLs record of the start station. The run ends at
            // the first record for another station.
            for (; slIdx < maxBusSLs; slIdx++) {
              ByteBuffer buffer = ByteBuffer.wrap(busSLs, slIdx * 8, 8);
              short slStation = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              short slLine = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              short slOrder = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              if (slStation != startStationIdx) {
                break;
              }
              DataRow row = new DataRow();
              row.add(String.valueOf(slLine));
              row.add(String.valueOf(slOrder));
              stationLines.add(row);
            }
            // 노선별로 출발 정류장에서 도착 정류장까지의 소요 시간을 누적한다.
            for (int k = 0; k < stationLines.size(); k++) {
              int duration = -1;
              short prevLine = -1;
              for (int m = 0; m < maxBusDurations; m++) {
                ByteBuffer buffer = ByteBuffer.wrap(busStationDuration, m * 8, 8);
                short line = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short fromStation = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short toStation = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short time = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (duration >= 0 && line != Integer.parseInt(stationLines.get(k).get(0))) {
                  break;
                }
                if (duration < 0 && line == Integer.parseInt(stationLines.get(k).get(0)) && fromStation == startStationIdx) {
                  if (endStationIdx == toStation) {
                    double lengthStart = Double.parseDouble(busStartPois.get(i).get(1));
                    double lengthEnd = Double.parseDouble(busEndPois.get(j).get(1));
                    double timeStart = publicDuration(lengthStart, 0);
                    double timeEnd = publicDuration(lengthEnd, 0);
                    DataRow row = new DataRow();
                    row.add(String.valueOf(i));
                    row.add(String.valueOf(j));
                    row.add(String.valueOf(time));
                    row.add(String.valueOf(line));
                    row.add(String.valueOf(startStationIdx));
                    row.add(String.valueOf(endStationIdx));
                    // Row layout: [start candidate, end candidate, ride time, line, start station,
                    // end station, total]. The total is walking rounded up plus the ride. For
                    // example, walks of 2.4 and 3.1 give 6, and a ride of 20 gives 26.
                    row.add(String.valueOf((int) Math.ceil(timeStart + timeEnd) + time));
                    busPathResult.add(row);
                    break;
                  }
                  duration = time;
                  prevLine = line;
                } else {
                  if (duration >= 0) {
                    // Passing the start station again restarts the sum from that segment.
                    if (fromStation == startStationIdx) {
                      duration = time;
                    } else {
                      duration += time;
                    }
                  }
                  if (duration >= 0 && endStationIdx == toStation) {
                    double lengthStart = Double.parseDouble(busStartPois.get(i).get(1));
                    double lengthEnd = Double.parseDouble(busEndPois.get(j).get(1));
                    double timeStart = publicDuration(lengthStart, 0);
                    double timeEnd = publicDuration(lengthEnd, 0);
                    DataRow row = new DataRow();
                    row.add(String.valueOf(i));
                    row.add(String.valueOf(j));
                    row.add(String.valueOf(duration));
                    row.add(String.valueOf(prevLine));
                    row.add(String.valueOf(startStationIdx));
                    row.add(String.valueOf(endStationIdx));
                    row.add(String.valueOf((int) Math.ceil(timeStart + timeEnd) + duration));
                    busPathResult.add(row);
                    break;
                  }
                }
              }
            }
          }
        }
      }
      // The row kept per line below is the first in the order Utils.sort leaves on column 6.
      Utils.sort(busPathResult, 6, 0);
      // 노선별로 하나의 경로만 남긴다.
      DataTable busPaths = new DataTable();
      HashMap<String,String> busLineMap = new HashMap<String,String>();
      double walkEndTime = 0.0;
      busBestCost = 9999;
      int busBestIdx = -1;
      double walkStartTime = 0.0;
      for (int i = 0; i < busPathResult.size(); i++) {
        String lineId = busPathResult.get(i).get(3);
        int cost = Integer.parseInt(busPathResult.get(i).get(6));
        double lengthStart = Double.parseDouble(busStartPois.get(Integer.parseInt(busPathResult.get(i).get(0))).get(1));
        double lengthEnd = Double.parseDouble(busEndPois.get(Integer.parseInt(busPathResult.get(i).get(1))).get(1));
        // The best cost is found by scanning every row, independent of the sort.
        if (cost < busBestCost) {
          walkStartTime = publicDuration(lengthStart, 0);
          walkEndTime = publicDuration(lengthEnd, 0);
          busBestIdx = i;
          busBestCost = cost;
        }
        if (!busLineMap.containsKey(lineId)) {
          busLineMap.put(lineId, lineId);
          DataRow row = new DataRow();
          // Bus rows are [row index in busPathResult, type 3, 0]. Their column 0 indexes
          // publicPathBusResultAll, not the metro maps.
          row.add(String.valueOf(i));
          row.add(String.valueOf(3));
          row.add(String.valueOf(0));
          busPaths.add(row);
        }
      }
      // These times are truncated, unlike the rounded-up metro walks. For example, 4.7 becomes 4.
      int busWalkDuration = (int) walkStartTime + (int) walkEndTime;
      if (busBestIdx >= 0) {
        // 버스 경로가 지하철 경로보다 나은 경우 앞에 추가한다.
        if (busBestCost >= metroBestCost && (busBestCost != metroBestCost || busWalkDuration >= metroWalkDuration)) {
          publicPath.addAll(busPaths);
        } else {
          for (int i = busPaths.size() - 1; i >= 0; i--) {
            publicPath.add(0, busPaths.get(i));
          }
        }
        publicPathBusStarts.clear();
        publicPathBusEnds.clear();
        publicPathBusResultAll.clear();
        publicPathBusStarts.addAll(busStartPois);
        publicPathBusEnds.addAll(busEndPois);
        publicPathBusResultAll.addAll(busPathResult);
      } else {
        publicPathBusStarts.clear();
        publicPathBusEnds.clear();
        publicPathBusResultAll.clear();
      }
    } else {
      publicPathBusStarts.clear();
      publicPathBusEnds.clear();
      publicPathBusResultAll.clear();
      busBestCost = 9999;
    }
    // 지하철, 버스 경로가 모두 없는 경우
    if (busBestCost == 9999 && metroBestCost == 9999) {
      if (startPoiId.equals(res.getString(R.string.m0106))) {
        startPoiId = String.valueOf(nearPoi(startLat, startLon));
      }
      if (endPoiId.equals(res.getString(R.string.m0106))) {
        endPoiId = String.valueOf(nearPoi(endLat, endLon));
      }
      application.action("901",
          "0," + startTitle + ","
          + endTitle + "," + startPoiId + "," + endPoiId, true);
      if (application.getMapPathActivity() != null) {
        application.getMapPathActivity().dismissProgress();
        application.getMapPathActivity().toast(R.string.m0207);
        changeViewToMapActivityDefault();
      }
      return;
    }
    // A route was found: record action "900", then close the path screen and the other open map
    // screens.
    application.action("900",
        startTitle + "," + endTitle
        + "," + startPoiId + "," + endPoiId, true);
    if (application.getMapPathActivity() != null) {
      application.getMapPathActivity().addRecentSearchWord();
      application.getMapPathActivity().dismissProgress();
      application.getMapPathActivity().finish();
    }
    application.removeBusPopupActivityStack();
    if (application.getMapPoiActivity() != null) {
      application.getMapPoiActivity().finish();
      application.setMapPoiActivity(null);
    }
    if (application.getMetroMapPoiActivity() != null) {
      application.getMetroMapPoiActivity().finish();
      application.setMetroMapPoiActivity(null);
    }
  }

    /********************************************************************************
     * 지하철 대중교통경로 화면 호출
     * @param metroPublicPathSelectKey  결과 선택키(0: publicPathResultAll, 그 외: publicPathResultAllT)
     * @param computedIndex             지하철 대중교통경로 결과 인덱스
     ********************************************************************************/
    private void viewMetroPublicPath(int metroPublicPathSelectKey, int computedIndex) {

        // 지하철 대중교통경로 결과 적용
        VertexQueue vertexQueue1 = null;
        // Key 0 reads publicPathResultAll and any other key reads publicPathResultAllT. If
        // computedIndex is absent, vertexQueue1 stays null.
        if (0 == metroPublicPathSelectKey) {
            if (publicPathResultAll.containsKey(computedIndex)) {
                vertexQueue1 = publicPathResultAll.get(computedIndex);
            }
        } else {
            if (publicPathResultAllT.containsKey(computedIndex)) {
                vertexQueue1 = publicPathResultAllT.get(computedIndex);
            }
        }

        // A null result is stored as is, and the metro path screen is still started.
        application.setMetroResult(vertexQueue1);

        // 경로 화면 호출
        setLogState(false);
        startActivity(new Intent(this, MetroPublicPathActivity.class));

        // 액션 로그 기록
        application.action("920", metroStartPoiId + "," + metroEndPoiId, true);
    }

    /********************************************************************************
     * 버스 대중교통경로 화면 호출
     ********************************************************************************/
    private void viewBusPublicPath() {

        // 호출 역식별자(내부식별) 구하기
        // 위치 0 4 Bytes 정수 역식별자 ID
        // 위치 4 4 Bytes 정수 POI 인덱스 값
        int startStationId = 0, endStationId = 0;
        // Integer division skips any trailing bytes short of a full 20-byte record. The first
        // matching record wins. If nothing matches, startStationId stays 0 and "0" is passed on.
        for (int i = 0; i < busStations.length / 20; i++) {
            // wrap(array, offset, 20) starts the buffer at offset i * 20, so the two getInt calls
            // read bytes 0-3 (station ID) and 4-7 (POI index) of record i, both little-endian. For
            // example, record 2 is read at bytes 40 and 44.
            ByteBuffer buffer = ByteBuffer.wrap(busStations, i * 20, 20);
            int id = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            int poiIndex = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

            if (busStartPoiIndex == poiIndex) {
                startStationId = id;
                break;
            }
        }
        // This scan follows the same rules for the end station: the first match wins, and
        // endStationId stays 0 if no record matches.
        for (int i = 0; i < busStations.length / 20; i++) {
            ByteBuffer buffer = ByteBuffer.wrap(busStations, i * 20, 20);
            int id = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            int poiIndex = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

            if (busEndPoiIndex == poiIndex) {
                endStationId = id;
                break;
            }
        }

        // 경로 화면 호출
        setLogState(false);
        // Every value is passed twice: as a String extra (ints are converted with String.valueOf)
        // and through the matching application setLatest* setter.
        Intent busPublicPathActivity = new Intent(this, BusPublicPathActivity.class);
        busPublicPathActivity.putExtra("busNum", busStationTitle);
        application.setLatestBusStationTitle(busStationTitle);
        busPublicPathActivity.putExtra("startId", String.valueOf(startStationId));
        application.setLatestStartStationId(startStationId);
        busPublicPathActivity.putExtra("endId", String.valueOf(endStationId));
        application.setLatestEndStationId(endStationId);
        busPublicPathActivity.putExtra("mapIdx", String.valueOf(busLineMapIndex));
        application.setLatestBusLineMapIndex(busLineMapIndex);
        busPublicPathActivity.putExtra("busIdx", String.valueOf(busLineIndex));
        application.setLatestBusLineIndex(busLineIndex);
        busPublicPathActivity.putExtra("duration", String.valueOf(busDuration));
        application.setLatestBusDuration(busDuration);
        startActivity(busPublicPathActivity);

        // 액션 로그 기록
        application.action("921", busStartPoiId + "," + busEndPoiId, true);
    }

	/**
	 * Builds the detail panel for row position of publicPath. It fills the summary cards in llPath
	 * and the step list in llPublicPathRoute, shows the detail panel, hides the list and logs the
	 * chosen path. pathType 3 reads publicPathBusResultAll; every other type reads a VertexQueue.
	 */
	public void viewPublicPathDetail(final int position) {
		TextView tvTitlePrefix = null;
		TextView tvTotalTime = null;
		TextView tvTransferCount = null;
		TextView tvWalkingTime = null;
		TextView tvRoutePath = null;
		LinearLayout llRoutePath = null;
		LinearLayout llPath = null;

		TextView tvTotalTimeTitle = null;
		TextView tvWalkingTimeTitle = null;
		TextView tvTransferCountTitle = null;

		tvTitlePrefix = (TextView) llPublicPathDetail.findViewById(R.id.tvTitlePrefix);
		tvTotalTime = (TextView) llPublicPathDetail.findViewById(R.id.tvTotalTime);
		tvTransferCount = (TextView) llPublicPathDetail.findViewById(R.id.tvTransferCount);
		tvWalkingTime = (TextView) llPublicPathDetail.findViewById(R.id.tvWalkingTime);
		tvRoutePath = (TextView) llPublicPathDetail.findViewById(R.id.tvRoutePath);
		llRoutePath = (LinearLayout) llPublicPathDetail.findViewById(R.id.llRoutePath);
		llPath = (LinearLayout) llPublicPathDetail.findViewById(R.id.llPath);

		tvTotalTimeTitle = (TextView) llPublicPathDetail.findViewById(R.id.tvTotalTimeTitle);
		tvWalkingTimeTitle = (TextView) llPublicPathDetail.findViewById(R.id.tvWalkingTimeTitle);
		tvTransferCountTitle = (TextView) llPublicPathDetail.findViewById(R.id.tvTransferCountTitle);

		tvTotalTimeTitle.setText(res.getString(R.string.m0175));
		tvWalkingTimeTitle.setText(res.getString(R.string.m0176));
		tvTransferCountTitle.setText(res.getString(R.string.m0177));

		// The panel is reused between calls, so the old summary rows are cleared before
		// rebuilding.
		llPath.removeAllViews();

		// row columns: result index, path type, result type
		final int resultIndex = Integer.parseInt(publicPath.get(position).get(0));
		final int pathType = Integer.parseInt(publicPath.get(position).get(1));
		final int resultType = Integer.parseInt(publicPath.get(position).get(2));

		llRoutePath.setVisibility(View.VISIBLE);
		tvRoutePath.setText(res.getString(R.string.m0188));

		if (pathType == 0) {
			tvTitlePrefix.setText(res.getString(R.string.m0200) + " " + res.getString(R.string.m0182));
		} else if (pathType == 1) {
			tvTitlePrefix.setText(res.getString(R.string.m0200) + " " + res.getString(R.string.m0183));
		} else if (pathType == 2) {
			tvTitlePrefix.setText(res.getString(R.string.m0200) + " " + res.getString(R.string.m0184));
		} else if (pathType == 6) {
			tvTitlePrefix.setText(res.getString(R.string.m0200) + " " + res.getString(R.string.m0204));
		} else {
			tvTitlePrefix.setText(res.getString(R.string.m0187));
			tvRoutePath.setText(res.getString(R.string.m0190));
			llRoutePath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewBusPublicPath();
				}
			});
		}

		// The log is pathType followed by comma-separated poi ids. For bus it adds the start and
		// end stops. For metro it adds the boarding station, then each transfer station in travel
		// order, then the alighting station.
		StringBuilder log = new StringBuilder(String.valueOf(pathType));

		if (pathType == 3) {
			// publicPathBusResultAll columns: 0 is a row in publicPathBusStarts, 1 is a row in
			// publicPathBusEnds, 2 is ride minutes and 3 is the bus line record index.
			final int busLineId = Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(3));
			ByteBuffer databb;
			int bId;
			short num;
			int suffix;
			short mapIndex;
			short startStation;
			short endStation;
			short direction;

			// Each bus line record is 24 bytes, read little-endian: int id, short number, signed
			// byte suffix, one skipped byte, short map index, short start station, short end
			// station, two skipped shorts, two skipped bytes, short direction; the last 2 bytes
			// are not read. For example, busLineId 5 starts at byte 120.
			databb = ByteBuffer.wrap(busLines, busLineId * 24, 24);
			bId = databb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			num = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			// get() returns a signed byte, so stored suffix values above 127 come back negative
			// and fail the suffix > 0 test below, which leaves the title with no route suffix.
			suffix = databb.order(ByteOrder.LITTLE_ENDIAN).get();
			databb.order(ByteOrder.LITTLE_ENDIAN).get();
			mapIndex = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			startStation = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			endStation = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
			databb.order(ByteOrder.LITTLE_ENDIAN).get();
			databb.order(ByteOrder.LITTLE_ENDIAN).get();
			direction = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();

			if (direction == 1) {
				tvTitlePrefix.setText(res.getString(R.string.m0187));
			} else {
				tvTitlePrefix.setText(res.getString(R.string.m0205));
			}

			databb = ByteBuffer.wrap(busStations, startStation * 20, 20);
			databb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			databb.order(ByteOrder.LITTLE_ENDIAN).getInt();

			databb = ByteBuffer.wrap(busStations, endStation * 20, 20);
			databb.order(ByteOrder.LITTLE_ENDIAN).getInt();
			databb.order(ByteOrder.LITTLE_ENDIAN).getInt();

			String sTitle = "";

			// Ids above 500000000 take their title from a string resource named from num, e.g. num
			// 42 looks up "m0042". If that name does not exist, getIdentifier returns 0 and
			// getString throws Resources.NotFoundException.
			if (bId > 500000000) {
				final String packageName = getPackageName();
				final int stationResId = getResources().getIdentifier(String.format("m%04d", num), "string", packageName);
				sTitle = res.getString(stationResId);
			} else {
				String route = "";
				// The title is num padded to two digits plus an optional suffix. With direction 1
				// the suffix becomes a capital letter (1 + 64 = 'A'), so num 7 with suffix 2 gives
				// "07B". Any other direction gives "-" and the number, so the same line shows
				// "07-2".
				if (suffix > 0) {
					if (direction == 1) {
						suffix += 64;
						route = String.valueOf((char) suffix);
					} else {
						route = "-" + suffix;
					}
				}
				sTitle = String.format("%02d", num) + route;
			}

			busStationTitle = sTitle;

			// At density 2.0, dp4 is 8 px and the 46 dp side padding is 92 px, so a 1080 px wide
			// screen gives maxWidth 988.
			final int dp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
			final int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
			final int paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23 * 2, dm);
			final int maxWidth = dm.widthPixels - paddingLeftRight;
			int totalWidth = 0;
			int divWidth = 0;
			int lineCount = 1;

			LinearLayout containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
			LinearLayout card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col_num, null, false);

			final TextView btnText = (TextView) card.findViewById(R.id.tvCol);
			btnText.setText(sTitle);
			btnText.measure(0, 0);
			divWidth = btnText.getMeasuredWidth();
			totalWidth += divWidth;
			totalWidth += dp4;

			// The summary is a manual flow layout. totalWidth tracks the current row in pixels
			// plus dp4 per item. When an item does not fit, the row is flushed to llPath and the
			// item starts a new row with totalWidth reset to its own width plus dp4. With the <
			// test, an item landing exactly on maxWidth also wraps.
			if (totalWidth < maxWidth) {
				containRow.addView(card);
			} else {
				totalWidth = divWidth + dp4;
				lineCount = 2;
				llPath.addView(containRow);
				containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
				containRow.addView(card);
			}

			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) card.getLayoutParams();
			param.setMargins(0, 0, dp2, 0);
			card.setLayoutParams(param);

			GradientDrawable drawable = (GradientDrawable) card.getBackground();
			drawable.setColor(res.getColor(R.color.MainColor));

			btnText.setTextColor(Color.parseColor("#ffffff"));

			// Bus start and end rows hold a pois index in column 0 and a walking distance in
			// column 1. pois rows hold the id in column 0, the title in column 1 and the location
			// index in column 5.
			final int startPublicPathIndex = Integer.parseInt(publicPathBusStarts.get(Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(0))).get(0));
			final int endPublicPathIndex = Integer.parseInt(publicPathBusEnds.get(Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(1))).get(0));

			final String startPoiTitle = Utils.fullTitle(pois.get(startPublicPathIndex).get(1));
			final String endPoiTitle = Utils.fullTitle(pois.get(endPublicPathIndex).get(1));

			// These fields are kept so the bus route view and the walking route loaders can use
			// the selected stops after this method returns.
			busStartPoiIndex = startPublicPathIndex;
			busEndPoiIndex = endPublicPathIndex;
			busStartPoiId = pois.get(startPublicPathIndex).get(0);
			busEndPoiId = pois.get(endPublicPathIndex).get(0);
			busStartTitle = startPoiTitle;
			busEndTitle = endPoiTitle;

			log.append(",");
			log.append(busStartPoiId);
			log.append(",");
			log.append(busEndPoiId);

			int startLocationIndex = -1;
			int endLocationIndex = -1;
			try {
				startLocationIndex = Integer.parseInt(pois.get(startPublicPathIndex).get(5));
				endLocationIndex = Integer.parseInt(pois.get(endPublicPathIndex).get(5));
			} catch (Exception e) {
			}

			// A location index that is 0 or fails to parse leaves busStartLat/busStartLon with the
			// values from an earlier call. Location records are 16 bytes apart, and only the first
			// 8 are read, as two little-endian floats. Index 3, for example, reads bytes 48 to 55.
			if (startLocationIndex > 0) {
				databb = ByteBuffer.wrap(poiLocs, startLocationIndex * 16, 8);
				busStartLat = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				busStartLon = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			}

			if (endLocationIndex > 0) {
				databb = ByteBuffer.wrap(poiLocs, endLocationIndex * 16, 8);
				busEndLat = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				busEndLon = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			}

			final double startDistance = Double.parseDouble(publicPathBusStarts.get(Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(0))).get(1));
			final double endDistance = Double.parseDouble(publicPathBusEnds.get(Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(1))).get(1));
			double startDuration = publicDuration(startDistance, 0);
			double endDuration = publicDuration(endDistance, 0);

			// A zero walking duration is raised to 1 so each walking leg counts, and is displayed,
			// as at least one minute.
			if (startDuration == 0) {
				startDuration = 1;
			}
			if (endDuration == 0) {
				endDuration = 1;
			}

			// Total bus minutes are the ceiling of both walking legs plus the ride minutes from
			// column 2. For example, walks of 2.3 and 0 (raised to 1) with a 20-minute ride give 3
			// + 1 + 20 = 24, of which 4 are walking.
			int time = ((int) Math.ceil(startDuration)) + ((int) Math.ceil(endDuration)) + Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(2));
			final int trueTime = time % 60;
			final int trueHour = time / 60;
			final int walkTime = ((int) Math.ceil(startDuration)) + ((int) Math.ceil(endDuration));
			// A bus result is a single ride, so the transfer count shown is always 0.
			int count = 0;

			tvTotalTime.setText(String.format(res.getString(R.string.m0180), String.valueOf(time)));
			tvWalkingTime.setText(String.format(res.getString(R.string.m0180), String.valueOf(walkTime)));
			tvTransferCount.setText(String.format(res.getString(R.string.m0181), String.valueOf(count)));

			// busDuration, busLineMapIndex and busLineIndex record the chosen line for the bus
			// route view opened from llRoutePath.
			busDuration = Integer.parseInt(publicPathBusResultAll.get(resultIndex).get(2));
			busLineMapIndex = mapIndex;
			busLineIndex = busLineId;

			final LinearLayout startCard = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);

			TextView stationTitleTextView = (TextView) startCard.findViewById(R.id.tvCol);
			stationTitleTextView.setText(startPoiTitle);
			stationTitleTextView.measure(0, 0);

			divWidth = stationTitleTextView.getMeasuredWidth();
			totalWidth += divWidth;
			totalWidth += dp4;

			// A title that overflows the row is split in proportion to the part that still fits.
			// Example: maxWidth 988, totalWidth 1088, title width 400 and length 9 give percent
			// 0.75, so the first (8 * 0.75) = 6 characters end this row and substring(6) starts a
			// new one.
			if (totalWidth > maxWidth) {
				float percent = 1 - ((float) (totalWidth - maxWidth) / (float) stationTitleTextView.getMeasuredWidth());
				int minCount = (int) ((startPoiTitle.length() - 1) * percent);

				stationTitleTextView.setText(startPoiTitle.substring(0, minCount));

				containRow.addView(startCard);
				llPath.addView(containRow);
				lineCount++;

				card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
				final TextView stationTitleTextViewOther = (TextView) card.findViewById(R.id.tvCol);

				stationTitleTextViewOther.setText(startPoiTitle.substring(minCount));
				stationTitleTextViewOther.measure(0, 0);

				divWidth = stationTitleTextViewOther.getMeasuredWidth();
				totalWidth = divWidth + dp4;

				containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
				containRow.addView(card);
			} else {
				containRow.addView(startCard);
			}

			param = (LinearLayout.LayoutParams) startCard.getLayoutParams();
			param.setMargins(0, 0, dp2, 0);
			startCard.setLayoutParams(param);

			card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
			final TextView arrow = (TextView) card.findViewById(R.id.tvCol);
			arrow.setText(" \u2192 ");
			arrow.measure(0, 0);
			divWidth = arrow.getMeasuredWidth();
			totalWidth += divWidth;
			totalWidth += dp4;

			if (totalWidth < maxWidth) {
				containRow.addView(card);
			} else {
				totalWidth = divWidth + dp4;
				lineCount++;
				llPath.addView(containRow);
				containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);

				containRow.addView(card);
			}

			param = (LinearLayout.LayoutParams) card.getLayoutParams();
			param.setMargins(0, 0, dp2, 0);
			card.setLayoutParams(param);

			final LinearLayout endCard = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
			final TextView tvStopTitle = (TextView) endCard.findViewById(R.id.tvCol);
			tvStopTitle.setText(endPoiTitle);
			tvStopTitle.measure(0, 0);
			divWidth = tvStopTitle.getMeasuredWidth();
			totalWidth += divWidth;
			totalWidth += dp4;

			if (totalWidth > maxWidth) {
				final float percent = 1 - ((float) (totalWidth - maxWidth) / (float) tvStopTitle.getMeasuredWidth());
				final int minCount = (int) ((endPoiTitle.length() - 1) * percent);

				tvStopTitle.setText(endPoiTitle.substring(0, minCount));

				containRow.addView(endCard);
				llPath.addView(containRow);
				lineCount++;

				card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
				final TextView tvStopTitleOther = (TextView) card.findViewById(R.id.tvCol);

				tvStopTitleOther.setText(endPoiTitle.substring(minCount));
				tvStopTitleOther.measure(0, 0);

				divWidth = tvStopTitleOther.getMeasuredWidth();
				totalWidth = divWidth + dp4;

				containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
				containRow.addView(card);
			} else {
				containRow.addView(endCard);
			}

			// margins are applied to the start title column again here
			param = (LinearLayout.LayoutParams) startCard.getLayoutParams();
			param.setMargins(0, 0, dp2, 0);
			startCard.setLayoutParams(param);

			llPath.addView(containRow);
			// When everything fit on one row, an empty row is appended, so llPath always ends up
			// with at least two rows.
			if (lineCount == 1) {
				containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
				llPath.addView(containRow);
			}

			// The step list is rebuilt from scratch on each call. Its rows are start, walk, board
			// stop, alight stop, walk and end.
			llPublicPathRoute.removeAllViews();

			LinearLayout metro = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);
			TextView tvCircleStartEnd = null;
			LinearLayout llCircleStartEnd = null;
			DrawPoint llUpLine = null;
			DrawPoint llDownLine = null;
			TextView tvExchange = null;
			TextView tvTitle = null;
			TextView tvSubTitle = null;
			DrawPoint llCircleSmallTop = null;
			DrawPoint llCircleSmallBottom = null;

			tvCircleStartEnd = (TextView) metro.findViewById(R.id.tvCircleStartEnd);
			llCircleStartEnd = (LinearLayout) metro.findViewById(R.id.llCircleStartEnd);
			llUpLine = (DrawPoint) metro.findViewById(R.id.llUpLine);
			llDownLine = (DrawPoint) metro.findViewById(R.id.llDownLine);
			tvExchange = (TextView) metro.findViewById(R.id.tvExchange);
			tvTitle = (TextView) metro.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) metro.findViewById(R.id.tvSubTitle);
			llCircleSmallTop = (DrawPoint) metro.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) metro.findViewById(R.id.llCircleSmallBottom);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);

			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(startTitle);
			tvCircleStartEnd.setText(res.getString(R.string.m0151));
			llCircleStartEnd.setVisibility(View.VISIBLE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.VISIBLE);
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);

			llDownLine.setColor(Color.parseColor("#dadada"));
			llDownLine.setType(TYPE_ROUTE_EXCHANGE);

			llPublicPathRoute.addView(metro);

			LinearLayout startStep = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			TextView tvWalkingPath = null;
			LinearLayout llWalkingPath = null;
			ImageView llCircle = null;
			TextView tvLineTitle = null;
			TextView tvLineNumber = null;
			ImageView ivExchange = null;

			tvCircleStartEnd = (TextView) startStep.findViewById(R.id.tvCircleStartEnd);
			llCircleStartEnd = (LinearLayout) startStep.findViewById(R.id.llCircleStartEnd);
			llDownLine = (DrawPoint) startStep.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) startStep.findViewById(R.id.llUpLine);
			tvExchange = (TextView) startStep.findViewById(R.id.tvExchange);
			tvTitle = (TextView) startStep.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) startStep.findViewById(R.id.tvSubTitle);
			tvLineTitle = (TextView) startStep.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) startStep.findViewById(R.id.tvLineNumber);
			llCircleSmallTop = (DrawPoint) startStep.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) startStep.findViewById(R.id.llCircleSmallBottom);
			llCircle = (ImageView) startStep.findViewById(R.id.llCircle);
			ivExchange = (ImageView) startStep.findViewById(R.id.ivExchange);
			llWalkingPath = (LinearLayout) startStep.findViewById(R.id.llWalkingPath);
			tvWalkingPath = (TextView) startStep.findViewById(R.id.tvWalkingPath);

			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

			llWalkingPath.setVisibility(View.VISIBLE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(String.format(res.getString(R.string.m0186), String.valueOf(((int) Math.ceil(startDuration)))));

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.VISIBLE);

			llCircle.setVisibility(View.GONE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			// Bus walking legs request mode 1 with leg 0 for the start side. cancelFlag is set
			// after the request is issued and before the view changes.
			llWalkingPath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPublicWalkingRouteFromWeb(1, 0);
					cancelFlag = true;
					changeViewToOnSearchPathClicked();
				}
			});

			llPublicPathRoute.addView(startStep);

			LinearLayout busWithDistance = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvExchange = (TextView) busWithDistance.findViewById(R.id.tvExchange);
			tvTitle = (TextView) busWithDistance.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) busWithDistance.findViewById(R.id.tvSubTitle);
			tvLineTitle = (TextView) busWithDistance.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) busWithDistance.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) busWithDistance.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) busWithDistance.findViewById(R.id.llUpLine);
			llCircleStartEnd = (LinearLayout) busWithDistance.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) busWithDistance.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) busWithDistance.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) busWithDistance.findViewById(R.id.llCircleSmallBottom);
			llCircle = (ImageView) busWithDistance.findViewById(R.id.llCircle);
			ivExchange = (ImageView) busWithDistance.findViewById(R.id.ivExchange);
			ImageView ivBusTap = (ImageView) busWithDistance.findViewById(R.id.ivBusTap);

			llDownLine.setType(TYPE_ROUTE_METRO);
			llUpLine.setType(TYPE_ROUTE_METRO);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(startPoiTitle);

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.GONE);

			ivBusTap.setVisibility(View.VISIBLE);

			llCircle.setVisibility(View.GONE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			llPublicPathRoute.addView(busWithDistance);

			LinearLayout busEndStop = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvExchange = (TextView) busEndStop.findViewById(R.id.tvExchange);
			tvTitle = (TextView) busEndStop.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) busEndStop.findViewById(R.id.tvSubTitle);
			tvLineTitle = (TextView) busEndStop.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) busEndStop.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) busEndStop.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) busEndStop.findViewById(R.id.llUpLine);
			llCircleStartEnd = (LinearLayout) busEndStop.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) busEndStop.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) busEndStop.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) busEndStop.findViewById(R.id.llCircleSmallBottom);
			llCircle = (ImageView) busEndStop.findViewById(R.id.llCircle);
			ivExchange = (ImageView) busEndStop.findViewById(R.id.ivExchange);
			ivBusTap = (ImageView) busEndStop.findViewById(R.id.ivBusTap);

			llUpLine.setType(TYPE_ROUTE_METRO);
			llDownLine.setType(TYPE_ROUTE_METRO);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(endPoiTitle);

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.GONE);

			ivBusTap.setVisibility(View.VISIBLE);

			llCircle.setVisibility(View.GONE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			llPublicPathRoute.addView(busEndStop);

			LinearLayout busToGoalWalking = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvExchange = (TextView) busToGoalWalking.findViewById(R.id.tvExchange);
			tvTitle = (TextView) busToGoalWalking.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) busToGoalWalking.findViewById(R.id.tvSubTitle);
			tvLineTitle = (TextView) busToGoalWalking.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) busToGoalWalking.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) busToGoalWalking.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) busToGoalWalking.findViewById(R.id.llUpLine);
			llCircleStartEnd = (LinearLayout) busToGoalWalking.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) busToGoalWalking.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) busToGoalWalking.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) busToGoalWalking.findViewById(R.id.llCircleSmallBottom);
			llCircle = (ImageView) busToGoalWalking.findViewById(R.id.llCircle);
			ivExchange = (ImageView) busToGoalWalking.findViewById(R.id.ivExchange);
			llWalkingPath = (LinearLayout) busToGoalWalking.findViewById(R.id.llWalkingPath);
			tvWalkingPath = (TextView) busToGoalWalking.findViewById(R.id.tvWalkingPath);

			llDownLine.setType(TYPE_ROUTE_METRO);
			llUpLine.setType(TYPE_ROUTE_METRO);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

			llWalkingPath.setVisibility(View.VISIBLE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(String.format(res.getString(R.string.m0186), String.valueOf(((int) Math.ceil(endDuration)))));

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.VISIBLE);

			llCircle.setVisibility(View.GONE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			// The end-side bus walk requests mode 1 with leg 1.
			llWalkingPath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPublicWalkingRouteFromWeb(1, 1);
					cancelFlag = true;
					changeViewToOnSearchPathClicked();
				}
			});

			llPublicPathRoute.addView(busToGoalWalking);

			LinearLayout endStep = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvTitle = (TextView) endStep.findViewById(R.id.tvTitle);
			tvCircleStartEnd = (TextView) endStep.findViewById(R.id.tvCircleStartEnd);
			llCircleStartEnd = (LinearLayout) endStep.findViewById(R.id.llCircleStartEnd);
			llUpLine = (DrawPoint) endStep.findViewById(R.id.llUpLine);
			llDownLine = (DrawPoint) endStep.findViewById(R.id.llDownLine);
			llCircleSmallTop = (DrawPoint) endStep.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) endStep.findViewById(R.id.llCircleSmallBottom);
			tvSubTitle = (TextView) endStep.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) endStep.findViewById(R.id.tvExchange);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(endTitle);
			tvCircleStartEnd.setText(res.getString(R.string.m0152));
			llCircleStartEnd.setVisibility(View.VISIBLE);
			llUpLine.setVisibility(View.VISIBLE);
			llDownLine.setVisibility(View.GONE);
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);

			llUpLine.setColor(Color.parseColor("#dadada"));
			llUpLine.setType(TYPE_ROUTE_EXCHANGE);

			llPublicPathRoute.addView(endStep);
		} else {
			// resultType 0 reads publicPathResultAll and any other value reads
			// publicPathResultAllT. A missing key leaves tempQueue null. The summary, times and
			// route click are then skipped, but the step list below is still built.
			VertexQueue tempQueue = null;

			if (resultType == 0) {
				if (publicPathResultAll.containsKey(resultIndex)) {
					tempQueue = publicPathResultAll.get(resultIndex);
				}
			} else {
				if (publicPathResultAllT.containsKey(resultIndex)) {
					tempQueue = publicPathResultAllT.get(resultIndex);
				}
			}

			// For metro results, resultIndex packs the start and end choice as start * 3 + end, so
			// each start has three end slots. For example, 7 decodes to start row 2 and end row 1
			// of publicPathStarts and publicPathEnds.
			final int trueStart = resultIndex / 3;
			final int trueEnd = resultIndex % 3;

			double startDistance = 0;
			double endDistance = 0;

			double startDuration = 0;
			double endDuration = 0;
			String line = "";
			String lineColor = "";
			int count = 0;
			String startStationTitle = "";
			String endStationTitle = "";

			DataTable transfer = new DataTable();

			if (tempQueue != null) {
				llRoutePath.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewMetroPublicPath(resultType, resultIndex);
					}
				});

				// Metro start and end rows hold the walking distance in column 1, a cable flag in
				// column 2 and the cable-side distance in column 3.
				startDistance = Double.parseDouble(publicPathStarts.get(trueStart).get(1));
				endDistance = Double.parseDouble(publicPathEnds.get(trueEnd).get(1));

				startDuration = publicDuration(startDistance, 0);
				endDuration = publicDuration(endDistance, 0);

				if (startDuration == 0) {
					startDuration = 1;
				}
				if (endDuration == 0) {
					endDuration = 1;
				}

				if (pathType == 6) {
					int isStartCable = Integer.parseInt(publicPathStarts.get(trueStart).get(2));
					int isEndCable = Integer.parseInt(publicPathEnds.get(trueEnd).get(2));

					// On path type 6 the cable side replaces its walking duration with one
					// computed from column 3. Because of the else-if, when both sides are flagged
					// only the start side is replaced.
					if (isStartCable == 1) {
						startDuration = publicDuration(Double.parseDouble(publicPathStarts.get(trueStart).get(3)), 0);
					} else if (isEndCable == 1) {
						endDuration = publicDuration(Double.parseDouble(publicPathEnds.get(trueEnd).get(3)), 0);
					}
				}

				int time = (int) (Math.ceil(startDuration)) + (int) Math.ceil(endDuration);
				count = 0;

				// Path type 6 adds a flat 15 minutes, the same "15" shown in the cable step rows
				// below.
				if (pathType == 6) {
					time = time + 15;
				}

				ByteBuffer databb;
				String stationTitle;
				int stationIndex;
				short station;
				byte stationLine;

				final int dp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
				final int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
				final int paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23 * 2, dm);
				final int maxWidth = dm.widthPixels - paddingLeftRight;
				int totalWidth = 0;
				int divWidth = 0;
				int lineCount = 1;

				LinearLayout containRow = null;
				LinearLayout card = null;

				final int indicesSize = tempQueue.size();
				// The queue is walked from its last entry down to 0. Entry size-1 is therefore the
				// boarding station and entry 0 is the alighting station. With a single entry only
				// the first branch runs, so endStationTitle and lineColor stay "" and the queue
				// distance is never added to time.
				for (int i = indicesSize - 1; i >= 0; i--) {
					stationIndex = tempQueue.get(i).getIndex();
					// Each metro vertex record is 4 bytes: a little-endian short station index
					// into pois, one skipped byte, and a byte line index into metroLines. For
					// example, vertex 10 starts at byte 40.
					databb = ByteBuffer.wrap(metroVertexes, stationIndex * 4, 4);
					station = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
					databb.order(ByteOrder.LITTLE_ENDIAN).get();
					stationLine = databb.order(ByteOrder.LITTLE_ENDIAN).get();
					stationTitle = Utils.fullTitle(pois.get(station).get(1));
					if (i == indicesSize - 1) {
						log.append(",");
						log.append(pois.get(station).get(0));
						// metroLines rows hold a short label in column 0 and a hex color without
						// '#' in column 1. The boarding line's color draws the first stroke of the
						// step list.
						line = metroLines.get(stationLine).get(1);
						metroStartTitle = stationTitle;
						// The boarding and alighting station ids, titles and coordinates are
						// stored in fields for later use by the metro route view and the walking
						// loaders.
						metroStartPoiId = pois.get(station).get(0);

						int locationId = -1;
						try {
							locationId = Integer.parseInt(pois.get(station).get(5));
						} catch (Exception e) {
						}

						if (locationId > 0) {
							databb = ByteBuffer.wrap(poiLocs, locationId * 16, 8);
							metroStartLat = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
							metroStartLon = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
						}

						containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);

						card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col_num, null, false);

						final TextView btnText = (TextView) card.findViewById(R.id.tvCol);
						btnText.setText(metroLines.get(stationLine).get(0));
						btnText.measure(0, 0);
						divWidth = btnText.getMeasuredWidth();
						totalWidth += divWidth;
						totalWidth += dp4;

						if (totalWidth < maxWidth) {
							containRow.addView(card);
						} else {
							totalWidth = divWidth + dp4;
							lineCount++;
							llPath.addView(containRow);
							containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
							containRow.addView(card);
						}

						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) card.getLayoutParams();
						param.setMargins(0, 0, dp2, 0);
						card.setLayoutParams(param);

						GradientDrawable drawable = (GradientDrawable) card.getBackground();
						drawable.setColor(Color.parseColor("#" + metroLines.get(stationLine).get(1)));

						btnText.setTextColor(Color.parseColor("#ffffff"));

						card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
						TextView stationTitleTextView = (TextView) card.findViewById(R.id.tvCol);
						stationTitleTextView.setText(stationTitle);
						stationTitleTextView.measure(0, 0);

						divWidth = stationTitleTextView.getMeasuredWidth();
						totalWidth += divWidth;
						totalWidth += dp4;

						if (totalWidth < maxWidth) {
							containRow.addView(card);
						} else {
							totalWidth = divWidth + dp4;
							lineCount++;
							llPath.addView(containRow);
							containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
							containRow.addView(card);
						}
						param = (LinearLayout.LayoutParams) card.getLayoutParams();
						param.setMargins(0, 0, dp2, 0);
						card.setLayoutParams(param);

						startStationTitle = stationTitle;
					} else if (i == 0) {
						log.append(",");
						log.append(pois.get(station).get(0));
						lineColor = metroLines.get(stationLine).get(1);

						metroEndTitle = stationTitle;
						metroEndPoiId = pois.get(station).get(0);
						int locationId = -1;
						try {
							locationId = Integer.parseInt(pois.get(station).get(5));
						} catch (Exception e) {
						}

						if (locationId > 0) {
							databb = ByteBuffer.wrap(poiLocs, locationId * 16, 8);
							metroEndLat = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
							metroEndLon = databb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
						}

						// Only the entry at index 0 adds its getDistance() to the total time.
						// Walking minutes and any cable minutes were added before the loop.
						time += tempQueue.get(i).getDistance();

						final LinearLayout endCard = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
						TextView stationTitleTextView = (TextView) endCard.findViewById(R.id.tvCol);
						endStationTitle = stationTitle;
						// The arrow is prepended before measuring, so the split point below counts
						// the arrow's characters as part of the title.
						stationTitle = " \u2192 " + stationTitle;
						stationTitleTextView.setText(stationTitle);
						stationTitleTextView.measure(0, 0);

						divWidth = stationTitleTextView.getMeasuredWidth();

						totalWidth += divWidth;
						totalWidth += dp4;

						if (totalWidth > maxWidth) {
							float percent = 1 - ((float) (totalWidth - maxWidth) / (float) stationTitleTextView.getMeasuredWidth());
							int minCount = (int) ((stationTitle.length() - 1) * percent);
							stationTitleTextView.setText(stationTitle.substring(0, minCount));

							containRow.addView(endCard);
							llPath.addView(containRow);
							lineCount++;
							card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);

							TextView stationTitleTextViewOther = (TextView) card.findViewById(R.id.tvCol);
							stationTitleTextViewOther.setText(stationTitle.substring(minCount));
							stationTitleTextViewOther.measure(0, 0);

							divWidth = stationTitleTextViewOther.getMeasuredWidth();
							totalWidth = divWidth + dp4;

							containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
							containRow.addView(card);
						} else {
							containRow.addView(endCard);
						}

						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) endCard.getLayoutParams();
						param.setMargins(0, 0, dp2, 0);
						endCard.setLayoutParams(param);
					}

					if (i > 0) {
						final int nextIndex = tempQueue.get(i - 1).getIndex();
						databb = ByteBuffer.wrap(metroVertexes, nextIndex * 4, 4);
						final short nextStation = databb.order(ByteOrder.LITTLE_ENDIAN).getShort();
						databb.order(ByteOrder.LITTLE_ENDIAN).get();
						final byte stationLine1 = databb.order(ByteOrder.LITTLE_ENDIAN).get();
						// same station on two consecutive vertexes means a transfer
						if (station == nextStation) {
							log.append(",");
							log.append(pois.get(station).get(0));
							count++;
							DataRow r = new DataRow();
							r.add(stationTitle);
							r.add(String.valueOf(metroLines.get(stationLine).get(1)));
							r.add(String.valueOf(metroLines.get(stationLine1).get(1)));
							transfer.add(r);

							card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);

							final TextView btnText = (TextView) card.findViewById(R.id.tvCol);
							btnText.setText(" \u2192 ");
							btnText.measure(0, 0);
							divWidth = btnText.getMeasuredWidth();
							totalWidth += divWidth;
							totalWidth += dp4;

							if (totalWidth < maxWidth) {
								containRow.addView(card);
							} else {
								totalWidth = divWidth + dp4;
								lineCount++;
								llPath.addView(containRow);
								containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);

								containRow.addView(card);
							}

							LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) card.getLayoutParams();
							param.setMargins(0, 0, dp2, 0);
							card.setLayoutParams(param);

							card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col_num, null, false);

							final TextView btnText1 = (TextView) card.findViewById(R.id.tvCol);
							btnText1.setText(metroLines.get(stationLine1).get(0));
							btnText1.measure(0, 0);
							divWidth = btnText1.getMeasuredWidth();
							totalWidth += divWidth;
							totalWidth += dp4;

							// A line-number card that follows a transfer arrow wraps 2 * dp4
							// earlier than the other cards.
							if (totalWidth + (dp4 * 2) > maxWidth) {
								lineCount++;
								totalWidth = divWidth + dp4;
								llPath.addView(containRow);

								containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
								containRow.addView(card);
							} else {
								containRow.addView(card);
							}

							param = (LinearLayout.LayoutParams) card.getLayoutParams();
							param.setMargins(0, 0, dp2, 0);
							card.setLayoutParams(param);

							GradientDrawable drawable = (GradientDrawable) card.getBackground();
							drawable.setColor(Color.parseColor("#" + metroLines.get(stationLine1).get(1)));

							btnText1.setTextColor(Color.parseColor("#ffffff"));

							final LinearLayout titleCard = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);
							TextView stationTitleTextView = (TextView) titleCard.findViewById(R.id.tvCol);
							stationTitleTextView.setText(stationTitle);
							stationTitleTextView.measure(0, 0);

							divWidth = stationTitleTextView.getMeasuredWidth();
							totalWidth += divWidth;
							totalWidth += dp4;

							if (totalWidth > maxWidth) {
								float percent = 1 - ((float) (totalWidth - maxWidth) / (float) stationTitleTextView.getMeasuredWidth());
								int minCount = (int) ((stationTitle.length() - 1) * percent);
								stationTitleTextView.setText(stationTitle.substring(0, minCount));

								containRow.addView(titleCard);
								llPath.addView(containRow);
								card = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_col, null, false);

								lineCount++;
								TextView stationTitleTextViewOther = (TextView) card.findViewById(R.id.tvCol);
								stationTitleTextViewOther.setText(stationTitle.substring(minCount));
								stationTitleTextViewOther.measure(0, 0);

								divWidth = stationTitleTextViewOther.getMeasuredWidth();
								totalWidth = divWidth + dp4;

								containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
								containRow.addView(card);
							} else {
								containRow.addView(titleCard);
							}

							param = (LinearLayout.LayoutParams) titleCard.getLayoutParams();
							param.setMargins(0, 0, dp2, 0);
							titleCard.setLayoutParams(param);
						}
					}
				}

				llPath.addView(containRow);
				// As in the bus summary, a single-row result gets an extra empty row appended.
				if (lineCount == 1) {
					containRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.public_path_row, null, false);
					llPath.addView(containRow);
				}

				// For resultType 1 the total is reduced by 10 minutes per transfer. For example,
				// 42 minutes with 2 transfers shows 22.
				if (resultType == 1) {
					time = time - (count * 10);
				}
				final int trueTime = time % 60;
				final int trueHour = time / 60;

				final int walkTime = ((int) Math.ceil(startDuration)) + ((int) Math.ceil(endDuration));

				tvTotalTime.setText(String.format(res.getString(R.string.m0180), String.valueOf(time)));
				tvWalkingTime.setText(String.format(res.getString(R.string.m0180), String.valueOf(walkTime)));
				tvTransferCount.setText(String.format(res.getString(R.string.m0181), String.valueOf(count)));
			}

			// The metro step list is start, optional start cable, walk to station, boarding
			// station, then mid, transfer walk and departure rows per transfer, then alighting
			// station, walk, optional end cable and end.
			llPublicPathRoute.removeAllViews();

			LinearLayout metro = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);
			TextView tvCircleStartEnd = null;
			LinearLayout llCircleStartEnd = null;
			DrawPoint llUpLine = null;
			DrawPoint llDownLine = null;
			ImageView llCircle = null;
			TextView tvLineTitle = null;
			TextView tvLineNumber = null;
			TextView tvExchange = null;
			TextView tvTitle = null;
			TextView tvSubTitle = null;
			DrawPoint llCircleSmallTop = null;
			DrawPoint llCircleSmallBottom = null;
			ImageView ivExchange = null;
			TextView tvWalkingPath = null;
			LinearLayout llWalkingPath = null;

			tvCircleStartEnd = (TextView) metro.findViewById(R.id.tvCircleStartEnd);
			llCircleStartEnd = (LinearLayout) metro.findViewById(R.id.llCircleStartEnd);
			llUpLine = (DrawPoint) metro.findViewById(R.id.llUpLine);
			llDownLine = (DrawPoint) metro.findViewById(R.id.llDownLine);
			tvExchange = (TextView) metro.findViewById(R.id.tvExchange);
			tvTitle = (TextView) metro.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) metro.findViewById(R.id.tvSubTitle);
			llCircleSmallTop = (DrawPoint) metro.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) metro.findViewById(R.id.llCircleSmallBottom);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(startTitle);
			tvCircleStartEnd.setText(res.getString(R.string.m0151));
			llCircleStartEnd.setVisibility(View.VISIBLE);
			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.VISIBLE);
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);

			llDownLine.setColor(Color.parseColor("#dadada"));
			llDownLine.setType(TYPE_ROUTE_EXCHANGE);
			llPublicPathRoute.addView(metro);

			// When the start side is a cable leg, a cable step with the fixed "15" is inserted and
			// its walking link is hidden.
			if (pathType == 6) {
				int isStartCable = Integer.parseInt(publicPathStarts.get(trueStart).get(2));
				if (isStartCable == 1) {
					LinearLayout startWalking = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

					tvCircleStartEnd = (TextView) startWalking.findViewById(R.id.tvCircleStartEnd);
					llCircleStartEnd = (LinearLayout) startWalking.findViewById(R.id.llCircleStartEnd);
					llDownLine = (DrawPoint) startWalking.findViewById(R.id.llDownLine);
					llUpLine = (DrawPoint) startWalking.findViewById(R.id.llUpLine);
					tvExchange = (TextView) startWalking.findViewById(R.id.tvExchange);
					tvTitle = (TextView) startWalking.findViewById(R.id.tvTitle);
					tvSubTitle = (TextView) startWalking.findViewById(R.id.tvSubTitle);
					tvLineTitle = (TextView) startWalking.findViewById(R.id.tvLineTitle);
					tvLineNumber = (TextView) startWalking.findViewById(R.id.tvLineNumber);
					llCircleSmallTop = (DrawPoint) startWalking.findViewById(R.id.llCircleSmallTop);
					llCircleSmallBottom = (DrawPoint) startWalking.findViewById(R.id.llCircleSmallBottom);
					llCircle = (ImageView) startWalking.findViewById(R.id.llCircle);
					ivExchange = (ImageView) startWalking.findViewById(R.id.ivExchange);
					llWalkingPath = (LinearLayout) startWalking.findViewById(R.id.llWalkingPath);
					tvWalkingPath = (TextView) startWalking.findViewById(R.id.tvWalkingPath);

					llDownLine.setType(TYPE_ROUTE_METRO);
					llUpLine.setType(TYPE_ROUTE_METRO);
					llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
					llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
					llCircleSmallTop.setColor(Color.parseColor("#dadada"));
					llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

					llWalkingPath.setVisibility(View.VISIBLE);

					tvTitle.setVisibility(View.GONE);
					tvSubTitle.setVisibility(View.GONE);
					tvExchange.setVisibility(View.VISIBLE);
					tvExchange.setText(String.format(res.getString(R.string.m0206), "15"));
					llCircleSmallTop.setVisibility(View.VISIBLE);
					llCircleSmallBottom.setVisibility(View.VISIBLE);
					ivExchange.setVisibility(View.VISIBLE);
					llCircle.setVisibility(View.GONE);

					llUpLine.setVisibility(View.GONE);
					llDownLine.setVisibility(View.GONE);
					llCircleStartEnd.setVisibility(View.GONE);

					ivExchange.setBackgroundResource(R.drawable.icon_cable);

					llWalkingPath.setVisibility(View.GONE);

					llPublicPathRoute.addView(startWalking);
				}
			}
			LinearLayout goStation = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvTitle = (TextView) goStation.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) goStation.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) goStation.findViewById(R.id.tvExchange);
			tvLineTitle = (TextView) goStation.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) goStation.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) goStation.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) goStation.findViewById(R.id.llUpLine);
			llCircle = (ImageView) goStation.findViewById(R.id.llCircle);
			llCircleStartEnd = (LinearLayout) goStation.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) goStation.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) goStation.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) goStation.findViewById(R.id.llCircleSmallBottom);
			ivExchange = (ImageView) goStation.findViewById(R.id.ivExchange);
			llWalkingPath = (LinearLayout) goStation.findViewById(R.id.llWalkingPath);
			tvWalkingPath = (TextView) goStation.findViewById(R.id.tvWalkingPath);

			llDownLine.setType(TYPE_ROUTE_METRO);
			llUpLine.setType(TYPE_ROUTE_METRO);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

			llWalkingPath.setVisibility(View.VISIBLE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(String.format(res.getString(R.string.m0186), String.valueOf(((int) Math.ceil(startDuration)))));

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.VISIBLE);
			llCircle.setVisibility(View.GONE);

			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			llWalkingPath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Metro walking legs request mode 0. Cable sides switch to mode 2 below, which
					// replaces this listener.
					loadPublicWalkingRouteFromWeb(0, 0);
					cancelFlag = true;
					changeViewToOnSearchPathClicked();
				}
			});

			if (pathType == 6) {
				int isStartCable = Integer.parseInt(publicPathStarts.get(trueStart).get(2));
				if (isStartCable == 1) {
					llWalkingPath.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadPublicWalkingRouteFromWeb(2, 0);
							cancelFlag = true;
							changeViewToOnSearchPathClicked();
						}
					});
				}
			}

			llPublicPathRoute.addView(goStation);

			LinearLayout first = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvTitle = (TextView) first.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) first.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) first.findViewById(R.id.tvExchange);
			tvLineTitle = (TextView) first.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) first.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) first.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) first.findViewById(R.id.llUpLine);
			llCircle = (ImageView) first.findViewById(R.id.llCircle);
			llCircleStartEnd = (LinearLayout) first.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) first.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) first.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) first.findViewById(R.id.llCircleSmallBottom);
			ivExchange = (ImageView) first.findViewById(R.id.ivExchange);

			llUpLine.setType(TYPE_ROUTE_METRO);
			llDownLine.setType(TYPE_ROUTE_METRO);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);

			llUpLine.setVisibility(View.INVISIBLE);
			llDownLine.setVisibility(View.VISIBLE);

			tvExchange.setText(startStationTitle);
			llDownLine.setColor(Color.parseColor("#" + line));
			llCircle.setColorFilter(Color.parseColor("#" + line), PorterDuff.Mode.SRC_IN);

			llPublicPathRoute.addView(first);

			// Each transfer adds three rows: arrival on the old line's color, a walking row, then
			// departure on the new line's color.
			for (int t = 0; t < transfer.size(); t++) {
				LinearLayout mid = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

				tvTitle = (TextView) mid.findViewById(R.id.tvTitle);
				tvSubTitle = (TextView) mid.findViewById(R.id.tvSubTitle);
				tvExchange = (TextView) mid.findViewById(R.id.tvExchange);
				tvLineTitle = (TextView) mid.findViewById(R.id.tvLineTitle);
				tvLineNumber = (TextView) mid.findViewById(R.id.tvLineNumber);
				llDownLine = (DrawPoint) mid.findViewById(R.id.llDownLine);
				llUpLine = (DrawPoint) mid.findViewById(R.id.llUpLine);
				llCircle = (ImageView) mid.findViewById(R.id.llCircle);
				llCircleStartEnd = (LinearLayout) mid.findViewById(R.id.llCircleStartEnd);
				tvCircleStartEnd = (TextView) mid.findViewById(R.id.tvCircleStartEnd);
				llCircleSmallTop = (DrawPoint) mid.findViewById(R.id.llCircleSmallTop);
				llCircleSmallBottom = (DrawPoint) mid.findViewById(R.id.llCircleSmallBottom);
				ivExchange = (ImageView) mid.findViewById(R.id.ivExchange);

				llUpLine.setType(TYPE_ROUTE_METRO);
				llDownLine.setType(TYPE_ROUTE_METRO);
				llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
				llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
				llCircleSmallTop.setColor(Color.parseColor("#dadada"));
				llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

				tvTitle.setVisibility(View.GONE);
				tvSubTitle.setVisibility(View.GONE);
				tvExchange.setVisibility(View.VISIBLE);
				llCircleSmallTop.setVisibility(View.INVISIBLE);
				llCircleSmallBottom.setVisibility(View.VISIBLE);

				llUpLine.setVisibility(View.VISIBLE);
				llDownLine.setVisibility(View.GONE);

				tvExchange.setText(transfer.get(t).get(0));
				llUpLine.setColor(Color.parseColor("#" + transfer.get(t).get(1)));
				llCircle.setColorFilter(Color.parseColor("#" + transfer.get(t).get(1)), PorterDuff.Mode.SRC_IN);

				llPublicPathRoute.addView(mid);

				LinearLayout midWalking = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

				tvTitle = (TextView) midWalking.findViewById(R.id.tvTitle);
				tvSubTitle = (TextView) midWalking.findViewById(R.id.tvSubTitle);
				tvExchange = (TextView) midWalking.findViewById(R.id.tvExchange);
				tvLineTitle = (TextView) midWalking.findViewById(R.id.tvLineTitle);
				tvLineNumber = (TextView) midWalking.findViewById(R.id.tvLineNumber);
				llDownLine = (DrawPoint) midWalking.findViewById(R.id.llDownLine);
				llUpLine = (DrawPoint) midWalking.findViewById(R.id.llUpLine);
				llCircle = (ImageView) midWalking.findViewById(R.id.llCircle);
				llCircleStartEnd = (LinearLayout) midWalking.findViewById(R.id.llCircleStartEnd);
				tvCircleStartEnd = (TextView) midWalking.findViewById(R.id.tvCircleStartEnd);
				llCircleSmallTop = (DrawPoint) midWalking.findViewById(R.id.llCircleSmallTop);
				llCircleSmallBottom = (DrawPoint) midWalking.findViewById(R.id.llCircleSmallBottom);
				ivExchange = (ImageView) midWalking.findViewById(R.id.ivExchange);

				llUpLine.setType(TYPE_ROUTE_METRO);
				llDownLine.setType(TYPE_ROUTE_METRO);
				llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
				llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
				llCircleSmallTop.setColor(Color.parseColor("#dadada"));
				llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

				tvTitle.setVisibility(View.GONE);
				tvSubTitle.setVisibility(View.GONE);
				tvExchange.setVisibility(View.VISIBLE);
				tvExchange.setText(res.getString(R.string.m0153));
				llCircleSmallTop.setVisibility(View.VISIBLE);
				llCircleSmallBottom.setVisibility(View.VISIBLE);
				ivExchange.setVisibility(View.VISIBLE);
				llCircle.setVisibility(View.GONE);

				llUpLine.setVisibility(View.GONE);
				llDownLine.setVisibility(View.GONE);
				llCircleStartEnd.setVisibility(View.GONE);

				llPublicPathRoute.addView(midWalking);

				final LinearLayout closeEnd = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

				tvTitle = (TextView) closeEnd.findViewById(R.id.tvTitle);
				tvSubTitle = (TextView) closeEnd.findViewById(R.id.tvSubTitle);
				tvExchange = (TextView) closeEnd.findViewById(R.id.tvExchange);
				tvLineTitle = (TextView) closeEnd.findViewById(R.id.tvLineTitle);
				tvLineNumber = (TextView) closeEnd.findViewById(R.id.tvLineNumber);
				llDownLine = (DrawPoint) closeEnd.findViewById(R.id.llDownLine);
				llUpLine = (DrawPoint) closeEnd.findViewById(R.id.llUpLine);
				llCircle = (ImageView) closeEnd.findViewById(R.id.llCircle);
				llCircleStartEnd = (LinearLayout) closeEnd.findViewById(R.id.llCircleStartEnd);
				tvCircleStartEnd = (TextView) closeEnd.findViewById(R.id.tvCircleStartEnd);
				llCircleSmallTop = (DrawPoint) closeEnd.findViewById(R.id.llCircleSmallTop);
				llCircleSmallBottom = (DrawPoint) closeEnd.findViewById(R.id.llCircleSmallBottom);
				ivExchange = (ImageView) closeEnd.findViewById(R.id.ivExchange);

				llUpLine.setType(TYPE_ROUTE_METRO);
				llDownLine.setType(TYPE_ROUTE_METRO);
				llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
				llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
				llCircleSmallTop.setColor(Color.parseColor("#dadada"));
				llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

				tvTitle.setVisibility(View.GONE);
				tvSubTitle.setVisibility(View.GONE);
				tvExchange.setVisibility(View.VISIBLE);
				llCircleSmallTop.setVisibility(View.VISIBLE);
				llCircleSmallBottom.setVisibility(View.INVISIBLE);

				llUpLine.setVisibility(View.INVISIBLE);
				llDownLine.setVisibility(View.VISIBLE);

				tvExchange.setText(transfer.get(t).get(0));
				llDownLine.setColor(Color.parseColor("#" + transfer.get(t).get(2)));
				llCircle.setColorFilter(Color.parseColor("#" + transfer.get(t).get(2)), PorterDuff.Mode.SRC_IN);

				llPublicPathRoute.addView(closeEnd);
			}

			LinearLayout endMetro = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvTitle = (TextView) endMetro.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) endMetro.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) endMetro.findViewById(R.id.tvExchange);
			tvLineTitle = (TextView) endMetro.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) endMetro.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) endMetro.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) endMetro.findViewById(R.id.llUpLine);
			llCircle = (ImageView) endMetro.findViewById(R.id.llCircle);
			llCircleStartEnd = (LinearLayout) endMetro.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) endMetro.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) endMetro.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) endMetro.findViewById(R.id.llCircleSmallBottom);
			ivExchange = (ImageView) endMetro.findViewById(R.id.ivExchange);

			llUpLine.setType(TYPE_ROUTE_METRO);
			llDownLine.setType(TYPE_ROUTE_METRO);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);

			llUpLine.setVisibility(View.VISIBLE);
			llDownLine.setVisibility(View.GONE);

			tvExchange.setText(endStationTitle);
			// lineColor is set only when the loop reaches i == 0 from a larger index. The guard
			// avoids Color.parseColor("#"), which throws IllegalArgumentException, for
			// single-entry queues.
			if (!lineColor.isEmpty()) {
				llUpLine.setColor(Color.parseColor("#" + lineColor));
				llCircle.setColorFilter(Color.parseColor("#" + lineColor), PorterDuff.Mode.SRC_IN);
			}

			llPublicPathRoute.addView(endMetro);

			LinearLayout endWalking = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

			tvTitle = (TextView) endWalking.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) endWalking.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) endWalking.findViewById(R.id.tvExchange);
			tvLineTitle = (TextView) endWalking.findViewById(R.id.tvLineTitle);
			tvLineNumber = (TextView) endWalking.findViewById(R.id.tvLineNumber);
			llDownLine = (DrawPoint) endWalking.findViewById(R.id.llDownLine);
			llUpLine = (DrawPoint) endWalking.findViewById(R.id.llUpLine);
			llCircle = (ImageView) endWalking.findViewById(R.id.llCircle);
			llCircleStartEnd = (LinearLayout) endWalking.findViewById(R.id.llCircleStartEnd);
			tvCircleStartEnd = (TextView) endWalking.findViewById(R.id.tvCircleStartEnd);
			llCircleSmallTop = (DrawPoint) endWalking.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) endWalking.findViewById(R.id.llCircleSmallBottom);
			ivExchange = (ImageView) endWalking.findViewById(R.id.ivExchange);
			llWalkingPath = (LinearLayout) endWalking.findViewById(R.id.llWalkingPath);
			tvWalkingPath = (TextView) endWalking.findViewById(R.id.tvWalkingPath);

			llUpLine.setType(TYPE_ROUTE_METRO);
			llDownLine.setType(TYPE_ROUTE_METRO);
			llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
			llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
			llCircleSmallTop.setColor(Color.parseColor("#dadada"));
			llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

			llWalkingPath.setVisibility(View.VISIBLE);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(String.format(res.getString(R.string.m0186), String.valueOf(((int) Math.ceil(endDuration)))));

			llCircleSmallTop.setVisibility(View.VISIBLE);
			llCircleSmallBottom.setVisibility(View.VISIBLE);
			ivExchange.setVisibility(View.VISIBLE);
			llCircle.setVisibility(View.GONE);

			llUpLine.setVisibility(View.GONE);
			llDownLine.setVisibility(View.GONE);
			llCircleStartEnd.setVisibility(View.GONE);

			llWalkingPath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPublicWalkingRouteFromWeb(0, 1);
					cancelFlag = true;
					changeViewToOnSearchPathClicked();
				}
			});

			// The end-side listener is replaced by mode 2 only when the end side is a cable leg.
			if (pathType == 6) {
				int isEndCable = Integer.parseInt(publicPathEnds.get(trueEnd).get(2));
				if (isEndCable == 1) {
					llWalkingPath.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadPublicWalkingRouteFromWeb(2, 1);
							cancelFlag = true;
							changeViewToOnSearchPathClicked();
						}
					});
				}
			}

			llPublicPathRoute.addView(endWalking);

			// An end-side cable leg adds a cable step after the walk, mirroring the start-side
			// one.
			if (pathType == 6) {
				int isEndCable = Integer.parseInt(publicPathEnds.get(trueEnd).get(2));
				if (isEndCable == 1) {
					LinearLayout endCable = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);

					tvTitle = (TextView) endCable.findViewById(R.id.tvTitle);
					tvSubTitle = (TextView) endCable.findViewById(R.id.tvSubTitle);
					tvExchange = (TextView) endCable.findViewById(R.id.tvExchange);
					tvLineTitle = (TextView) endCable.findViewById(R.id.tvLineTitle);
					tvLineNumber = (TextView) endCable.findViewById(R.id.tvLineNumber);
					llDownLine = (DrawPoint) endCable.findViewById(R.id.llDownLine);
					llUpLine = (DrawPoint) endCable.findViewById(R.id.llUpLine);
					llCircle = (ImageView) endCable.findViewById(R.id.llCircle);
					llCircleStartEnd = (LinearLayout) endCable.findViewById(R.id.llCircleStartEnd);
					tvCircleStartEnd = (TextView) endCable.findViewById(R.id.tvCircleStartEnd);
					llCircleSmallTop = (DrawPoint) endCable.findViewById(R.id.llCircleSmallTop);
					llCircleSmallBottom = (DrawPoint) endCable.findViewById(R.id.llCircleSmallBottom);
					ivExchange = (ImageView) endCable.findViewById(R.id.ivExchange);
					llWalkingPath = (LinearLayout) endCable.findViewById(R.id.llWalkingPath);
					tvWalkingPath = (TextView) endCable.findViewById(R.id.tvWalkingPath);

					llUpLine.setType(TYPE_ROUTE_METRO);
					llDownLine.setType(TYPE_ROUTE_METRO);
					llCircleSmallBottom.setColor(Color.parseColor("#dadada"));
					llCircleSmallBottom.setType(TYPE_ROUTE_EXCHANGE);
					llCircleSmallTop.setColor(Color.parseColor("#dadada"));
					llCircleSmallTop.setType(TYPE_ROUTE_EXCHANGE);

					llWalkingPath.setVisibility(View.VISIBLE);

					tvTitle.setVisibility(View.GONE);
					tvSubTitle.setVisibility(View.GONE);
					tvExchange.setVisibility(View.VISIBLE);
					tvExchange.setText(String.format(res.getString(R.string.m0206), "15"));
					llCircleSmallTop.setVisibility(View.VISIBLE);
					llCircleSmallBottom.setVisibility(View.VISIBLE);
					ivExchange.setVisibility(View.VISIBLE);
					llCircle.setVisibility(View.GONE);

					llUpLine.setVisibility(View.GONE);
					llDownLine.setVisibility(View.GONE);
					llCircleStartEnd.setVisibility(View.GONE);

					llWalkingPath.setVisibility(View.GONE);

					ivExchange.setBackgroundResource(R.drawable.icon_cable);

					llPublicPathRoute.addView(endCable);
				}
			}

			LinearLayout end = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.metro_route_adapter, null, false);
			tvTitle = (TextView) end.findViewById(R.id.tvTitle);
			tvCircleStartEnd = (TextView) end.findViewById(R.id.tvCircleStartEnd);
			llCircleStartEnd = (LinearLayout) end.findViewById(R.id.llCircleStartEnd);
			llUpLine = (DrawPoint) end.findViewById(R.id.llUpLine);
			llDownLine = (DrawPoint) end.findViewById(R.id.llDownLine);
			llCircleSmallTop = (DrawPoint) end.findViewById(R.id.llCircleSmallTop);
			llCircleSmallBottom = (DrawPoint) end.findViewById(R.id.llCircleSmallBottom);
			tvSubTitle = (TextView) end.findViewById(R.id.tvSubTitle);
			tvExchange = (TextView) end.findViewById(R.id.tvExchange);

			tvTitle.setVisibility(View.GONE);
			tvSubTitle.setVisibility(View.GONE);
			tvExchange.setVisibility(View.VISIBLE);
			tvExchange.setText(endTitle);
			tvCircleStartEnd.setText(res.getString(R.string.m0152));
			llCircleStartEnd.setVisibility(View.VISIBLE);
			llUpLine.setVisibility(View.VISIBLE);
			llDownLine.setVisibility(View.GONE);
			llCircleSmallTop.setVisibility(View.INVISIBLE);
			llCircleSmallBottom.setVisibility(View.INVISIBLE);

			llUpLine.setColor(Color.parseColor("#dadada"));
			llUpLine.setType(TYPE_ROUTE_EXCHANGE);
			llPublicPathRoute.addView(end);
		}

		// The list and the detail panel swap visibility, so only one of them is shown after this
		// call.
		llPublicPathDetail.setVisibility(View.VISIBLE);
		lvPublicPath.setVisibility(View.GONE);

		application.action("910", log.toString(), true);
	}

	/**
	 * Region types 1, 2 and 3 hand off to their own loaders. Every other value places a single
	 * caption marker from captionText at captionPoint. The method is synchronized, so concurrent
	 * callers run one at a time.
	 */
	public synchronized void regionUpdate(final int regionType, final boolean flush) {
		if (regionType == 1) {
			regionUpdate(flush);
		} else if (regionType == 2) {
			loadFavoriteFromDb(flush);
		} else if (regionType == 3) {
			loadEventPois();
		} else {
			// Any exception while building or placing the caption marker is swallowed. In that
			// case no marker is added for this call.
			try {
				// captionTextHeight is divided by density and converted back through
				// Utils.convertDpToPx. For example, 48 px at 480 dpi becomes 16 before the
				// conversion.
				float tmp = captionTextHeight / (dm.densityDpi / 160f);
				Bitmap bitmap = Utils.textToBitmap(this,
						captionText, Utils.convertDpToPx(this, tmp), Color.parseColor("#e5aaaaaa"), -1, -1, Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

				// Mapsforge bitmaps are reference counted. The count is raised before the bitmap
				// is handed to the marker that keeps it.
				bitmap.incrementRefCount();

				CaptionMarker item = new CaptionMarker(captionPoint, bitmap, 0, bitmap.getHeight() / 2);

				// A marker is added only when checkCaptionMarkerOverlap returns true for its
				// rectangle. When more than 200 are held, the oldest is removed from the map
				// layers, from captionLayer and from the application's caption area list. All
				// three must stay in the same order, because index 0 is removed from each.
				if (checkCaptionMarkerOverlap(getRectAreaCaptionMarker(item))) {
					// The check is size() > 200, so the oldest marker is dropped when a 201st
					// would otherwise be added.
					if (captionLayer.size() > 200) {
						mapView.getLayerManager().getLayers().remove(captionLayer.get(0));
						captionLayer.remove(0);

						application.getCaptionMarkerArea().remove(0);
					}
					captionLayer.add(item);
					mapView.getLayerManager().getLayers().add(item);
				}
			} catch (Exception e) {
			}
		}
	}

    // regional search
    private void regionUpdate(boolean force) {
        // centre
        long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(),
                mapView.getModel().displayModel.getTileSize());
        // Both pixel coordinates are at the current zoom's map size, so the region below is
        // measured in screen pixels. X spans the full screen width on each side of the centre and
        // Y spans 0.6 of the height. For a 1080x1920 screen that is ±1080 px and ±1152 px.
        double pixelX = MercatorProjection.longitudeToPixelX(
                mapView.getModel().mapViewPosition.getCenter().longitude,
                mapSize);
        // Pixel Y grows southward, so the top-right corner uses pixelY minus the range and the
        // bottom-left corner uses pixelY plus it.
        double pixelY = MercatorProjection.latitudeToPixelY(
                mapView.getModel().mapViewPosition.getCenter().latitude,
                mapSize);

        // top right
        LatLong tr = MercatorProjection.fromPixels(
                pixelX + dm.widthPixels * regionUpdateHalfRangeX,
                pixelY - dm.heightPixels * regionUpdateHalfRangeY,
                mapSize);

        // bottom left
        LatLong bl = MercatorProjection.fromPixels(
                pixelX - dm.widthPixels * regionUpdateHalfRangeX,
                pixelY + dm.heightPixels * regionUpdateHalfRangeY,
                mapSize);

        // center lat
        float centerLat = (float) mapView.getModel().mapViewPosition.getCenter().latitude;

        // center lon
        float centerLon = (float) mapView.getModel().mapViewPosition.getCenter().longitude;

        // zoom level
        byte zoom = mapView.getModel().mapViewPosition.getZoomLevel();

        // 320dp
        int px320 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                    320f,
                                                    dm);

        // the screen width in pixels
        int dpi = dm.widthPixels;

        // check if need update
        if (!force && currentLat != 0 && currentLon != 0 && currentZoom == zoom &&
                Utils.distFrom(currentLat, currentLon, centerLat, centerLon) < 0.05)
            return;

        // remove the bubble marker
        if (null != bubbleMarker)
            mapView.getLayerManager().getLayers().remove(bubbleMarker);

        // update current lat {
        currentLat = centerLat;
        // }

        // update current lon {
        currentLon = centerLon;
        // }

        // update zoom level {
        currentZoom = zoom;
        // }

        // zoomed out, notify the handler {
        if (!mapZoomLogged && zoom <= 10) {
            // The search text is sent with what = 1 whenever the zoom is 10 or less and
            // mapZoomLogged is false. This method only clears that flag and never sets it.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = etSearch.getText().toString();
            hdProcess.sendMessage(msg);
        }
        // }

        // zoom in {
        if (zoom > 10) {
            // Clearing the flag above zoom 10 lets the next zoom-out to 10 or less send the
            // message again.
            mapZoomLogged = false;
        }
        // }

        // clear marker area
        application.getCommonMarkerArea().clear();

        // remove POI layer {
        poiLayer.clear();
        // }

        // start searching poi to show when zoom level greater than 10 {
        if (zoom > 10) {

            // update station exit to screen
            if (zoom >= stationExitZoomLevel) {

                // binary search station exits
                int j = searchStationExitBIndex(
                        (float) bl.latitude - 0.1f,
                        0,
                        stationExits.length / 16 - 1,
                        stationExits
                );

                // go till the end of stationExits
                for (int i = j; i < stationExits.length / 16; i++) {
                    // wrap bytebuffer
                    ByteBuffer bb = ByteBuffer.wrap(stationExits, i * 16, 12);

                    // lat
                    float lat = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    // lon
                    float lon = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    // exit type
                    int exitType = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // break at top right
                    if (tr.latitude < lat) break;

                    // continue if lat is out of range
                    if (lat < bl.latitude || lat > tr.latitude) continue;

                    // continue if lon is out of range
                    if (lon < bl.longitude || lon > tr.longitude) continue;

                    // the exit icon
                    int icon = 0;

                    // exit type 1
                    if (exitType == 1)
                        icon = R.drawable.exit1;

                        // exit type 2
                    else if (exitType == 2)
                        icon = R.drawable.exit2;

                        // exit type 3
                    else if (exitType == 3)
                        icon = R.drawable.exit3;

                        // exit type 4
                    else if (exitType == 4)
                        icon = R.drawable.exit4;

                        // exit type 5
                    else if (exitType == 5)
                        icon = R.drawable.exit5;

                        // exit type 6
                    else if (exitType == 6)
                        icon = R.drawable.exit6;

                        // exit type 7
                    else if (exitType == 7)
                        icon = R.drawable.exit7;

                        // exit type 8
                    else if (exitType == 8)
                        icon = R.drawable.exit8;

                        // exit type 9
                    else if (exitType == 9)
                        icon = R.drawable.exit9;

                        // exit type 10
                    else if (exitType == 10)
                        icon = R.drawable.exit10;

                        // exit type 11
                    else if (exitType == 11)
                        icon = R.drawable.exit11;

                        // exit type 12
                    else if (exitType == 12)
                        icon = R.drawable.exit12;

                        // exit type 13
                    else if (exitType == 13)
                        icon = R.drawable.exit13;

                        // exit type 14
                    else if (exitType == 14)
                        icon = R.drawable.exit14;

                        // exit type 15
                    else if (exitType == 15)
                        icon = R.drawable.exit15;

                        // exit type 21
                    else if (exitType == 21)
                        icon = R.drawable.exit2_1;

                        // exit type 22
                    else if (exitType == 22)
                        icon = R.drawable.exit3_1;

                        // exit type 23
                    else if (exitType == 23)
                        icon = R.drawable.exit4_1;

                        // exit type 24
                    else if (exitType == 24)
                        icon = R.drawable.exit4_2;

                        // exit type 25
                    else if (exitType == 25)
                        icon = R.drawable.exit6_1;

                        // exit type 26
                    else if (exitType == 26)
                        icon = R.drawable.exit8_1;

                        // exit type 27
                    else if (exitType == 27)
                        icon = R.drawable.exit8_2;

                        // exit type 28
                    else if (exitType == 28)
                        icon = R.drawable.exit9_1;

                        // default to exit 1
                    else
                        icon = R.drawable.exit1;

                    // add the exit to map
                    LatLong ll = new LatLong(lat - 0.0001f, lon);
                    // Station exit records are also 16 bytes and sorted by ascending latitude, but
                    // only the first 12 bytes are read. The marker sits 0.0001 degrees south of
                    // the stored latitude. The exit is added only when the overlap check with true
                    // accepts its area.
                    CommonMarker mMarker = createMarker(
                            icon,
                            ll,
                            -1,
                            "",
                            -1,
                            0
                    );

                    // add to poiLayer if pass marker check
                    if (checkMarkerOverlap(getRectArea(
                            mMarker,
                            zoom,
                            ll
                    ), true))
                        poiLayer.add(mMarker);
                }
            }

            // poi check
            {
                // search poi binary
                int j = searchPoiBIndex(
                        (float) bl.latitude - 0.1f,
                        0,
                        poiLocs.length / 16 - 1,
                        poiLocs
                );

                // poiLocs is read as 16-byte little-endian records: lat float, lon float, POI
                // index int, display zoom short and sort short. The scan starts from a binary
                // search at 0.1 degrees south of the region and stops at the first record north of
                // it, so the records must be sorted by ascending latitude.
                arrayItems = new ArrayList<>();

                // wrap bytebuffer
                ByteBuffer bb = null;

                // go till the end of poiLoc
                for (int i = j; i < poiLocs.length / 16; i++) {
                    // wrap bytebuffer
                    bb = ByteBuffer.wrap(poiLocs, i * 16, 16);

                    // poi lat
                    float lat = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    // poi lon
                    float lon = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    // poi index
                    int index = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // poi display zoom level
                    short dzoom = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

                    // poi sort
                    short sort = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

                    // break at top right
                    if (tr.latitude < lat) break;

                    // continue if dzoom is 0
                    if (dzoom == 0) continue;

                    // continue if lat is out of range
                    if (lat < bl.latitude || lat > tr.latitude) continue;

                    // continue if lon is out of range
                    if (lon < bl.longitude || lon > tr.longitude) continue;

                    // continue if current zoom level less than dzoom
                    if (zoom < dzoom) continue;

                    // the new poi item
                    PoiItem item = new PoiItem();

                    // set the latitude
                    item.setLat(lat);

                    // set the longitude
                    item.setLon(lon);

                    // set the index
                    item.setPoiIndex(index);

                    // set the sort
                    item.setSort(sort);

                    // set the poi loc index
                    item.setPoiLocIndex(i);

                    // add the poi item
                    arrayItems.add(item);
                }

                // load icons {
                Bitmap icon1 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_1));
                // All icons and colors are loaded once per pass rather than once per POI.
                int icon1Color = res.getColor(R.color.IconLableCategoryTextColor1);
                Bitmap icon2 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_2));
                int icon2Color = res.getColor(R.color.IconLableCategoryTextColor2);
                Bitmap icon4 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_4));
                int icon4Color = res.getColor(R.color.IconLableCategoryTextColor4);
                Bitmap icon5 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_5));
                int icon5Color = res.getColor(R.color.IconLableCategoryTextColor5);
                Bitmap icon6 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_6));
                int icon6Color = res.getColor(R.color.IconLableCategoryTextColor6);
                Bitmap icon7 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_7));
                int icon7Color = res.getColor(R.color.IconLableCategoryTextColor7);
                Bitmap icon8 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_8));
                int icon8Color = res.getColor(R.color.IconLableCategoryTextColor8);
                Bitmap icon9 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_9));
                int icon9Color = res.getColor(R.color.IconLableCategoryTextColor9);
                Bitmap icon10 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_10));
                int icon10Color = res.getColor(R.color.IconLableCategoryTextColor10);
                Bitmap icon100 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_branch_100));
                int icon100Color = res.getColor(R.color.IconLableBranchTextColor100);
                // Branch 200 reuses the category 7 drawable, 400 reuses branch 300's and 600
                // reuses category 6's. The iconSource chosen for each range below names the same
                // drawable, and the two must stay in step.
                Bitmap icon200 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_7));
                int icon200Color = res.getColor(R.color.IconLableBranchTextColor200);
                Bitmap icon300 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_branch_300));
                int icon300Color = res.getColor(R.color.IconLableBranchTextColor300);
                Bitmap icon400 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_branch_300));
                int icon400Color = res.getColor(R.color.IconLableBranchTextColor400);
                Bitmap icon600 = Utils.convertToBitmap(res.getDrawable(R.drawable.poi_category_6));
                int icon600Color = res.getColor(R.color.IconLableBranchTextColor600);
                // }

                // bubble color
                int bubbleColor = Color.parseColor("#bfffffff");

                // bubble size
                int bubbleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                 5f,
                                                                 dm);

                // build the marker {
                for (int i = 0; i < arrayItems.size(); i++) {

                    // only build 500 icons every time
                    if (i >= 50 * 10) break;
                    // lat
                    double lat = arrayItems.get(i).getLat();

                    // lon
                    double lon = arrayItems.get(i).getLon();

                    // poi index
                    int index = arrayItems.get(i).getPoiIndex();

                    // poiLocIndex
                    int poiLocIndex = arrayItems.get(i).getPoiLocIndex();

                    // title
                    String title = pois.get(index)
                            .get(1)
                            .split("\\|", -1)[1];
                    // The title is the second '|' field of column 1. The -1 limit keeps a trailing
                    // empty field, so "x|" yields an empty title, which is skipped below.
                    title = Utils.subStringTitle(title);

                    // don't show empty poi title
                    if (title.isEmpty())
                        continue;

                    // category
                    int category = Integer.parseInt(pois.get(index).get(3));

                    // branch type
                    int branchType = Integer.parseInt(pois.get(index).get(4));

                    // the icon bitmap
                    Bitmap icon = icon8;

                    // the icon color
                    int iconColor = icon8Color;

                    // the icon text size
                    int sp = 11;

                    // the icon resource
                    int iconSource = R.drawable.poi_category_8;

                    // category 1
                    if (category == 1) {
                        // Categories without a branch here, including 3 and 8, keep the category 8
                        // icon, color and resource set as defaults above.
                        icon = icon1;
                        iconColor = icon1Color;
                        iconSource = R.drawable.poi_category_1;
                    }

                    // category 2
                    else if (category == 2) {
                        icon = icon2;
                        iconColor = icon2Color;
                        iconSource = R.drawable.poi_category_2;
                    }

                    // category 4
                    else if (category == 4) {
                        icon = icon4;
                        iconColor = icon4Color;
                        iconSource = R.drawable.poi_category_4;
                    }

                    // category 5
                    else if (category == 5) {
                        icon = icon5;
                        iconColor = icon5Color;
                        iconSource = R.drawable.poi_category_5;
                    }

                    // category 6
                    else if (category == 6) {
                        icon = icon6;
                        iconColor = icon6Color;
                        iconSource = R.drawable.poi_category_6;
                    }

                    // category 7
                    else if (category == 7) {
                        icon = icon7;
                        iconColor = icon7Color;
                        iconSource = R.drawable.poi_category_7;
                    }

                    // category 9
                    else if (category == 9) {
                        icon = icon9;
                        iconColor = icon9Color;
                        iconSource = R.drawable.poi_category_9;
                        // Only category 9 uses 12sp text. Every matched branch range resets it to
                        // 11.
                        sp = 12;
                    }

                    // category 10
                    else if (category == 10) {
                        icon = icon10;
                        iconColor = icon10Color;
                        iconSource = R.drawable.poi_category_10;
                    }

                    // branch type set
                    if (branchType != 0) {
                        // branch type 100-199
                        if (branchType >= 100 && branchType <= 199) {
                            // A branch type in a listed range overrides the category icon, color,
                            // size and resource. Branch types 500-599 and from 700 up keep the
                            // category look.
                            icon = icon100;
                            iconColor = icon100Color;
                            sp = 11;
                            iconSource = R.drawable.poi_branch_100;
                        }

                        // branch type 200-299
                        else if (branchType >= 200 && branchType <= 299) {
                            icon = icon200;
                            iconColor = icon200Color;
                            sp = 11;
                            iconSource = R.drawable.poi_category_7;
                        }

                        // branch type 300-399
                        else if (branchType >= 300 && branchType <= 399) {
                            icon = icon300;
                            iconColor = icon300Color;
                            sp = 11;
                            iconSource = R.drawable.poi_branch_300;
                        }

                        // branch type 400-499
                        else if (branchType >= 400 && branchType <= 499) {
                            icon = icon400;
                            iconColor = icon400Color;
                            sp = 11;
                            iconSource = R.drawable.poi_branch_300;
                        }

                        // branch type 600-699
                        else if (branchType >= 600 && branchType <= 699) {
                            icon = icon600;
                            iconColor = icon600Color;
                            sp = 11;
                            iconSource = R.drawable.poi_category_6;
                        }
                    }

                    // the poi location
                    LatLong ll = new LatLong(lat,
                                             lon);

                    // continue if the icon overlaps another marker
                    if (category != 9 || zoom < stationExitZoomLevel)
                        if (!checkMarkerOverlap(getRectAreaLableMarkerCheck(
                                                        icon,
                                                        title,
                                                        zoom,
                                                        ll,
                                                        sp),
                                                false))
                            continue;

                    // create the marker
                    CommonMarker mMarker = null;

                    // branch type shouldn't show address
                    if (branchType == 0)
                        mMarker = createMarker(
                                iconSource,
                                ll,
                                index,
                                title,
                                branchType,
                                0
                        );

                        // branch type should show address {
                    else
                        mMarker = createMarker(
                                iconSource,
                                ll,
                                poiLocIndex,
                                title,
                                branchType,
                                5
                        );
                    // }
                    Bitmap bitmap = null;

                    // Only category 9 POIs with branch type 0 or below get the 5dp translucent
                    // white bubble behind their text. All others get plain text.
                    if (branchType > 0 || category != 9)
                        bitmap = Utils.textToBitmap(
                                this,
                                title,
                                Utils.convertDpToPx(this, sp),
                                iconColor,
                                -1,
                                -1,
                                null);

                    else
                        bitmap = Utils.textToBitmap(
                                this,
                                title,
                                Utils.convertDpToPx(this, sp),
                                iconColor,
                                bubbleSize,
                                bubbleColor,
                                null);

                    // the title
                    final String _title = title;

                    // the icon height
                    final int _markerHeight = mMarker.getBitmap().getHeight();

                    // lable icon
                    bitmap.incrementRefCount();

                    // add lable marker
                    final CommonMarker mLableMarker = new CommonMarker(
                            ll,
                            bitmap,
                            0,
                            bitmap.getHeight() / 2) {
                        // A tap on the label opens the same box the icon marker uses. Branch type
                        // 0 passes the POI index with mode 0, and other branch types pass the
                        // poiLocs record index with mode 5, matching the createMarker call above.
                        @Override
                        public boolean onTap(LatLong geoPoint, Point viewPosition,
                                             Point tapPoint) {
                            // The tap counts only when it falls inside this label's bitmap.
                            if (contains(viewPosition, tapPoint)) {

                                // shouldn't shown address
                                if (branchType == 0)
                                    MapActivity.this.showMarkerBox(ll,
                                                  index,
                                                  _title,
                                                  _markerHeight,
                                                  branchType,
                                                  0);
                                    // should show address
                                else
                                    MapActivity.this.showMarkerBox(ll,
                                                  poiLocIndex,
                                                  _title,
                                                  _markerHeight,
                                                  branchType,
                                                  5);

                                // Returning true consumes the tap so that no other marker reacts
                                // to it.
                                return true;
                            }
                            // Returning false lets the tap reach other layers.
                            return false;
                        }
                    };

                    // register the lable marker area
                    checkMarkerOverlap(getRectAreaLableMarker(
                                               mMarker,
                                               mLableMarker,
                                               zoom,
                                               ll
                                       ),
                                       true
                    );

                    // add to poiLayer
                    poiLayer.add(mMarker);

                    // don't add lable marker to poi layer if category 10
                    if (category != 10)
                        poiLayer.add(mLableMarker);
                }
                // }
            }

            // remove caption on marker area
            for (int i = 0; i < captionLayer.size(); i++) {
                // The area list is filled during this pass by overlap checks that register their
                // rectangles, so captions are tested against this pass's markers.
                for (int j = 0; j < application.getCommonMarkerArea().size(); j++) {
                    try {
                        // Each caption is tested against every area registered this pass. An
                        // overlapping caption is taken off both the map and captionLayer. Any
                        // exception from a comparison skips only that comparison.
                        if (application.getCommonMarkerArea().get(j).intersects(
                                getRectAreaCaptionMarker(
                                        (CaptionMarker) captionLayer.get(i)
                                )
                        )) {
                            // remove from map
                            mapView.getLayerManager().getLayers().remove(captionLayer.get(i));

                            // remove from list
                            captionLayer.remove(i);
                        }
                    } catch (Exception e) {
                        // A failed comparison moves on to the next area.
                        continue;
                    }
                }

            }

        }

        // zoom out {
        else {
            // sido index
            int idx = Integer.parseInt(application.getUserLang());

            // sido index {
            if (idx > 0) idx--;
            else idx = 3;
            // }

            // show sido area name on map
            for (int i = 0; i < sido.length; i++) {

                // split by '|'
                String[] entities = sido[i].split("\\|");

                // title
                String title = entities[idx];

                // continue if title is empty
                if (title.isEmpty())
                    continue;

                // the landmark lat
                double lat = Double.parseDouble(entities[5]);

                // the landmark lon
                double lon = Double.parseDouble(entities[6]);

                // the zoom level
                int lZoom = Integer.parseInt(entities[7]);

                // lon out of bond
                if (lon >= tr.longitude || lon <= bl.longitude) continue;

                // lat out of bond
                if (lat >= tr.latitude || lat <= bl.latitude) continue;

                // text size
                int textSize = 16;

                // text size by the sido zoom level
                if (lZoom == 0) {
                    // Size level 0 gives 18sp, 1 gives 16sp, 2 and 3 give 12sp, and any other
                    // level keeps the 16sp default.
                    textSize = 18;
                } else if (lZoom == 1) {
                    // Size level 1 matches the default size.
                    textSize = 16;
                } else if (lZoom == 2 || lZoom == 3) {
                    // The two smallest levels share one size.
                    textSize = 12;
                }

                // create the landmark
                LatLong ll = new LatLong(lat, lon);

                // text to icon
                Bitmap bitmap = Utils.textToBitmap(
                        this,
                        title,
                        Utils.convertDpToPx(this, textSize),
                        Color.parseColor("#e5aaaaaa"),
                        -1,
                        -1,
                        null);

                // lable icon
                bitmap.incrementRefCount();

                // add lable marker
                final CommonMarker mLableMarker = new CommonMarker(
                        ll,
                        bitmap,
                        0,
                        bitmap.getHeight() / 2);

                // Area names that overlap an already registered area are skipped. The language
                // index is taken from the user language minus 1, and 0 or less maps to field 3.
                // Fields 5, 6 and 7 hold lat, lon and the size level.
                if (!checkMarkerOverlap(getRectAreaLableMarker(
                                                null,
                                                mLableMarker,
                                                zoom,
                                                ll
                                        ),
                                        false
                )) continue;

                // Area names go into poiLayer, so the swap below replaces them on the next pass as
                // it does POI markers.
                poiLayer.add(mLableMarker);
            }
            // }
        }
        // }

        // add the remaining layers {
        try {
            // multi layer check
            if (mapView.getLayerManager().getLayers().size() > 1)
                for (int i = poiLayer.size() - 1; i >= 0; i--)
                    mapView.getLayerManager().getLayers().add(1, poiLayer.get(i));

                // single layer check
            else
                for (int i = 0; i < poiLayer.size(); i++)
                    mapView.getLayerManager().getLayers().add(poiLayer.get(i));

            // remove previous marker
            for (int i = 0; i < poiLayerBefore.size(); i++)
                mapView.getLayerManager().getLayers().remove(poiLayerBefore.get(i));
            // poiLayerBefore must stay a separate list from poiLayer, because poiLayer is cleared
            // at the start of every pass. It keeps references to this pass's markers so that the
            // next pass can take them off the map. The new markers are added before the old ones
            // are removed. When the map has more than one layer, they are inserted at index 1 in
            // reverse order, so they keep their list order just above the first layer.
            poiLayerBefore.clear();
            // The copy is shallow, and only references are kept for removal on the next pass.
            poiLayerBefore.addAll(poiLayer);
        } catch (Exception e) {
        }
        // }

        // enable/disable the current function based on several factors {
        if (zoom <= navigationModeZoomLevel || currentLocation == null || currentLocation != null &&
                (currentLocation.longitude >= tr.longitude ||
                        currentLocation.longitude <= bl.longitude ||
                        currentLocation.latitude >= tr.latitude ||
                        currentLocation.latitude <= bl.latitude)) {
            // Mode 0 applies when zoomed out to the navigation level or below, when there is no
            // location yet, or when the location lies outside the search region. All location and
            // heading updates stop in this mode.
            currentMarkerMode = 0;

            // stop loading gps
            gps.stopUsingGPS();
            // The client is stopped only when it exists and is running.
            if (locationClient != null && locationClient.isStarted())
                locationClient.stop();

            // unregister sensor listener
            mSensorManager.unregisterListener(this);

            // the current marker is null and location is not null
            if (null == currentMarker && currentLocation != null) {
                // add the current marker
                currentMarker = Utils.createRotatingMarker(this,
                                                           R.drawable.current,
                                                           mapView.getModel().mapViewPosition.getCenter()
                );

                // add the current marker
                mapView.getLayerManager().getLayers().add(currentMarker);
            }
        } else if (currentMarkerMode == 0 || currentMarker == null) {
            // This block runs only when switching into mode 1 or when no current marker exists.
            // Once in mode 1, later refreshes do not restart the trackers.
            if (checkCompass() && null != currentLocation) {
                // current mark rotation
                float rotation = 0;

                // need to remove the other marker
                if (currentMarker != null) {
                    // The old marker's rotation is carried over so that the heading does not jump
                    // back to 0 when the icon is swapped.
                    rotation = currentMarker.rotation;
                    // The old marker is removed before the new one is added, so the map never
                    // holds two current markers.
                    mapView.getLayerManager().getLayers().remove(currentMarker);
                }

                // current compass marker
                currentMarker = Utils.createRotatingMarker(this,
                                                           R.drawable.direction,
                                                           mapView.getModel().mapViewPosition.getCenter()
                );

                // update rotation
                currentMarker.rotation = rotation;

                // show current marker
                mapView.getLayerManager().getLayers().add(currentMarker);
            }

            // update current mode
            currentMarkerMode = 1;

            // increment update location request count
            updateLocationRequestCount++;

            // start loading gps
            gps = new GPSTracker(this, this);
            // A new tracker is created and started on every entry into mode 1.
            gps.getLocation();

            // start baidu location
            if (!locationClient.isStarted())
                locationClient.start();
            // An immediate fix is requested in addition to the started client's regular updates.
            locationClient.requestLocation();

            // start compass
            startUpdatingHeading();

            // reset stopUpdateLocationCount
            stopUpdateLocationCount = 0;

            // update search location {
            if (userUpdateLocation) {
                locationUpdateLogged = false;
            }

            // update current marker
            searchingLocation = true;

            // }
        }

        // }

        // change current location icon {
        if (checkCompass() && zoom > navigationModeZoomLevel) {
            // With a compass and a zoom above the navigation level the direction icon is used.
            // Otherwise the plain current icon is used.
            if (null != currentMarker) {
                // The heading is saved before the marker is replaced.
                float rotation = currentMarker.rotation;
                // The old icon is removed before the new one is added.
                mapView.getLayerManager().getLayers().remove(currentMarker);
                // The marker is rebuilt at currentLocation. This also moves a marker that mode 0
                // placed at the map centre.
                currentMarker = Utils.createRotatingMarker(this,
                                                           R.drawable.direction,
                                                           currentLocation
                );
                // The previous heading is kept on the rebuilt marker.
                currentMarker.rotation = rotation;
                // The current and search markers are removed and added again at the end of this
                // method, after favorites reload, so they stay the last layers added.
                mapView.getLayerManager().getLayers().add(currentMarker);
            }
        } else {
            // The plain icon is used when there is no compass or when zoomed out to the navigation
            // level or below.
            if (null != currentMarker) {
                // save previous rotation
                float rotation = currentMarker.rotation;

                // remove previous marker
                mapView.getLayerManager().getLayers().remove(currentMarker);

                // add marker
                currentMarker =
                        Utils.createRotatingMarker(this, R.drawable.current, currentLocation);

                // update default rotation
                currentMarker.rotation = rotation;

                // add current marker to map
                mapView.getLayerManager().getLayers().add(currentMarker);
            }
        }
        // }

        // refresh favorite markers from db
        loadFavoriteFromDb(false);

        // current marker {
        if (null != currentMarker) {
            // remove the current marker
            mapView.getLayerManager().getLayers().remove(currentMarker);

            // add the new current marker
            mapView.getLayerManager().getLayers().add(currentMarker);
        }
        // }

        // search marker {
        if (null != searchMarker) {
            // remove the search marker
            mapView.getLayerManager().getLayers().remove(searchMarker);

            // add the new search marker
            mapView.getLayerManager().getLayers().add(searchMarker);
        }
        // }
    }

	/**
	 * 외부 응용 연동
	 */
	private void onShare() {

        application.action("520","", true);

		String lang = "en";
		// Any unknown code, and code "4", falls back to "en". getUserLang() must not return null.
		if (application.getUserLang().equals("1")) lang = "ko";
		else if (application.getUserLang().equals("2")) lang = "cn";
		else if (application.getUserLang().equals("3")) lang = "tw";
		else if (application.getUserLang().equals("4")) lang = "en";
		else if (application.getUserLang().equals("5")) lang = "jp";

		// The text is wrapped by Html.fromHtml, so it is sent as a Spanned rather than a plain
		// String.
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("http://travel-guide.example/app/" + lang + "/"));

		PackageManager pm = getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		Intent shareIntent;
		List<LabeledIntent> intentList = new ArrayList<>();

		LabeledIntent gmailIntent = null;
		LabeledIntent weiboIntent = null;
		LabeledIntent wechatIntent = null;
		LabeledIntent lineIntet = null;
		LabeledIntent fbIntent = null;
		LabeledIntent twiterIntent = null;
		LabeledIntent mmsIntent = null;

		for (int i = 0; i < resInfo.size(); i++) {

			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			// An email app is matched first and narrows the chooser's base intent to that package.
			// Such a package is never added as an extra entry. If none is found, the base intent
			// stays open to any message/rfc822 handler.
			if (packageName.contains("android.email")) {
				email.setPackage(packageName);
			} else if (packageName.contains("tencent") ||
					packageName.contains("line") ||
					packageName.contains("weibo") ||
					packageName.contains("twitter") ||
					packageName.contains("facebook") ||
					packageName.contains("mms") ||
					packageName.contains("android.gm")) {
				// A package that passes the filter above but matches no branch below, such as a
				// tencent package without ".mm", is discarded.
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");

				if (packageName.contains("weibo")) {
					intent.putExtra(Intent.EXTRA_TEXT, "http://travel-guide.example/app/" + lang + "/ " + getString(R.string.m0067));
					weiboIntent = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
				} else if (packageName.contains("tencent.mm") && wechatIntent == null) {
					intent.putExtra(Intent.EXTRA_TEXT, "http://travel-guide.example/app/" + lang + "/ " + getString(R.string.m0067));
					wechatIntent = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
				} else if (packageName.contains("naver.line")) {
					intent.putExtra(Intent.EXTRA_TEXT, "http://travel-guide.example/app/" + lang + "/ " + getString(R.string.m0067));
					lineIntet = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
				} else if (packageName.contains("twitter")) {
					intent.putExtra(Intent.EXTRA_TEXT, "http://travel-guide.example/app/" + lang + "/ " + getString(R.string.m0067));
					twiterIntent = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
				} else if (packageName.contains("facebook")) {
					// Facebook and Gmail take the title as a subject and only the link as text.
					// The others get the title appended after the link.
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
					intent.putExtra(Intent.EXTRA_TEXT, "http://travel-guide.example/app/" + lang + "/ ");
					fbIntent = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
				} else if (packageName.contains("mms")) {
					intent.putExtra(Intent.EXTRA_TEXT, "http://travel-guide.example/app/" + lang + "/ "+ getString(R.string.m0067));
					mmsIntent = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
				} else if (packageName.contains("android.gm")) {
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
					intent.putExtra(Intent.EXTRA_TEXT, "http://travel-guide.example/app/" + lang + "/ ");
					gmailIntent = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
				}
			}
		}

		// The order of these adds sets the order of the extra entries in the chooser.
		if (null != weiboIntent) intentList.add(weiboIntent);
		if (null != wechatIntent) intentList.add(wechatIntent);
		if (null != lineIntet) intentList.add(lineIntet);
		if (null != fbIntent) intentList.add(fbIntent);
		if (null != twiterIntent) intentList.add(twiterIntent);
		if (null != mmsIntent) intentList.add(mmsIntent);
		if (null != gmailIntent) intentList.add(gmailIntent);

		// convert intentList to array
		LabeledIntent[] extraIntents = intentList
				.toArray( new LabeledIntent[ intentList.size() ]);

		// The email intent is the chooser target. The labelled intents are offered beside it as
		// extra initial entries.
		shareIntent = Intent.createChooser(email, getString(R.string.m0069));
		shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

		setLogState(false);

		startActivityForResult(shareIntent, 1);
	}

	/**
	 * 마커(공통)를 생성한다.
	 * @param iconId
	 * @param latLong
	 */
	private CommonMarker createMarker(final int iconId,
									  final LatLong latLong,
									  final int poiIdx,
									  final String name,
									  final int branchIdx,
									  final int touchType) {

		Bitmap bitmap = Utils.convertToBitmap(

				res.getDrawable(iconId));

		// The marker keeps drawing this mapsforge bitmap, so its reference count is raised to keep
		// it alive after this method.
		bitmap.incrementRefCount();
		final int height = bitmap.getHeight();
		// A negative branch index gives a marker with no tap handling.
		if (branchIdx < 0) {

			// The bitmap is drawn centred on the position. Shifting it up by half its height puts
			// its bottom edge on the point, so a 40px icon gets offset -20.
			return new CommonMarker(latLong, bitmap, 0, -bitmap.getHeight() / 2);

		}
		else {
			return new CommonMarker(latLong, bitmap, 0, -bitmap.getHeight() / 2) {
				@Override
				public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
					if (contains(viewPosition, tapPoint)) {
						showMarkerBox(latLong, poiIdx, name, height, branchIdx, touchType);
						return true;
					}
					return false;
				}
			};
		}
	}

	private CommonMarker createMarker(final int iconId, final LatLong latLong) {

		Bitmap bitmap = Utils.convertToBitmap(

				res.getDrawable(iconId));

		bitmap.incrementRefCount();

		return new CommonMarker(latLong, bitmap, 0, -bitmap.getHeight() / 2);
	}

	/**
	 * 마커(즐겨찾기용)를 생성한다.
	 * @param iconId
	 * @param latLong
	 */
	private CommonMarker createFavoriteMarker(final int iconId,
											  final LatLong latLong,
											  final int poiIdx,
											  final String name) {

		Bitmap bitmap = Utils.convertToBitmap(
				res.getDrawable(iconId));

		bitmap.incrementRefCount();
		final int height = bitmap.getHeight();
		// An offset of a quarter height leaves the lower quarter of the icon below the point, so a
		// 40px icon gets -10.
		return new CommonMarker(latLong, bitmap, 0, -bitmap.getHeight() / 4) {
			@Override
			public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
				if (contains(viewPosition, tapPoint)) {
					// The POI is looked up again from the marker's coordinates on every tap.
					// Column 0 must parse as an int, or Integer.valueOf throws. A favorite with
					// no poiLocs record there (saved by a long press) has no POI row.
					if (searchPoiLocIndex((float) latLong.latitude, (float) latLong.longitude) < 0) {
						showMarkerBox(latLong, -1, name, height, -1, 1);
						return true;
					}
					DataRow poi = pois.get(getPoiIndexWithPoiLocIndex(
											searchPoiLocIndex(
													(float) latLong.latitude,
												  (float) latLong.longitude)));
					showMarkerBox(latLong,
							Integer.valueOf(poi.get(0)),
							name,
							height,
							-1,
							1);
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * 마커(이벤트용)를 생성한다.
	 * @param iconId
	 * @param latLong
	 */
	private CommonMarker createEventMarker(final int iconId,
										   final LatLong latLong,
										   final int poiIdx,
										   final String name) {
		// The event bitmap is sized for the zoom at creation time and is not rebuilt when the zoom
		// changes later.
		byte zoomLevel = this.mapView.getModel().mapViewPosition.getZoomLevel();
		Bitmap bitmap = Utils.convertToEventBitmap(
				res.getDrawable(iconId), zoomLevel);

		bitmap.incrementRefCount();

		final int height = bitmap.getHeight();
		// Zero offsets keep the icon centred on the position.
		return new CommonMarker(latLong, bitmap, 0, 0) {
			@Override
			public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {

				if (contains(viewPosition, tapPoint)) {

					showMarkerBox(latLong,
							poiIdx,
							name,
							height,
							-1,
							4);
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * 마커(장소)가 표시될 수 있는 공간을 가지고 있는다.
	 *
	 */
	private Rectangle getRectArea(CommonMarker m, byte zoomLevel, LatLong pos) {

		// A padding of 7.5dp becomes 15px at density 2.0. The cast truncates, so 11.25px at
		// density 1.5 becomes 11.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 7.5f, this.dm);

		// Map size is tile size times 2^zoom, for example 256 at zoom 10 gives 262144 px. Pixel
		// coordinates depend on the zoom, so rectangles from different zoom levels must not be
		// compared.
		long mapSize = MercatorProjection.getMapSize(
				zoomLevel,
				this.mapView.getModel().displayModel.getTileSize());

		double pixelX = MercatorProjection.longitudeToPixelX(
				pos.longitude, mapSize);

		double pixelY = MercatorProjection.latitudeToPixelY(
				pos.latitude, mapSize);

		int markWidth = m.getBitmap().getWidth() / 2;
		int markHeight = m.getBitmap().getHeight() / 2;

		// Worked example for a 40x40 icon at (1000,1000) with offset (0,-20) and padding 15: left
		// 965, top 945, right 1035, bottom 1015.
		int left = (int)(pixelX - markWidth + m.getHorizontalOffset() - padding);
		int top = (int)(pixelY - markHeight + m.getVerticalOffset() - padding);
		int right = left + m.getBitmap().getWidth() + padding * 2;
		int bottom = top + m.getBitmap().getHeight() + padding * 2;

		return new Rectangle(left, top, right, bottom);
	}

	/**
	 * 마커(장소)가 표시될 수 있는 공간을 가지고 있는다.
	 *
	 */
	private Rectangle getRectAreaLableMarker(CommonMarker m, CommonMarker l, byte zoomLevel, LatLong pos) {

		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 7.5f, this.dm);

		long mapSize = MercatorProjection.getMapSize(
				zoomLevel,
				this.mapView.getModel().displayModel.getTileSize());

		double pixelX = MercatorProjection.longitudeToPixelX(
				pos.longitude, mapSize);

		double pixelY = MercatorProjection.latitudeToPixelY(
				pos.latitude, mapSize);

		// When m is null only the label box counts, and l must never be null.
		if (m == null) {
			int markWidth = l.getBitmap().getWidth() / 2;
			int markHeight = l.getBitmap().getHeight() / 2;

			int left = (int) (pixelX - markWidth + l.getHorizontalOffset() - padding);
			int top = (int) (pixelY - markHeight + l.getVerticalOffset() - padding);
			int right = left + l.getBitmap().getWidth() + padding * 2;
			int bottom = top + l.getBitmap().getHeight() + padding * 2;

			return new Rectangle(left, top, right, bottom);
		}
		else {
			int markWidth = m.getBitmap().getWidth() / 2;
			int markHeight = m.getBitmap().getHeight() / 2;

			int left = (int) (pixelX - markWidth + m.getHorizontalOffset() - padding);
			int top = (int) (pixelY - markHeight + m.getVerticalOffset() - padding);
			int right = left + m.getBitmap().getWidth() + padding * 2;
			int bottom = top + m.getBitmap().getHeight() + padding * 2;

			int markLableWidth = l.getBitmap().getWidth() / 2;
			int markLableHeight = l.getBitmap().getHeight() / 2;

			int labelLeft = (int) (pixelX - markLableWidth + l.getHorizontalOffset() - padding);
			int labelTop = (int) (pixelY - markLableHeight + l.getVerticalOffset() - padding);
			int labelRight = labelLeft + l.getBitmap().getWidth() + padding * 2;
			int labelBottom = labelTop + l.getBitmap().getHeight() + padding * 2;

			// The reserved area is the union of the mark box and the label box.
			return new Rectangle(
					left < labelLeft ? left : labelLeft,
					top < labelTop ? top : labelTop,
					right > labelRight ? right : labelRight,
					bottom > labelBottom ? bottom : labelBottom);
		}
	}

	/**
	 * 마커(장소)가 표시될 수 있는 공간을 가지고 있는다.
	 *
	 */
	private Rectangle getRectAreaLableMarkerCheck(
			Bitmap icon,
			String searchKey,
			byte zoomLevel,
			LatLong pos,
			int fontSize) {

		// 계산에 필요한 공간 확보
		android.graphics.Paint textPaint  = new android.graphics.Paint();
		Rect textBounds = new Rect();

		// Paint text size is in pixels, so fontSize must already be scaled.
		textPaint.setTextSize(fontSize);
		// Only the width and height of the text bounds are used. A null searchKey throws, and an
		// empty one leaves a box of padding only.
		textPaint.getTextBounds(searchKey, 0, searchKey.length(), textBounds);

		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 7.5f, this.dm);

		long mapSize = MercatorProjection.getMapSize(
				zoomLevel,
				this.mapView.getModel().displayModel.getTileSize());

		double pixelX = MercatorProjection.longitudeToPixelX(
				pos.longitude, mapSize);

		double pixelY = MercatorProjection.latitudeToPixelY(
				pos.latitude, mapSize);

		// Unlike the marker variants, no offsets are applied, so icon and text are both centred on
		// pos.
		if (icon == null) {
			int markWidth = textBounds.width() / 2;
			int markHeight = textBounds.height() / 2;

			int left = (int) (pixelX - markWidth - padding);
			int top = (int) (pixelY - markHeight - padding);
			int right = left + textBounds.width() + padding * 2;
			int bottom = top + textBounds.height() + padding * 2;

			return new Rectangle(left, top, right, bottom);
		}
		else {
			int markWidth = icon.getWidth() / 2;
			int markHeight = icon.getHeight() / 2;

			int left = (int) (pixelX - markWidth - padding);
			int top = (int) (pixelY - markHeight - padding);
			int right = left + icon.getWidth() + padding * 2;
			int bottom = top + icon.getHeight() + padding * 2;

			markWidth = textBounds.width() / 2;
			markHeight = textBounds.height() / 2;

			int labelLeft = (int) (pixelX - markWidth - padding);
			int labelTop = (int) (pixelY - markHeight - padding);
			int labelRight = labelLeft + textBounds.width() + padding * 2;
			int labelBottom = labelTop + textBounds.height() + padding * 2;

			return new Rectangle(
					left < labelLeft ? left : labelLeft,
					top < labelTop ? top : labelTop,
					right > labelRight ? right : labelRight,
					bottom > labelBottom ? bottom : labelBottom);
		}
	}

	/**
	 * 마커(장소)가 표시될 수 있는 공간을 가지고 있는다.
	 *
	 */
	private Rectangle getRectAreaCaptionMarker(CaptionMarker m) {

		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 7.5f, this.dm);

		// The caption point is used as it is, with no projection, so it must already be in the
		// same zoom pixel space as the other rectangles.
		double pixelX = m.getPoint().x;

		double pixelY = m.getPoint().y;

		int markWidth = m.getBitmap().getWidth() / 2;
		int markHeight = m.getBitmap().getHeight() / 2;

		int left = (int)(pixelX - markWidth + m.getHorizontalOffset() - padding);
		int top = (int)(pixelY - markHeight + m.getVerticalOffset() - padding);
		int right = left + m.getBitmap().getWidth() + padding * 2;
		int bottom = top + m.getBitmap().getHeight() + padding * 2;

		return new Rectangle(left, top, right, bottom);
	}

	/**
	 * 요청한 영역에서 마커(장소)가 표시될 수 있는 공간을 가지고 있는지 검사한다.
	 * 해당 공간을 갖고 있을 경우에는 해당 공간을 자신의 공간으로 변경한다.
	 *
	 */
	private boolean checkMarkerOverlap(Rectangle r, boolean firstMark) {


		// A first mark is reserved without any test. Otherwise the rectangle is reserved only when
		// it meets no stored common area, so an overlapping mark leaves the list unchanged.
		// Caption areas are never consulted here.
		if (!firstMark) {
			for(int i = 0; i < application.getCommonMarkerArea().size();i++){

				Rectangle r1 = application.getCommonMarkerArea().get(i);

				if (r1.intersects(r))
					return false;
			}
		}

		application.getCommonMarkerArea().add(r);
		return true;
	}

	/**
	 * 캡션 마커와의 관계를 고려해 체크한다.
	 */
	private boolean checkCaptionMarkerOverlap(Rectangle r) {

		// A caption must clear both common and caption areas, but it is recorded only in the
		// caption list. Common marks therefore never test against captions.
		for(int i = 0; i < application.getCommonMarkerArea().size();i++) {

			Rectangle r1 = application.getCommonMarkerArea().get(i);

			if( r1.intersects(r))
				return false;
		}

		for(int i = 0; i < application.getCaptionMarkerArea().size();i++) {

			Rectangle r1 = application.getCaptionMarkerArea().get(i);

			if( r1.intersects(r))
				return false;
		}

		application.getCaptionMarkerArea().add(r);

		return true;
	}

	/**
	 * Location marker click event
	 * @param latlong click location coordinate
	 * @param index pois data index number
	 * @param title Location title - used for the search marker menu
	 * @param subtitle
	 * @param branchType branch type passed to poiView
	 * @param favoriteType - 1 : favorite item 3 : search marker 4 : event item 5, 6 : branch location
	 */
	private void showMarkerBox(LatLong latlong, final int index, String title, int subtitle, final int branchType, final int favoriteType) {
				
		// tab menu hidden
		if(vTabMenu.getVisibility() == View.GONE) {
			return;
		}
		
		// 지도 이동중 instance 사용 중지
		// touch 후 marker display 전 check type
		if(mapMoving == true || zooming) {
			return;
		}
		
		// Only one popup at a time. An open one is closed before a new one is built.
		if(popupMenu != null) {
			popupMenu.dismiss();
		}
		
		if(favoriteType == 4) {
			application.action("170", "", true);
			// popupMenu
			popupMenuView = View.inflate(this, R.layout.event_popup, null);
			// The full-screen window lets a tap on the background layer close the popup.
			popupMenu = new PopupWindow(popupMenuView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			RelativeLayout llMenuParent = (RelativeLayout)popupMenuView.findViewById(R.id.llMenuParent);
			TextView tvTitle = (TextView)popupMenuView.findViewById(R.id.tvTitle);
			TextView tvDesc = (TextView)popupMenuView.findViewById(R.id.tvDesc);
			Button btOK = (Button)popupMenuView.findViewById(R.id.btOK);
			
			// index here points into the application's event list. Columns 3 and 4 hold the title
			// and description.
			tvTitle.setText(application.getEventPois().get(index).get(3));
			tvDesc.setText(application.getEventPois().get(index).get(4));
			
			// event 및 popup 무조건 닫힘 기능
			llMenuParent.setOnClickListener(new View.OnClickListener() {
					// Each handler nulls popupMenu after dismissing, so the null check stops a
					// second dismiss.
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
					}
			});
			
			// event 및 popup 무조건 닫힘 기능
			btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
					}
			});
			
			btOK.setText(Utils.getCurrentLocaleResources(this).getText(R.string.m0015));
			
			// 팝업 위치
			popupMenu.showAtLocation(llLeftMenuParent, Gravity.CENTER, 0, 0);
			
		}else {
			// popupMenu
			popupMenuView = View.inflate(this, R.layout.map_popup_menu, null);
			
			application.action("161", "", true);
			
			popupMenu = new PopupWindow(popupMenuView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			// A negative index means there is no pois row. The marker is handled by its
			// coordinates instead, as a favorite (type 1) or a search marker.
			if(index < 0) {
				// 즐겨찾기 아이템, 검색 마커 선택시, 찾은 위치 처리 	
				if(favoriteType == 1) {
					favoriteMarkerMenu(latlong);
				}else {
					favoriteSearchMarkerMenu(latlong, title);
				}
				return;
			}
			
			RelativeLayout llMenuParent = (RelativeLayout)popupMenuView.findViewById(R.id.llMenuParent);
			TextView tvTitle = (TextView)popupMenuView.findViewById(R.id.tvTitle);
			TextView tvSubTitle = (TextView)popupMenuView.findViewById(R.id.tvSubTitle);
			ImageView ivCategory = (ImageView)popupMenuView.findViewById(R.id.ivCategory);
			Button btPath = (Button)popupMenuView.findViewById(R.id.btPath);
			Button btViewInfo = (Button)popupMenuView.findViewById(R.id.btViewInfo);
			Button btFavorite = (Button)popupMenuView.findViewById(R.id.btFavorite);
			LinearLayout llRemoveMarker = (LinearLayout)popupMenuView.findViewById(R.id.llRemoveMarker);
			Button btRemoveMarker = (Button)popupMenuView.findViewById(R.id.btRemoveMarker);
			LinearLayout llDepartFrom = (LinearLayout)popupMenuView.findViewById(R.id.llDepartFrom);
			Button btDepartFrom = (Button)popupMenuView.findViewById(R.id.btDepartFrom);
			LinearLayout llArriveAt = (LinearLayout)popupMenuView.findViewById(R.id.llArriveAt);
			Button btArriveAt = (Button)popupMenuView.findViewById(R.id.btArriveAt);
			Button btCancel = (Button)popupMenuView.findViewById(R.id.btCancel);
			
			btRemoveMarker.setText(res.getString(R.string.m0102));
			
			int pos = -1;
			
			// For favorites, index is a POI id held in column 0, not a row, so the row is looked
			// up by id. Any failure while reading rows drops the popup.
			if(favoriteType == 1) {
				
				for(int i=0; i<pois.size(); i++) {
					try{
						if(pois.get(i).get(0).equals(String.valueOf(index))) {
							pos = i;
							break;
						}
					}catch(Exception e) {
						return;
					}
				}
				
				// An id with no loaded row falls back to the coordinate-based favorite menu.
				if(pos < 0) {
					favoriteMarkerMenu(latlong);
					return;
				}
				
				System.out.println("TEST123 : " + index + " = " + pos);
				
				application.action("160", "", true);
				
			}else {
				pos = index;
			}
			
			int poiloc = -1;
			if(favoriteType == 5 || favoriteType == 6) {
				
				// poi loc record : lat - float + lon - float + poi index - int
				ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, pos*16, 12);
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
				int p = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				
				poiloc = pos;
				// From here pos is a row in pois, while poiloc keeps the poiLocs record number for
				// routing and branch favorites.
				pos = p;
				
			}else {
				// Column 5 holds the poiLocs record number. When it is empty, the record is found
				// by matching the marker's coordinates.
				if(pois.get(pos).get(5).isEmpty()) {
					poiloc = searchPoiLocIndex((float)latlong.latitude, (float)latlong.longitude);
				}else {
					poiloc = Integer.valueOf(pois.get(pos).get(5));
				}
			}
			
			// The poi index read from a branch record can be negative. That case, or a failed
			// lookup, shows no popup.
			if(pos < 0) {
				return;
			}
			
			String codename = "";
			// Column 3 is the category code, matched against column 0 of the content types. Column
			// 2 gives the subtitle. Codes other than "0" to "9" get the on10 icon.
			for(int i=0; i<getContentType().size(); i++) {
				if(pois.get(pos).get(3).equals(getContentType().get(i).get(0))) {
					codename = getContentType().get(i).get(2);
					if(pois.get(pos).get(3).equals("0")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on0));
					}else if(pois.get(pos).get(3).equals("1")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on1));
					}else if(pois.get(pos).get(3).equals("2")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on2));
					}else if(pois.get(pos).get(3).equals("3")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on3));
					}else if(pois.get(pos).get(3).equals("4")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on4));
					}else if(pois.get(pos).get(3).equals("5")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on5));
					}else if(pois.get(pos).get(3).equals("6")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on6));
					}else if(pois.get(pos).get(3).equals("7")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on7));
					}else if(pois.get(pos).get(3).equals("8")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on8));
					}else if(pois.get(pos).get(3).equals("9")) {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on9));
					}else {
						ivCategory.setImageDrawable(res.getDrawable(R.drawable.search_category_on10));
					}
					
					ivCategory.setVisibility(View.VISIBLE);
					break;
				}
			}
			
			String title2 = pois.get(pos).get(1);
			// The -1 limit keeps trailing empty fields. The display title is the second
			// '|'-separated field.
			String[] poi = title2.split("\\|", -1);
			
			Resources rs = Utils.getCurrentLocaleResources(this);
			title2 = Utils.subStringTitle(poi[1]);
			
			// Category "9" entries get the departure and arrival buttons and have the station text
			// appended to the title.
			if(pois.get(pos).get(3).equals("9")) {
				// 출도 or 도착 메뉴 표시 
				llDepartFrom.setVisibility(View.VISIBLE);
				llArriveAt.setVisibility(View.VISIBLE);
				tvTitle.setText(title2 + getStation());
			}else {
				tvTitle.setText(title2);
			}
			
			tvSubTitle.setText(codename);
			
			// event 및 popup 무조건 닫힘 기능
			llMenuParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(popupMenu != null) {
						popupMenu.dismiss();
						popupMenu = null;
					}
				}
			});
			
			//  길찾기
			btPath.setText(rs.getString(R.string.m0104));
			
			final String title3 = title2;
			final int pos3 = pos;
			final int poiloc3 = poiloc;
			
			btPath.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						// Branch markers reuse their record number. Other markers need column 5 to
						// parse as an int; otherwise the route button does nothing, even when
						// poiloc was found by coordinates.
						int poiloc3_ = -1;
						if(favoriteType == 5 || favoriteType == 6) {
							poiloc3_ = poiloc3;
						}else {
							try {
								poiloc3_ = Integer.parseInt(pois.get(pos3).get(5));
							}catch(Exception e) {
								poiloc3_ = -1;
							}
						}
						
						if(poiloc3_ < 0) {
							return;
						}
						
						// Only the lat and lon floats of the record are needed for the route
						// target.
						ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, poiloc3_*16, 8);
						float latf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
						float lonf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
						
						setLogState(false);
						
						Intent intent = new Intent(MapActivity.this, MapPathActivity.class);
						intent.putExtra("endTitle", String.valueOf(title3));
						intent.putExtra("endLat", String.valueOf(latf));
						intent.putExtra("endLon", String.valueOf(lonf));
						intent.putExtra("endPoiId", pois.get(pos3).get(0));
						startActivity(intent);
						
						// Called only after the route activity has been started.
						application.removePreMapPoi();
						
						if(favoriteType == 1) {
							application.action("186", pois.get(pos3).get(0), true);
						}else {
							application.action("183", pois.get(pos3).get(0), true);
						}
						
					}
				});
			
			//  상세 보기
			btViewInfo.setText(rs.getString(R.string.m0041));
			
			btViewInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						// 버스정류장 메뉴인경우
						if(pois.get(pos3).get(3).equals("10")) {
							int stationId = 0;
							// busStations holds 20-byte records. Only the leading station id and
							// poi index are read, and the first record whose poi index equals pos3
							// wins.
							for(int i=0; i < busStations.length/20; i++) {
								ByteBuffer byteBuffer = ByteBuffer.wrap(busStations, i*20, 20);
								int s = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
								int p = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
								
								if(pos3 == p) {
									stationId = s;
									break;
								}
							}
							
							// A station id of 0 counts as not found, and no activity is started.
							if(stationId == 0) {
								return;
							}
							
							setLogState(false);
							
							if(favoriteType == 1){
								application.action("725", pois.get(pos3).get(0), true);
							}else {
								application.action("723", pois.get(pos3).get(0), true);
							}
							
							Intent intent = new Intent(MapActivity.this, BusStationActivity.class);
							intent.putExtra("stationId", String.valueOf(stationId));
							application.setLatestStationId(stationId);
							startActivity(intent);
							
							return;
						}
						
						
						if(favoriteType == 1) {
							application.action("126", pois.get(pos3).get(0), true);
						}else {
							application.action("122", pois.get(pos3).get(0), true);
						}	
						
						// With no record number from either source, column 5 is parsed here. An
						// empty or non-numeric value throws.
						if(poiloc3 == -1) {
							poiView(pos3, -1, branchType, Integer.valueOf(pois.get(pos3).get(5)));
						}else {
							poiView(pos3, -1, branchType, poiloc3);
						}
					}
				});
			
			
			//  즐겨찾기에 추가, 즐겨찾기에서 제거
			if(favoriteType == 1) {
				btFavorite.setText(rs.getString(R.string.m0099));
				btFavorite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						deletePoiFavorite(pos3, poiloc3);
					}
				});
			}else {
				btFavorite.setText(rs.getString(R.string.m0042));
				btFavorite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(popupMenu != null) {
								popupMenu.dismiss();
								popupMenu = null;
							}
							
							// Branch favorites are saved by the record's coordinates and the POI
							// id, not by row.
							if(favoriteType == 5 || favoriteType == 6) {
								ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, poiloc3*16, 8);
								float latf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
								float lonf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
								addBranchFavorite(title3, latf, lonf, pois.get(pos3).get(0));
							}else {
								addPoiFavorite(pos3);
							}
						}
					});
			}
			
			// Departure and arrival share the same row and title captures.
			//  출발
			btDepartFrom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						poiMenuDepartFrom(title3, pos3, favoriteType);
					}
				});
			btDepartFrom.setText(rs.getText(R.string.m0021));
			
			//  도착
			btArriveAt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						poiMenuArriveAt(title3, pos3, favoriteType);
						
					}
				});
			btArriveAt.setText(rs.getText(R.string.m0022));
			
			//  검색 마커 제거
			if(favoriteType == 3) {
				llRemoveMarker.setVisibility(View.VISIBLE);
				btRemoveMarker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						if(searchMarker != null) {
							mapView.getLayerManager().getLayers().remove(searchMarker);
						}
						
						searchMarker = null;
						searchLocation = null;
					}
				});
			}
			
			//  취소
			btCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
					}
				});
			btCancel.setText(rs.getText(R.string.m0020));
			
			// 팝업 위치
			popupMenu.showAtLocation(llLeftMenuParent, Gravity.CENTER, 0, 0);
		}
	}
	
	// POI Loc 정보에서 poi index를 가져옴
	public int getPoiIndexWithPoiLocIndex(int poilocindex) {
		
		// poi loc record(16byte) - lat - float + lon - float + poi index - int
		ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, poilocindex*16, 16);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		int p = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
		
		return p;
		
	}
	
	// return poi location data index number
	public int searchPoiLocIndex(float lat, float lon) {
		// Linear scan for exact float equality. The callers narrow doubles to float first, so a
		// coordinate must round to the stored float bit for bit. Returns -1 when nothing matches.
		for(int i=0; i<poiLocs.length/16; i++) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(poiLocs, i*16, 16);
			float latf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			float lonf = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			if(lat == latf && lon == lonf) {
				return i; 
			}
		}
		
		return -1;
	}
	
	// favorite location marker menu
	private void favoriteMarkerMenu(LatLong latlong) {
		DatabaseHelper helper = new DatabaseHelper(MapActivity.this, "tour.db");
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// The favorite is matched by exact equality on the doubles written into the SQL text. Only
		// the first matching row is used.
		String sql = "select favorite_seq, favorite_title, favorite_desc from tb_favorite where favorite_lon="+latlong.longitude + " and favorite_lat = " + latlong.latitude;
		
		Cursor cursor =  db.rawQuery(sql, null);
		// With no matching row nothing is shown, and the popup built by the caller stays hidden.
		if(cursor.moveToNext()) {
			
			// 즐겨찾기 삭제 SEQ 저장
			deleteFavoriteSeq = cursor.getInt(0);	
			// Kept in fields rather than read from the cursor, because the click handlers run
			// after the cursor and database are closed below.
			locationPathTitle = cursor.getString(1);
			
			// popupMenuView and popupMenu are built by showMarkerBox before this method is called.
			RelativeLayout llMenuParent = (RelativeLayout)popupMenuView.findViewById(R.id.llMenuParent);
			LinearLayout llPath = (LinearLayout)popupMenuView.findViewById(R.id.llPath);
			LinearLayout llViewInfo = (LinearLayout)popupMenuView.findViewById(R.id.llViewInfo);
			Button btPath = (Button)popupMenuView.findViewById(R.id.btPath);
			llViewInfo.setVisibility(View.GONE);
			Button btFavorite = (Button)popupMenuView.findViewById(R.id.btFavorite);
			TextView tvTitle = (TextView)popupMenuView.findViewById(R.id.tvTitle);
			tvTitle.setText(cursor.getString(1));
			Button btCancel = (Button)popupMenuView.findViewById(R.id.btCancel);
			
			// event 및 popup 무조건 닫힘 기능
			llMenuParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(popupMenu != null) {
						popupMenu.dismiss();
						popupMenu = null;
					}
				}
			});
			
			//  길찾기
			btPath.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						
						setLogState(false);
						
						Intent intent = new Intent(MapActivity.this, MapPathActivity.class);
						intent.putExtra("endTitle", locationPathTitle);
						// Routes to the tapped coordinates with POI id "0", because a favorite
						// found by position has no POI row.
						intent.putExtra("endLat", String.valueOf(latlong.latitude));
						intent.putExtra("endLon", String.valueOf(latlong.longitude));
						intent.putExtra("endPoiId", "0");
						startActivity(intent);
						
						application.action("186", "", true);
					}
				});
			
			
			//  즐겨찾기에서 제거
			btFavorite.setText(res.getString(R.string.m0099));
			btFavorite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
						// Deletes the favorite whose seq was stored from the most recent lookup.
						deleteFavoriteSeq();
					}
				});
			
			//  취소
			btCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}
					}
				});
			btCancel.setText(Utils.getCurrentLocaleResources(this).getText(R.string.m0020));
			
			// 팝업 위치
			popupMenu.showAtLocation(llLeftMenuParent, Gravity.CENTER, 0, 0);
		}
		
		// The handlers set above do not read the cursor, so closing it here does not affect them.
		cursor.close();
		db.close();
	}

	private void favoriteSearchMarkerMenu(LatLong dLatLong, String title) {
		String remark = "";
		
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Coordinates are cast to float before going into the SQL text. A row matches only if its
		// stored value equals that float rendering.
		Cursor cursor = db.rawQuery("select favorite_title, favorite_desc, favorite_poi_id from tb_favorite where favorite_lon="+(float)dLatLong.longitude+" and favorite_lat="+(float)dLatLong.latitude, null);
		if (cursor.moveToNext()) {
			title = cursor.getString(0);
			// The description is shown only for favorites with an empty favorite_poi_id.
			remark = (cursor.getString(2).equals("") ? cursor.getString(1) : "");
		}
		cursor.close();
		db.close();

		RelativeLayout llMenuParent = (RelativeLayout) popupMenuView.findViewById(R.id.llMenuParent);
		LinearLayout llViewInfo = (LinearLayout) popupMenuView.findViewById(R.id.llViewInfo);
		LinearLayout llFavoriteTap = (LinearLayout) popupMenuView.findViewById(R.id.llFavoriteTap);
		LinearLayout llRemoveMarker = (LinearLayout) popupMenuView.findViewById(R.id.llRemoveMarker);
		LinearLayout llPath = (LinearLayout) popupMenuView.findViewById(R.id.llPath);

		llViewInfo.setVisibility(View.GONE);
		llFavoriteTap.setVisibility(View.GONE);
		llPath.setVisibility(View.GONE);
		
		TextView tvTitle = (TextView) popupMenuView.findViewById(R.id.tvTitle);
		TextView tvSubTitle = (TextView) popupMenuView.findViewById(R.id.tvSubTitle);
		tvTitle.setText(title);
		tvSubTitle.setText(remark);
		
		Button btCancel = (Button) popupMenuView.findViewById(R.id.btCancel);
		Button btRemoveMarker = (Button) popupMenuView.findViewById(R.id.btRemoveMarker);
		btRemoveMarker.setText(res.getString(R.string.m0102));
		
		llMenuParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupMenu != null) {
					popupMenu.dismiss();
					popupMenu = null;
				}
			}
		});
		
		llRemoveMarker.setVisibility(View.VISIBLE);
		btRemoveMarker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (popupMenu != null) {
					popupMenu.dismiss();
					popupMenu = null;
				}
				if (searchMarker != null) {
					mapView.getLayerManager().getLayers().remove(searchMarker);
				}	
				searchMarker = null;
				searchLocation = null;
			}
		});
		
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupMenu != null) {
					popupMenu.dismiss();
					popupMenu = null;
				}
			}
		});
		btCancel.setText(Utils.getCurrentLocaleResources(this).getText(R.string.m0020));
		// popupMenu and popupMenuView must already exist; the click handlers set popupMenu to null
		// after dismissing.
		popupMenu.showAtLocation(llLeftMenuParent, Gravity.CENTER, 0, 0);
	}

	private void deleteFavoriteSeq() {
		String title = "";
		String desc = "";
		
		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq from tb_favorite where favorite_seq ="+deleteFavoriteSeq+" limit 1", null);
		while(cursor.moveToNext()) {
			cursor.getString(4);
			title = cursor.getString(0);
			desc = cursor.getString(1);
			cursor.getString(3);
			cursor.getString(2);
		}
		cursor.close();

		db.execSQL("delete from tb_favorite where favorite_seq="+deleteFavoriteSeq);
		db.close();

		// The title and description are read before the delete so they can be logged. Commas
		// become spaces because the payload is comma-separated. With no matching row, two empty
		// fields are logged.
		application.action("311",title.replace(",", " ")+","+desc.replace(",", " "), true);
		regionUpdate(2,true);
	}

	// 리스트에서 플랜표시
	public void viewPlanRoute(DataTable plans) {
		planRouteList = new DataTable();
		planRouteList = plans;

		// Runs after planRouteList is set, so favorites on the plan get numbered markers.
		loadFavoriteFromDb(true);

		float strokeDensityPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
		Paint polylinePaint = AndroidGraphicFactory.INSTANCE.createPaint();
		polylinePaint.setColor(res.getColor(R.color.PlanRouteColor));
		polylinePaint.setStrokeWidth(strokeDensityPixels);
		polylinePaint.setStyle(Style.STROKE);

		if (polyline != null) {
			mapView.getLayerManager().getLayers().remove(polyline);
			polyline = null;
		}

		if (planRoutePath != null) {
			mapView.getLayerManager().getLayers().remove(planRoutePath);
			planRoutePath = null;
		}

		planRoutePath = new Polyline(polylinePaint, AndroidGraphicFactory.INSTANCE);
		List<LatLong> geoPointList = planRoutePath.getLatLongs();

		// These starting bounds only work for positive coordinates and at least one stop.
		double max_lat = 0;
		double min_lat = 1000;
		double max_lon = 0;
		double min_lon = 1000;
		LatLong latLong = null;

		String planOut = "";
		for (int i = 0; i < planRouteList.size(); i ++) {
			latLong = new LatLong(Double.parseDouble(planRouteList.get(i).get(3)), Double.parseDouble(planRouteList.get(i).get(2)));
			geoPointList.add(latLong);
			if (max_lat < latLong.latitude) max_lat = latLong.latitude;
			if (max_lon < latLong.longitude) max_lon = latLong.longitude;
			if (min_lat > latLong.latitude) min_lat = latLong.latitude;
			if (min_lon > latLong.longitude) min_lon = latLong.longitude;
			// Each stop adds three comma-separated fields: column 4, then latitude and longitude
			// only when column 4 is not positive. Stops with 7 and then 0 at 37.5/127.0 give
			// "7,,,0,37.5,127.0".
			if (i == 0) { 
				if (Integer.parseInt(planRouteList.get(i).get(4)) > 0) {
					planOut = planRouteList.get(i).get(4)+",,";
				} else {
					planOut = planRouteList.get(i).get(4)+","+planRouteList.get(i).get(3)+","+planRouteList.get(i).get(2);
				}
			} else {
				if (Integer.parseInt(planRouteList.get(i).get(4)) > 0) {
					planOut += ","+planRouteList.get(i).get(4)+",,";
				} else {
					planOut += ","+planRouteList.get(i).get(4)+","+planRouteList.get(i).get(3)+","+planRouteList.get(i).get(2);
				}
			}
		}
		application.action("320", planOut, true);	

		mapView.getLayerManager().getLayers().add(planRoutePath);
		LatLong midLatLong = new LatLong((max_lat+min_lat)/2, (max_lon+min_lon)/2);
		// highest zoom level whose view still holds the whole route, at least 9
		byte level = 9;
			
		// Tries zoom levels from 18 down to 9. The first level whose box, 90% of the screen width
		// and height around the midpoint, contains every stop is used.
		for (byte zoomLevel = 18; zoomLevel >= 9; --zoomLevel) { 
			long mapSize = MercatorProjection.getMapSize(zoomLevel, this.mapView.getModel().displayModel.getTileSize());
			double pointX = MercatorProjection.longitudeToPixelX(midLatLong.longitude, mapSize);
			double pointY = MercatorProjection.latitudeToPixelY(midLatLong.latitude, mapSize);
			LatLong ur = MercatorProjection.fromPixels(pointX+dm.widthPixels*0.45, pointY-dm.heightPixels*0.45, mapSize);
			LatLong ll = MercatorProjection.fromPixels(pointX-dm.widthPixels*0.45, pointY+dm.heightPixels*0.45, mapSize);
			if (max_lat <= ur.latitude && min_lat > ll.latitude && max_lon < ur.longitude && min_lon > ll.longitude) {
				level = zoomLevel;
				break;
			}
		}
		this.mapView.getModel().mapViewPosition.setZoomLevel(level);
		this.mapView.getModel().mapViewPosition.animateTo(midLatLong);

		tvPathTitle.setText(res.getString(R.string.m0150));
		changeViewToOnWalkingRouteClicked();
		
		if (searchMarker != null) {
			mapView.getLayerManager().getLayers().remove(searchMarker);
			searchMarker = null;
		}
		
		if (application.getRecommendActivity() != null) application.getRecommendActivity().dismissProgress();
		if (application.getMainActivity() != null) { 
			setLogState(false);
			application.getMainActivity().menuSelect(0);
		}
		// makePlanState is set before the delayed regionUpdate, which runs on this thread's Looper
		// after 500 ms.
		makePlanState = true;
		new Handler().postDelayed(new Runnable(){
			public void run() {
				regionUpdate(1, false);
			}
		},500);
	}

	/**
	 * Only the first halving happens here; after that the search continues in searchPoiBIndex with
	 * the same rules.
	 */
	private int searchStationExitBIndex(float latitude, int low, int high, byte[] aiBuffer) {
		int mid = (int) Math.ceil((low + high) / 2);
		float recordLat = ByteBuffer.wrap(aiBuffer, mid * 16, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();

		if (mid == low)
			return mid;
		else if (recordLat > latitude)
			return searchPoiBIndex(latitude, low, mid, aiBuffer);
		else
			return searchPoiBIndex(latitude, mid, high, aiBuffer);
	}

	/**
	 * Binary search over 16-byte records sorted by a little-endian float latitude at offset 0.
	 * The division is integer division before Math.ceil, so mid is always rounded down. The search
	 * stops when mid equals low, i.e. once high - low is at most 1. For low 0 and high 9,
	 * the first mid is 4. aiBuffer must hold at least one record, or the first read throws.
	 */
	private int searchPoiBIndex(float latitude, int low, int high, byte[] aiBuffer) {
		int mid = (int) Math.ceil((low + high) / 2);
		float recordLat = ByteBuffer.wrap(aiBuffer, mid * 16, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();

		if (mid == low)
			return mid;
		else if (recordLat > latitude)
			return searchPoiBIndex(latitude, low, mid, aiBuffer);
		else
			return searchPoiBIndex(latitude, mid, high, aiBuffer);
	}

	/**
	 * Binary search over 8-byte records sorted by a little-endian short id at offset 0, returning
	 * the index of the first record with poiId, or -1 once the range collapses. The id is read as
	 * a short, so poiId values above 32767 never match.
	 */
	private int searchEdgeBIndex(int poiId, int low, int high, byte[] aiBuffer) {
		int mid = (int) Math.ceil((low + high) / 2);
		if (low == high) {
			return -1;
		} else if (low == 0 && high == 1) {
			mid = 0;
		}
		// In a two-record range the floor midpoint equals low, so the upper record is checked
		// instead and the search still advances.
		if (mid > 0 && mid == low && mid < high) {
			mid++;
		}
		//line_id 찾기
		short id = ByteBuffer.wrap(aiBuffer, mid * 8, 8).order(ByteOrder.LITTLE_ENDIAN).getShort();

		// line_id가 같은지 비교 시작
		if (id == poiId) {
			// Walks back to the first record of a run of equal ids; reaching the start of the
			// buffer returns 0.
			for (int j = mid-1; j >= 0; j--) { 
				id = ByteBuffer.wrap(aiBuffer, j * 8, 8).order(ByteOrder.LITTLE_ENDIAN).getShort();
				if (id != poiId) {
					return j+1;
				}
			}
			return 0;
		} else { 
			if (id > poiId) {
				return searchEdgeBIndex(poiId, low, mid, aiBuffer);
			} else {
				return searchEdgeBIndex(poiId, mid, high, aiBuffer);
			}
		}
	}

	/******************* 신규 지역코드 로직 *******************/
	private int userRegionNew() {
		int result = 1;
		// Outside the box of 124–132 E and 33–39 N the result is 2. Inside it, the result stays 1
		// unless some center lies under 200 by Utils.distFrom. currentLocation must be set.
		if (currentLocation.longitude < 124.0 || currentLocation.longitude > 132.0 || currentLocation.latitude < 33.0 || currentLocation.latitude > 39.0) return 2;
		float nowDist = 1000000;
		// region centers; a region code is the list index plus 10
		List<LatLong> areaList = new ArrayList<LatLong>();
		areaList.add(new LatLong(37.5, 127.0));
		areaList.add(new LatLong(38.0, 124.7));
		areaList.add(new LatLong(37.8, 127.7));
		areaList.add(new LatLong(37.8, 128.9));
		areaList.add(new LatLong(36.4, 127.4));
		areaList.add(new LatLong(36.6, 127.5));
		areaList.add(new LatLong(35.8, 127.1));
		areaList.add(new LatLong(35.2, 126.8));
		areaList.add(new LatLong(35.9, 128.6));
		areaList.add(new LatLong(35.2, 129.1));
		areaList.add(new LatLong(37.5, 130.9));
		areaList.add(new LatLong(33.5, 126.5));
		for (int i=0; i < areaList.size(); i++) {
			float distance = Utils.distFrom((float)currentLocation.latitude, (float)currentLocation.longitude, (float)areaList.get(i).latitude, (float)areaList.get(i).longitude);
			if (distance < 200) {				
				if (distance < nowDist) {
					// 지역 파악한 경우 
					result = i + 10;
					nowDist = distance;
				}
			}
		}
		return result;
	}

	/* Event Poi */
	private void loadEventPois() {		
		eventPoiLayer.clear();

		if (application.getEventPois() != null) {
			for (int i=0; i<application.getEventPois().size(); i++) {
				// Event POI columns are latitude, longitude, drawable name and title.
				LatLong latLong = new LatLong(Double.parseDouble(application.getEventPois().get(i).get(0)), Double.parseDouble(application.getEventPois().get(i).get(1)));
				String title = Utils.subStringTitle(application.getEventPois().get(i).get(3));

				int resource = getResources().getIdentifier(application.getEventPois().get(i).get(2), "drawable", getPackageName());

				CommonMarker marker = createEventMarker(resource, latLong, i, title);
				eventPoiLayer.add(marker);
			}
			mapView.getLayerManager().getLayers().addAll(eventPoiLayer); 
		}

		// Same swap as the favorites: new event markers first, then the previous set is removed
		// and remembered for the next reload.
		for (int i=0; i<eventPoiLayerBefore.size(); i++) {
			mapView.getLayerManager().getLayers().remove(eventPoiLayerBefore.get(i));
		}
		eventPoiLayerBefore.clear();
		eventPoiLayerBefore.addAll(eventPoiLayer);
	}
	
	/*********************************** Favorite DB Load *****************************************/
	public void loadFavoriteFromDb(boolean update) {
		// Loads once; later calls do nothing unless update is true.
		if (favoriteLayer.size() > 0 && !update) return;
		
		favoriteLayer.clear();
		// DB Open

		DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq from tb_favorite where city_id = "+application.getUserCity(), null);
		while (cursor.moveToNext()) {
			LatLong latLong = new LatLong(cursor.getDouble(3), cursor.getDouble(2));
			String title = Utils.subStringTitle(cursor.getString(0));
			int resId = R.drawable.heart;
			// While a plan is shown, only favorites whose favorite_seq matches column 5 of a plan
			// row are drawn. Each gets the numbered heart for its position. Positions after 15
			// keep the plain heart.
			if (planRouteList != null && planRouteList.size() > 0) {
				for(int i = 0; i < planRouteList.size(); i ++) {
					if (cursor.getInt(5) == Integer.parseInt(planRouteList.get(i).get(5))) {
						Log.i("POI", "this.planRouteList.get("+i+").get(5) : " + Integer.parseInt(planRouteList.get(i).get(5)));
						if (i == 0) {
							resId = R.drawable.heart1;
						} else if (i == 1) {
							resId = R.drawable.heart2;
						} else if (i == 2) { 
							resId = R.drawable.heart3;
						} else if (i == 3) { 
							resId = R.drawable.heart4;
						} else if (i == 4) { 
							resId = R.drawable.heart5;
						} else if (i == 5) {
							resId = R.drawable.heart6;
						} else if (i == 6) { 
							resId = R.drawable.heart7;
						} else if (i == 7) { 
							resId = R.drawable.heart8;
						} else if (i == 8) { 
							resId = R.drawable.heart9;
						} else if (i == 9) { 
							resId = R.drawable.heart10;
						} else if (i == 10) {
							resId = R.drawable.heart11;
						} else if (i == 11) { 
							resId = R.drawable.heart12;
						} else if (i == 12) { 
							resId = R.drawable.heart13;
						} else if (i == 13) { 
							resId = R.drawable.heart14;
						} else if (i == 14) { 
							resId = R.drawable.heart15;
						}
						favoritMarker = createFavoriteMarker(resId, latLong, cursor.getInt(4), title);
						favoriteLayer.add(favoritMarker);
						break;
					}
				}
			} else {
				CommonMarker marker = createFavoriteMarker(resId, latLong, cursor.getInt(4), title);
				favoriteLayer.add(marker);
			}
		}
		mapView.getLayerManager().getLayers().addAll(favoriteLayer);
		cursor.close();
		db.close();

		// New markers are added before the previous set is removed. The Before list then records
		// what is now on the map, for the next reload.
		for (int i=0; i<favoriteLayerBefore.size(); i++) {
			mapView.getLayerManager().getLayers().remove(favoriteLayerBefore.get(i));
		}
		favoriteLayerBefore.clear();
		favoriteLayerBefore.addAll(favoriteLayer);
		// Removing and re-adding moves the current and search markers to the end of the layer
		// list, so they draw above the favorites.
		if (currentMarker != null) {
			mapView.getLayerManager().getLayers().remove(currentMarker);
			mapView.getLayerManager().getLayers().add(currentMarker);
		}
		if (searchMarker != null) {
			mapView.getLayerManager().getLayers().remove(searchMarker);
			mapView.getLayerManager().getLayers().add(searchMarker);
		}
	}
	
	private int nearPoi(float lat, float lon) {
		float nowLatitude;
		float nowLongitude;
		float dx, dy, distance;
		int nowPoiId = -1;
		float nowDistance = 100000;

		// Starts near the first record 0.01 degrees south of lat. Because records are sorted by
		// latitude, the loop can stop at the first one more than 0.01 degrees north.
		int minpoi = searchPoiBIndex(lat -(float) 0.01, 0, poiLocs.length / 16 - 1, poiLocs);
		cont: for (int i = minpoi; i < poiLocs.length / 16; i++) {
			// 위치, POI검색
			ByteBuffer bb = ByteBuffer.wrap(poiLocs, i * 16, 12);
			nowLatitude = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			nowLongitude = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
			int poiIndex = bb.order(ByteOrder.LITTLE_ENDIAN).getInt();

			if (lat + (float) 0.01 < nowLatitude)
				break;

			// POIs whose column 4 is above zero are skipped. So is any record whose pois row is
			// missing or does not parse. The distance is squared degrees and is used only to
			// compare candidates.
			try { 
				if (Integer.parseInt(pois.get(poiIndex).get(4)) > 0) continue cont;
				if (!(nowLongitude >= lon - (float) 0.01 && nowLongitude <= lon + (float) 0.01)) continue cont;
				dy = nowLongitude - lon;
				dx = nowLatitude - lat;
				distance = dx * dx + dy * dy;
				if (!(nowDistance > distance)) continue cont;
			} catch (Exception e) {
				continue cont;
			}
			nowPoiId = Integer.parseInt(pois.get(poiIndex).get(0));
			nowDistance = distance;
		}
		// 0 means no POI was found within the ±0.01 degree box.
		if (nowPoiId > 0) {
			return nowPoiId;
		} else {
			return 0;
		}
	}

    /**
     * Ends a location search. While a user-requested search is still running, the first call only
     * reschedules itself 3 s later. The second call, or any call when that is not the case, does
     * the teardown.
     */
    private void stopUpdateLocation() {
        if (stopUpdateLocationCount == 0 && userUpdateLocation && searchingLocation) {
            // Marks the delay as taken, so the re-entry falls through to the else branch.
            stopUpdateLocationCount++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopUpdateLocation();
                }
            }, 3000);
        } else {
            // A message appears only when a user request got no fix. Which message depends on
            // whether the GPS tracker can get a location.
            if (userUpdateLocation && searchingLocation && updateLocationRequestCount >= 1) {
                if (gps.canGetLocation()) {
                    toast(R.string.m0016);
                } else {
                    toast(R.string.m0025);
                }
            }

            // Decremented on every teardown and incremented again only when direction mode is
            // entered below.
            updateLocationRequestCount--;
            userUpdateLocation = false;
            searchingLocation = false;
            messageShowState = false;

            gps.stopUsingGPS();
            if (locationClient != null && locationClient.isStarted()) {
                locationClient.stop();
            }

            locationUpdateLogged = false;

            long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(),
                    mapView.getModel().displayModel.getTileSize());
            double dCenterLocationPixelX = MercatorProjection.longitudeToPixelX(mapView.getModel().mapViewPosition.getCenter().longitude, mapSize);
            double dCenterLocationPixelY = MercatorProjection.latitudeToPixelY(mapView.getModel().mapViewPosition.getCenter().latitude, mapSize);

            // Center plus half the width and minus half the height is the screen's top-right
            // corner, because pixel Y grows southward. This becomes the upper-right bound.
            double fRightBoundLongitudePixel = dCenterLocationPixelX + (dm.widthPixels / 2);
            double fUpBoundLatitudePixel = dCenterLocationPixelY - (dm.heightPixels / 2);
            LatLong latlngRightBound = MercatorProjection.fromPixels(fRightBoundLongitudePixel, fUpBoundLatitudePixel, mapSize);

            // Center minus half the width and plus half the height is the bottom-left corner.
            double fLeftBoundLongitudePixel = dCenterLocationPixelX - (dm.widthPixels / 2);
            double fDownBoundLatitudePixel = dCenterLocationPixelY + (dm.heightPixels / 2);
            LatLong latlngLeftBound = MercatorProjection.fromPixels(fLeftBoundLongitudePixel, fDownBoundLatitudePixel, mapSize);

            // DIRECTION MODE CHANGE ON UPDATE LOCATION
            if (mapView.getModel().mapViewPosition.getZoomLevel() > navigationModeZoomLevel && currentLocation != null &&
                    currentLocation.longitude < latlngRightBound.longitude && currentLocation.longitude > latlngLeftBound.longitude &&
                    currentLocation.latitude < latlngRightBound.latitude && currentLocation.latitude > latlngLeftBound.latitude) {
                // Reached only above zoom 14 with the current location strictly inside the visible
                // area. Mode 1 then starts the compass heading.
                currentMarkerMode = 1;
                updateLocationRequestCount++;

                process(currentMarkerMode);
                startUpdatingHeading();

                // Resetting these makes the next stopUpdateLocation call wait the 3 s again, and
                // keeps searchingLocation true.
                stopUpdateLocationCount = 0;
                userUpdateLocation = false;
                searchingLocation = true;
            }
        }
    }

    /**
     * Registers this activity for both sensors only when the device declares an accelerometer and
     * a compass. onSensorChanged needs both.
     */
    private void startUpdatingHeading() {
        if (checkCompass()) {
            // Add the accelerometer
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            // Add the compass
            mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private boolean checkCompass() {
        PackageManager packageManager = getPackageManager();

        boolean hasAccelerometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        boolean hasCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        return hasAccelerometer && hasCompass;
    }

    /**
     * Handles a fix from the Baidu LocationClient. The out-of-area check applies only to
     * user-requested updates; other fixes always take the in-area path.
     */
    private void onLocationLoad(BDLocation location) {
        searchingLocation = false;
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        LatLong latLong = new LatLong(lat, lng);

        if (currentLocation != null) {
            currentLocation = latLong;
        } else {
            currentLocation = latLong;
        }

        currentLocationTemp = currentLocation;

        // Outside longitude 124–132 or latitude 33–39, the user region becomes 2 and the map is
        // not moved.
        if (userUpdateLocation && (currentLocation.longitude < 124.0 ||
                currentLocation.longitude > 132.0 ||
                currentLocation.latitude < 33.0 ||
                currentLocation.latitude > 39.0)) {
            // messageShowState keeps this message to one per request and also suppresses the
            // success toast below. stopUpdateLocation clears it.
            if (!messageShowState) {
                messageShowState = true;

                toast(R.string.m0029);
            }

            application.setUserRegion(2);
            // The region event is logged once, guarded by the application-wide flag.
            if (!application.getIsUserRegionLogged()) {
                application.setIsUserRegionLogged(true);
                application.action("410", "2," + nearPoi((float) currentLocation.latitude, (float) currentLocation.longitude), true);
            }
        } else {
            application.setUserRegion(userRegionNew());
            if (!application.getIsUserRegionLogged()) {
                application.setIsUserRegionLogged(true);
                application.action("410", userRegionNew() + ",0", true);
            }
            // Same top-right and bottom-left corners of the visible area as in stopUpdateLocation.
            long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
            double dCenterLocationPixelX = MercatorProjection.longitudeToPixelX(mapView.getModel().mapViewPosition.getCenter().longitude, mapSize);
            double dCenterLocationPixelY = MercatorProjection.latitudeToPixelY(mapView.getModel().mapViewPosition.getCenter().latitude, mapSize);

            double fRightBoundLongitudePixel = dCenterLocationPixelX + (dm.widthPixels / 2);
            double fUpBoundLatitudePixel = dCenterLocationPixelY - (dm.heightPixels / 2);
            LatLong latlngRightBound = MercatorProjection.fromPixels(fRightBoundLongitudePixel, fUpBoundLatitudePixel, mapSize);

            double fLeftBoundLongitudePixel = dCenterLocationPixelX - (dm.widthPixels / 2);
            double fDownBoundLatitudePixel = dCenterLocationPixelY + (dm.heightPixels / 2);
            LatLong latlngLeftBound = MercatorProjection.fromPixels(fLeftBoundLongitudePixel, fDownBoundLatitudePixel, mapSize);

            int markerIcon = R.drawable.current;
            // The direction icon needs a compass, zoom above 14 and the fix strictly inside the
            // visible area. Otherwise the plain current-location icon is used.
            if (checkCompass() && mapView.getModel().mapViewPosition.getZoomLevel() > navigationModeZoomLevel && currentLocation != null &&
                    currentLocation.longitude < latlngRightBound.longitude && currentLocation.longitude > latlngLeftBound.longitude &&
                    currentLocation.latitude < latlngRightBound.latitude && currentLocation.latitude > latlngLeftBound.latitude) {
                markerIcon = R.drawable.direction;
            }

            // The marker is recreated on every fix. Carrying its last bearing over keeps the arrow
            // from snapping back to 0 before the next sensor event.
            float fLastBearing = 0.0f;
            if (currentMarker != null) {
                fLastBearing = currentMarker.rotation;
                mapView.getLayerManager().getLayers().remove(currentMarker);
            }
            if (userUpdateLocation && !locationUpdateLogged) {
                currentMarker = Utils.createRotatingMarker(MapActivity.this, markerIcon, currentLocation);
                mapView.getLayerManager().getLayers().add(currentMarker);
                currentMarker.rotation = fLastBearing;
                currentMarker.requestRedraw();
            } else {
                currentMarker = Utils.createRotatingMarker(MapActivity.this, markerIcon, currentLocation);
                mapView.getLayerManager().getLayers().add(currentMarker);
                currentMarker.rotation = fLastBearing;
                currentMarker.requestRedraw();
            }

            // These are scheduled before userUpdateLocation is cleared below, so the move and
            // region update still happen for this request. The region update at 600 ms runs after
            // the move at 300 ms.
            if (userUpdateLocation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This matches the layout set by changeViewToMarkLocation with a non-empty
                        // path title. In that layout the map is placed by moveMapViewPosition
                        // instead of being centered on the fix.
                        if (llViewPathParent.getVisibility() == View.VISIBLE && llBack.getVisibility() == View.VISIBLE && llLocation.getVisibility() == View.VISIBLE && llPathTitle.getVisibility() == View.VISIBLE && !tvPathTitle.getText().toString().isEmpty() && llMapView.getVisibility() == View.VISIBLE && vTabMenu.getVisibility() == View.GONE && llNearPoiView.getVisibility() == View.GONE) {
                            moveMapViewPosition();
                        } else {
                            mapView.getModel().mapViewPosition.animateTo(currentLocation);
                        }
                    }
                }, 300);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        regionUpdate(1, false);
                    }
                }, 600);
            }
        }

        // Runs once per user request. Setting locationUpdateLogged and clearing userUpdateLocation
        // stop later fixes from logging or toasting again.
        if (userUpdateLocation && !locationUpdateLogged) {
            if (!messageShowState) {
                toast(R.string.m0059);
            }

            locationUpdateLogged = true;
            userUpdateLocation = false;
            // Coordinates are narrowed to float for nearPoi, which keeps about 7 significant
            // digits.
            application.action("130", "" + nearPoi((float) lat, (float) lng), true);
        }
    }

    /**
     * Handles fixes from android.location the same way as onLocationLoad. Here a user update
     * always re-centers on the fix, whatever the layout.
     */
    @Override
    public void onLocationChanged(Location location) {
        searchingLocation = false;
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        LatLong latLong = new LatLong(lat, lng);

        if (currentLocation != null) {
            currentLocation = latLong;
        } else {
            currentLocation = latLong;
        }

        currentLocationTemp = currentLocation;

        if (userUpdateLocation && (currentLocation.longitude < 124.0 ||
                currentLocation.longitude > 132.0 ||
                currentLocation.latitude < 33.0 ||
                currentLocation.latitude > 39.0)) {
            if (!messageShowState) {
                messageShowState = true;

                toast(R.string.m0029);
            }

            application.setUserRegion(2);
            if (!application.getIsUserRegionLogged()) {
                application.setIsUserRegionLogged(true);
                application.action("410", "2," + nearPoi((float) currentLocation.latitude, (float) currentLocation.longitude), true);
            }
        } else {
            application.setUserRegion(userRegionNew());
            if (!application.getIsUserRegionLogged()) {
                application.setIsUserRegionLogged(true);
                application.action("410", userRegionNew() + ",0", true);
            }
            long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
            double dCenterLocationPixelX = MercatorProjection.longitudeToPixelX(mapView.getModel().mapViewPosition.getCenter().longitude, mapSize);
            double dCenterLocationPixelY = MercatorProjection.latitudeToPixelY(mapView.getModel().mapViewPosition.getCenter().latitude, mapSize);

            double fRightBoundLongitudePixel = dCenterLocationPixelX + (dm.widthPixels / 2);
            double fUpBoundLatitudePixel = dCenterLocationPixelY - (dm.heightPixels / 2);
            LatLong latlngRightBound = MercatorProjection.fromPixels(fRightBoundLongitudePixel, fUpBoundLatitudePixel, mapSize);

            double fLeftBoundLongitudePixel = dCenterLocationPixelX - (dm.widthPixels / 2);
            double fDownBoundLatitudePixel = dCenterLocationPixelY + (dm.heightPixels / 2);
            LatLong latlngLeftBound = MercatorProjection.fromPixels(fLeftBoundLongitudePixel, fDownBoundLatitudePixel, mapSize);

            int markerIcon = R.drawable.current;
            if (checkCompass() && mapView.getModel().mapViewPosition.getZoomLevel() > navigationModeZoomLevel && currentLocation != null &&
                    currentLocation.longitude < latlngRightBound.longitude && currentLocation.longitude > latlngLeftBound.longitude &&
                    currentLocation.latitude < latlngRightBound.latitude && currentLocation.latitude > latlngLeftBound.latitude) {
                markerIcon = R.drawable.direction;
            }

            float fLastBearing = 0.0f;
            if (currentMarker != null) {
                fLastBearing = currentMarker.rotation;
                mapView.getLayerManager().getLayers().remove(currentMarker);
            }
            if (userUpdateLocation && !locationUpdateLogged) {
                currentMarker = Utils.createRotatingMarker(MapActivity.this, markerIcon, currentLocation);
                currentMarker.rotation = fLastBearing;
                mapView.getLayerManager().getLayers().add(currentMarker);
            } else {
                currentMarker = Utils.createRotatingMarker(MapActivity.this, markerIcon, currentLocation);
                currentMarker.rotation = fLastBearing;
                mapView.getLayerManager().getLayers().add(currentMarker);
            }

            if (userUpdateLocation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getModel().mapViewPosition.animateTo(currentLocation);
                    }
                }, 300);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        regionUpdate(1, false);
                    }
                }, 600);
            }
        }

        if (userUpdateLocation && !locationUpdateLogged) {
            if (!messageShowState) {
                toast(R.string.m0059);
            }

            locationUpdateLogged = true;
            userUpdateLocation = false;
            application.action("130", String.valueOf(nearPoi((float) lat, (float) lng)), true);
        }
    }

    /**
     * Turns accelerometer and magnetometer readings into a compass bearing for the location
     * marker. No bearing exists until both sensors have reported at least once.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Copies the values because Android may reuse the event's array for later events.
            mGeomagnetic = event.values.clone();
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values.clone();
        }

        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];

            // Returns false when the readings give no valid rotation, for example near free fall.
            // The last azimut is then kept.
            boolean success = SensorManager.getRotationMatrix(R, null, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimut = orientation[0];
            }
        }

        float mAzimuth = 0.0f;
        if (azimut != null) {
            // Converts radians to degrees. getOrientation gives -π..π, so the result is -180..180;
            // π/2 becomes 90.
            mAzimuth = azimut * 360.0f / (2.0f * (float) Math.PI);
        }

        int device_default_orientation = getDeviceDefaultOrientation();

        // Sensor axes follow the device's natural orientation. On landscape-first devices the
        // bearing is turned back 90 degrees and wrapped into 0..360: 45 becomes -45, then 315.
        // Portrait devices keep the -180..180 range.
        if (device_default_orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mAzimuth -= 90;

            if (mAzimuth < 0) {
                mAzimuth += 360;
            }

            if (mAzimuth >= 360) {
                mAzimuth -= 360;
            }
        }

        // 0.0 stands for "no bearing yet", so an exact 0.0 reading leaves the marker untouched.
        // Each update also moves the marker to currentLocation.
        if (currentMarker != null && mAzimuth != 0.0f) {
            currentMarker.rotation = mAzimuth;
            currentMarker.setLatLong(currentLocation);
            currentMarker.requestRedraw();
        }
    }

    /**
     * Finds the device's natural orientation. It is landscape if the screen is landscape while
     * unrotated (0 or 180), or portrait while turned 90 or 270.
     */
    private int getDeviceDefaultOrientation() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Configuration config = res.getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Limits where the map center may go, so that at the current zoom the whole screen, minus a 44
     * dp header, stays inside longitude 124–132 and latitude 33–39.
     */
    private void updateBoundingBox() {
        // Converts 44 dp to pixels; at 480 dpi this is 44 * 3 = 132 px.
        int iHeaderHeight = (int) (44 * (dm.densityDpi / 160f));

        long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
        // Pixel Y grows southward, so latitude 33 gives the larger Y (the southern edge) and
        // latitude 39 the northern edge.
        double dDownBoundLatitudePixel = MercatorProjection.latitudeToPixelY(32.999999, mapSize);
        double dLeftBoundLongitudePixel = MercatorProjection.longitudeToPixelX(123.999999, mapSize);
        double dUpBoundLatitudePixel = MercatorProjection.latitudeToPixelY(39.000000, mapSize);
        double dRightBoundLongitudePixel = MercatorProjection.longitudeToPixelX(131.999999, mapSize);

        // Moves half a screen in from the south-west corner, so a center placed there still shows
        // only the region. The half sizes use integer division: 1081 px gives 540.
        double dCenterLocationPixelX = dLeftBoundLongitudePixel + (dm.widthPixels / 2);
        double dCenterLocationPixelY = dDownBoundLatitudePixel - (dm.heightPixels / 2) + iHeaderHeight;
        LatLong latlngLeftDownCorner = MercatorProjection.fromPixels(dCenterLocationPixelX, dCenterLocationPixelY, mapSize);

        // Same half-screen inset from the north-east corner. The header height is taken off both
        // vertical insets.
        dCenterLocationPixelX = dRightBoundLongitudePixel - (dm.widthPixels / 2);
        dCenterLocationPixelY = dUpBoundLatitudePixel + (dm.heightPixels / 2) - iHeaderHeight;
        LatLong latlngRightUpCorner = MercatorProjection.fromPixels(dCenterLocationPixelX, dCenterLocationPixelY, mapSize);

        // The inset box exists only when the region is taller than the screen at this zoom.
        // Otherwise the previous boundingBox, possibly null, is passed on unchanged.
        if (latlngRightUpCorner.latitude > latlngLeftDownCorner.latitude) {
            boundingBox = new BoundingBox(latlngLeftDownCorner.latitude, latlngLeftDownCorner.longitude, latlngRightUpCorner.latitude, latlngRightUpCorner.longitude);
        }

        mapView.getModel().mapViewPosition.setMapLimit(boundingBox);
        // Animating to the present center makes the new limit apply to the current position.
        mapView.getModel().mapViewPosition.animateTo(mapView.getModel().mapViewPosition.getCenter());

        // Compares the region's width in pixels with the screen height. With 256 px tiles at zoom
        // 7 the map is 32768 px wide and 8 degrees is about 728 px, so on a 1920 px screen this
        // zooms in one level.
        if (dRightBoundLongitudePixel - dLeftBoundLongitudePixel < dm.heightPixels) {
            mapView.getModel().mapViewPosition.zoomIn();
        }
    }

    public void clearMenuBadge() {
        application.setNewMenuBadge("1");

        llBadgeNew.setVisibility(View.GONE);
    }

    public void clearTabBarBadge() {
        application.setNewRecommendTapbarMenu("1");
    }

    /**
     * Shows one long toast at a time across the app. While the shared flag is set, further
     * messages are dropped, not queued. The 3500 ms delay equals Toast.LENGTH_LONG.
     */
    private void toast(@StringRes int nResId) {
        if (!application.getIsToasting()) {
            application.setIsToasting(true);

            Toast.makeText(this, res.getString(nResId), Toast.LENGTH_LONG).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toastEnd();
                }
            }, 3500);
        }
    }

    private void toastEnd() {
        application.setIsToasting(false);
    }

    /**
     * Trimmed, so input of only spaces returns an empty string.
     */
    public String getSearchText() {
        return etSearch.getText().toString().trim();
    }

    public DataTable getPublicPath() {
        return publicPath;
    }

    public DataTable getPublicPathStarts() {
        return publicPathStarts;
    }

    public DataTable getPublicPathEnds() {
        return publicPathEnds;
    }

    public Map<Integer, VertexQueue> getPublicPathResultAll() {
        return publicPathResultAll;
    }

    public Map<Integer, VertexQueue> getPublicPathResultAllT() {
        return publicPathResultAllT;
    }

    public DataTable getPublicPathBusStarts() {
        return publicPathBusStarts;
    }

    public DataTable getPublicPathBusEnds() {
        return publicPathBusEnds;
    }

    public DataTable getPublicPathBusResultAll() {
        return publicPathBusResultAll;
    }

    public DataTable getPlanRouteList() {
        return planRouteList;
    }

    public DataTable getFavorite() {
        return favorite;
    }

    /**
     * With isNearPoiViewClicked set, the near-POI layout is restored instead of this default one.
     */
    public void changeViewToMapActivityDefault() {
        if (isNearPoiViewClicked) {
            changeViewToOnNearPoiViewClicked();
        } else {
            llLeftMenuParent.setVisibility(View.VISIBLE);
            llBack.setVisibility(View.GONE);
            llLocation.setVisibility(View.VISIBLE);
            llSearch.setVisibility(View.VISIBLE);
            llPathTitle.setVisibility(View.GONE);
            vPathTitleMargin.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
            llMapView.setVisibility(View.VISIBLE);
            llNearPoiView.setVisibility(View.VISIBLE);
            llPathView.setVisibility(View.VISIBLE);
            llSearchList.setVisibility(View.GONE);
            lvSearch.setVisibility(View.GONE);
            hsCategory.setVisibility(View.GONE);
            lvPublicPath.setVisibility(View.GONE);
            llPublicPathDetail.setVisibility(View.GONE);
            vTabMenu.setVisibility(View.VISIBLE);
            llViewPathParent.setVisibility(View.GONE);
        }
    }

    public void changeViewToMarkLocation() {
        llLeftMenuParent.setVisibility(View.GONE);
        llBack.setVisibility(View.VISIBLE);
        llLocation.setVisibility(View.VISIBLE);
        llSearch.setVisibility(View.GONE);
        llPathTitle.setVisibility(View.VISIBLE);
        vPathTitleMargin.setVisibility(View.GONE);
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
        llViewPathParent.setVisibility(View.VISIBLE);
    }

    public void changeViewToOnSearchPathClicked() {
        llLeftMenuParent.setVisibility(View.GONE);
        llBack.setVisibility(View.VISIBLE);
        llLocation.setVisibility(View.GONE);
        llSearch.setVisibility(View.GONE);
        llPathTitle.setVisibility(View.VISIBLE);
        vPathTitleMargin.setVisibility(View.VISIBLE);
        // Only this layout sets vSearchShadow; the other layouts leave it as it was.
        vSearchShadow.setVisibility(View.VISIBLE);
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
    }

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
    public double publicDuration(double distanceKm, int mode){
        double duration = 0;

        // Only whether mode is zero matters here; its value never enters the result.
        if(mode==0){
            // 최소 1을 반환
            if(distanceKm > 1){
                // This multiplies distanceKm by 22.5, so 2.0 gives 45.
                duration = distanceKm*1.5*0.015*1000;
                if(duration < 1)
                    duration = 1;
            } else {
                // This multiplies distanceKm by 18.75, so 0.02 gives 0.375, which the floor raises to
                // 1. Any negative distanceKm also comes back as 1.
                duration = distanceKm*1.25*0.015*1000;
                if(duration < 1)
                    duration = 1;
            } // end if - else
        } else {
            // 0.8 이하이면 0 반환
            if(distanceKm > 0.8){
                // This multiplies distanceKm by 3, so 1.0 gives 3.0.
                duration = distanceKm*1.5*0.002*1000;
            } // end if
        } //end if - else

        return duration;
    } // end publicDuration
} // end MapActivity class
