package net.torbeza.tour.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapNearPoiViewAdapter;
import net.torbeza.tour.adapter.MapPublicPathAdapter;
import net.torbeza.tour.adapter.MapRecentWordAdapter;
import net.torbeza.tour.adapter.MapSearchAdapter;
import net.torbeza.tour.adapter.MapSearchAutoCompleteAdapter;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.widget.CommonMarker;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * The no-argument BitmapDrawable constructor used for the popup backgrounds is deprecated, which
 * is why deprecation warnings are suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {
    /**
     * dataChange, the menu handlers and the logging methods all call into this, so it must be set
     * before any of them run.
     */
    public Application application = null;

    private PopupWindow popupMainMenu = null;
    /**
     * This one field is shared by showVersion and showVersionLanguageSetting, so at most one of
     * those two popups can be open at a time.
     */
    private PopupWindow popupVersion = null;
    private View popupMainMenuView = null;
    private View popupVersionView = null;

    private MapPublicPathAdapter mapPublicPathAdapter = null;

    private EditText etSearch = null;

    private LinearLayout llLeftMenuParent = null;
    private TextView tvPath = null;

    private View vTabMenu = null;

    private MapSearchAdapter searchAdapter = null;
    private MapRecentWordAdapter recentWordAdapter = null;
    private MapSearchAutoCompleteAdapter searchAutoCompleteAdapter = null;
    private MapNearPoiViewAdapter nearPoiViewAdapter = null;

    private String addressSearchText = "";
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

    private DataTable pois = null;
    private byte[] poiLocs = null;
    private byte[] stationExits = null;
    private byte[] busStations = null;

    private DataTable search = null;

    /**
     * While true, the next matching search with results is recorded as a recent word; it is then
     * cleared so the word is recorded only once.
     */
    private boolean recentKeywordLogState = false;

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

    private CommonMarker searchMarker = null;
    /**
     * Used to convert dp to pixels for the menu offset, so it must be set before showMainMenu
     * runs.
     */
    private DisplayMetrics dm = null;
    private LatLong searchLocation = null;

    /**
     * Filled by dataChange. The popup methods declare their own local res, which hides this field
     * inside them.
     */
    private Resources res = null;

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

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", 0);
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

                SharedPreferences userSettings = getSharedPreferences("UserInfo", 0);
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

}
