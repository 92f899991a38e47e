package net.torbeza.tour.activity;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.webservice.WebServiceParam;
import net.torbeza.tour.widget.CommonMarker;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

public class MapActivity extends MapBaseActivity implements	XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {
	public Application application = null;
	private DataTable pois = null;
	private byte[] poiLocs = null;
	private ArrayList<String> walkingRouteFormat = null;
	private CommonMarker searchMarker = null;
	private DisplayMetrics dm = null;
	private Polyline polyline = null;
	private Polyline planRoutePath = null;
	private DataTable planRouteList = null;
	private ProgressDialog progressDialog = null;
                private float startLat = 0.0f;
                private float startLon = 0.0f;
                private float endLat = 0.0f;
                private float endLon = 0.0f;
                private String startPoiId = "";
                private String endPoiId = "";
                private String busStartPoiId = "";
                private String busEndPoiId = "";
                private float busStartLat = 0.0f;
                private float busStartLon = 0.0f;
                private float busEndLat = 0.0f;
                private float busEndLon = 0.0f;
                private String metroStartPoiId = "";
                private String metroEndPoiId = "";
                private float metroStartLat = 0.0f;
                private float metroStartLon = 0.0f;
                private float metroEndLat = 0.0f;
                private float metroEndLon = 0.0f;
	private boolean publicWalkingPath = false;
	private Resources res = null;

	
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
}
