package net.torbeza.tour.activity;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.view.ScaleGestureDetector;
import java.util.ArrayList;
import net.torbeza.tour.utility.PoiItem;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * Location, sensor and render-theme menu callbacks all arrive on this activity instance.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener,
		SensorEventListener {

	private static final int TYPE_ROUTE_PLAIN = 1000;
	private static final int TYPE_ROUTE_EXCHANGE = 1001;
	private static final int TYPE_ROUTE_METRO = 1002;
	private static final int TYPE_FAVORITE_TOP = 1003;
	private static final int TYPE_FAVORITE_BOTTOM = 1004;
	private static final int UPDATE_TIME = 2000;

	//PoiItem 정보 변수
	private ArrayList<PoiItem> arrayItems;

	private ScaleGestureDetector gestureDetector;

	private SensorManager mSensorManager;

	/**
	 * A boxed Float stays null until it is first assigned, so any reader must allow for no heading
	 * yet.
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
}
