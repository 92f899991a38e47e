package net.torbeza.tour.activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import java.util.ArrayList;
import java.util.List;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.CaptionMarker;
import net.torbeza.tour.widget.CommonMarker;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * 지도 화면 데이터 처리
 *
 */
public class MapActivity extends MapBaseActivity implements
		XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {

	public Application application = null;

	/**
	 * 장소 데이터
	 */
	private DataTable pois = null;

	private DisplayMetrics dm = null;

	private Resources res = null;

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
		email.addFlags(0x00080000);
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
					// Column 0 must parse as an int, or Integer.valueOf throws.
					DataRow poi = (DataRow) pois.get(getPoiIndexWithPoiLocIndex(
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

				Rectangle r1 = (Rectangle) application.getCommonMarkerArea().get(i);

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

			Rectangle r1 = (Rectangle) application.getCommonMarkerArea().get(i);

			if( r1.intersects(r))
				return false;
		}

		for(int i = 0; i < application.getCaptionMarkerArea().size();i++) {

			Rectangle r1 = (Rectangle) application.getCaptionMarkerArea().get(i);

			if( r1.intersects(r))
				return false;
		}

		application.getCaptionMarkerArea().add(r);

		return true;
	}
}
