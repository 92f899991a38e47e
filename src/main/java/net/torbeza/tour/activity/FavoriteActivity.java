/*
 * Shows the saved favorite places for the user's current city in a list and sends actions on them
 * to the map, path, POI-detail and bus-station screens. Rows are read from the tb_favorite table
 * into the favorite table, which is refilled in place on each resume and after each delete.
 * Lookups in the shared pois table and the busStations byte array decide whether a favorite opens
 * as a known POI or by its own coordinates. makePlan orders the selected favorites with TSPEngine
 * before the map activity draws the route. A menu button opens popups for the main menu, version,
 * language and a share chooser.
 */
package net.torbeza.tour.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.FavoriteAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.TSPEngine;
import net.torbeza.tour.utility.Utils;

public class FavoriteActivity extends BaseActivity {
    /**
     * Each dismiss written in this class also sets its field back to null. showMainMenu,
     * showVersion and showVersionLanguageSetting treat a non-null field as open and close it
     * instead of showing a new one.
     */
    private PopupWindow popupDeleteConfirm = null;
    private PopupWindow popupMainMenu = null;
    private PopupWindow popupVersion = null;

    private View popupDeleteConfirmView = null;
    private View popupMainMenuView = null;
    private View popupVersionView = null;

    private TextView tvFavoriteTitle = null;
    private LinearLayout llLeftMenuParent = null;
    private LinearLayout llFavoriteRoot = null;
    private RecyclerView rvFavorite = null;

    private FavoriteAdapter favoriteAdapter = null;
    /**
     * Rows are matched by column 0, the POI id as text. Column 3 is compared with "10" to send a
     * POI to the bus-station screen, and column 4 is parsed and tested for zero in viewLocation
     * and viewPath.
     */
    private DataTable pois = null;
    /**
     * Each row holds strings in a fixed order: 0 title, 1 description, 2 longitude, 3 latitude, 4
     * POI id, 5 favorite_seq, 6 favorite_select, matching the select list in loadFavoriteFromDb.
     * It is created once in onCreate and then only cleared and refilled, never reassigned.
     */
    private DataTable favorite = null;
    /**
     * Packed 20-byte records. viewMoreInfo reads the first two little-endian ints of each record
     * as a station id and a POI index.
     */
    private byte[] busStations = null;
    private LinearLayout llMapTab = null;
    private LinearLayout llMetroTab = null;
    private LinearLayout llBusTab = null;
    private LinearLayout llFavoriteTab = null;
    private LinearLayout llRecommendTab = null;

    private Resources res = null;
    private View vTabMenu = null;

    /**
     * Created once in onCreate and reused by every makePlan call. dismissProgress closes it.
     */
    private ProgressDialog progressDialog = null;

    public boolean markLocationFlag = false;

    /**
     * Registers with the application before anything else. If the application has no POI or
     * bus-station data yet, the activity clears its log state and finishes before any view is
     * touched. Past that check, pois and busStations are non-null at creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_activity);
        res = Utils.getCurrentLocaleResources(this);
        application.setFavoriteActivity(this);
        pois = application.getPois();
        favorite = new DataTable();
        busStations = application.getBusStations();
        // Returning right after finish() skips all view setup, so none of the listeners below
        // exist on this path.
        if (pois == null || busStations == null) {
            setLogState(false);
            finish();
            return;
        }
        tvFavoriteTitle = (TextView) findViewById(R.id.tvFavoriteTitle);
        llFavoriteRoot = (LinearLayout) findViewById(R.id.llFavoriteRoot);

        rvFavorite =(RecyclerView) findViewById(R.id.rvFavorite);
        // Any touch on the list first hides the pre-delete buttons. Returning false leaves the
        // event to the RecyclerView, so scrolling and item clicks still work.
        rvFavorite.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                favoriteAdapter.hidePreDeleteBtns();
                return false;
            }
        });
        tvFavoriteTitle.setText(res.getString(R.string.m0042));
        favoriteAdapter = new FavoriteAdapter(this);
        rvFavorite.setAdapter(favoriteAdapter);
        rvFavorite.requestLayout();

        // Each tab selects menu index 0 to 4 on the main activity and logs an action code. The log
        // state is cleared and the tab changed only when a main activity is registered, but the
        // action is logged either way.
        vTabMenu = findViewById(R.id.tab_menu);
        llMapTab = (LinearLayout) vTabMenu.findViewById(R.id.llMapTap);
        llMapTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(0);
                }
                application.action("440", "3", true);
                favoriteAdapter.hidePreDeleteBtns();
            }
        });
        // Tapping empty space on the screen root also collapses the delete buttons.
        llFavoriteRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteAdapter.hidePreDeleteBtns();
            }
        });
        llMetroTab = (LinearLayout) vTabMenu.findViewById(R.id.llMetroTap);
        llMetroTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(1);
                }
                application.action("441", "3", true);
                favoriteAdapter.hidePreDeleteBtns();
            }
        });
        llBusTab = (LinearLayout) vTabMenu.findViewById(R.id.llBusTap);
        llBusTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(2);
                }
                application.action("442", "3", true);
                favoriteAdapter.hidePreDeleteBtns();
            }
        });
        // The favorite tab is drawn with the highlight color and icon. Unlike the other tabs, its
        // listener leaves the delete buttons as they are.
        llFavoriteTab = (LinearLayout) vTabMenu.findViewById(R.id.llFavoriteTap);
        ((TextView) vTabMenu.findViewById(R.id.tvFavoriteTap)).setTextColor(res.getColor(R.color.MainColor));
        ((ImageView) vTabMenu.findViewById(R.id.ivFavorite)).setImageResource(R.drawable.n_btn_favorite);
        llFavoriteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(3);
                }
                application.action("443", "3", true);
            }
        });
        llRecommendTab = (LinearLayout) vTabMenu.findViewById(R.id.llRecommendTap);
        llRecommendTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(4);
                }
                application.action("444", "3", true);
                favoriteAdapter.hidePreDeleteBtns();
            }
        });

        // The menu button toggles the main-menu popup.
        llLeftMenuParent = (LinearLayout)findViewById(R.id.llLeftMenuParent);
        llLeftMenuParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainMenu();
            }
        });
        progressDialog = new ProgressDialog(this);
        // After 100 ms the map activity, if one is registered, gets cancelFavorite(). Posting to
        // the handler makes the call run after onCreate has returned, not during it.
        Handler handler = new Handler();
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                if (application.getMapActivity() != null) application.getMapActivity().cancelFavorite();
            }
        };
        handler.postDelayed(worker, 100);
        // dataChange replaces the adapter created above. It must run after vTabMenu is assigned, because
        // it writes the tab labels through vTabMenu.
        dataChange();
    }

    /**
     * Reloads from the database on every resume, so favorites added or removed on other screens
     * appear when the user comes back. onCreate does not load rows itself; the first load happens
     * in the onResume that follows it.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadFavoriteFromDb();
    }

    /**
     * Open popups are dismissed so no popup window outlives the activity. The application's
     * reference is cleared so it stops handing this destroyed instance to other screens.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (popupDeleteConfirm != null) {
            popupDeleteConfirm.dismiss();
            popupDeleteConfirm = null;
        }
        if (popupMainMenu != null) {
            popupMainMenu.dismiss();
            popupMainMenu = null;
        }
        if (popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
        }
        application.setFavoriteActivity(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setLogState(false);
    }

    /**
     * Lets other code close the dialog that makePlan opened. Dialog.dismiss does nothing when the
     * dialog is not showing.
     */
    public void dismissProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Reads all favorites for the user's city, sorted by title, into a temporary table first. The
     * shared favorite table is cleared and refilled only after the cursor and database are closed.
     * An exception while reading therefore leaves the previous rows in place.
     */
    private void loadFavoriteFromDb() {
        DataTable favoriteTemp = new DataTable();

        // load data
        DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.rawQuery("select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq, favorite_select" + " from tb_favorite" + " where city_id=" + application.getUserCity() + " order by favorite_title", null);
        while (cursor.moveToNext()) {
            DataRow row = new DataRow();

            row.add(cursor.getString(0));
            row.add(cursor.getString(1));
            // Coordinates are read as doubles and stored as decimal text, so callers parse them
            // back with Float.parseFloat. For example, 37.5665 is stored as "37.5665".
            row.add(String.valueOf(cursor.getDouble(2)));
            row.add(String.valueOf(cursor.getDouble(3)));
            row.add(cursor.getString(4));
            row.add(cursor.getString(5));
            row.add(cursor.getString(6));

            favoriteTemp.add(row);
        }

        cursor.close();

        db.close();
        favorite.clear();
        if (favoriteTemp.size() > 0) favorite.addAll(favoriteTemp);
        // The adapter's getData runs only after favorite holds the new rows.
        favoriteAdapter.getData();
    }

    /**
     * Builds a new full-screen confirmation popup on every call; position is a row index into
     * favorite. Tapping the backdrop or Cancel only closes it. OK closes it, deletes that row
     * through removeFavorite, then asks the adapter to hide the delete button on the given row
     * views.
     */
    public void removeFavoriteConfirm(final int position, final TextView tvBtnDeleteFavorite, final LinearLayout llFavoriteParent) {
        popupDeleteConfirmView = View.inflate(this, R.layout.favorite_delete_confirm, null);
        popupDeleteConfirm = new PopupWindow(popupDeleteConfirmView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        ViewGroup vg = (ViewGroup) popupDeleteConfirmView.findViewById(R.id.llMenuParent);
        Button btCancel = (Button) popupDeleteConfirmView.findViewById(R.id.btCancel);
        Button btOK = (Button) popupDeleteConfirmView.findViewById(R.id.btOK);
        TextView tvDeleteFavorite = (TextView) popupDeleteConfirmView.findViewById(R.id.tvDeleteFavorite);
        tvDeleteFavorite.setText(res.getString(R.string.m0056));
        vg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;
            }
        });
        btCancel.setText(res.getText(R.string.m0020));
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDeleteConfirm.dismiss();
                popupDeleteConfirm = null;
                // The delete and reload happen before hideDeleteBtn, so the adapter works on the
                // already reloaded list.
                removeFavorite(position);
                favoriteAdapter.hideDeleteBtn(tvBtnDeleteFavorite, llFavoriteParent);
            }
        });
        btOK.setText(res.getText(R.string.m0026));
        popupDeleteConfirm.showAtLocation(rvFavorite, Gravity.CENTER, 0, 0);
    }

    /**
     * Opens a favorite on the map tab. When poiId > 0 and the matching pois row has column 4 equal
     * to zero, it is shown as that POI by index. Every other case, including an id missing from
     * pois, uses the favorite's own title, latitude (column 3) and longitude (column 2). Whenever
     * that fallback is taken, index must be a valid row of favorite.
     */
    public void viewLocation(int poiId, int index) {
        if (application.getMainActivity() != null) {
            setLogState(false);
            application.getMainActivity().menuSelect(0);
        }
        if (poiId > 0) {
            // Linear search by id text. For example, poiId 42 matches the first row whose column 0
            // is "42", and poiIndex stays -1 when no row matches.
            int poiIndex = -1;
            for (int loop = 0; loop < pois.size(); loop++) {
                if (pois.get(loop).get(0).equals(String.valueOf(poiId))) {
                    poiIndex = loop;
                    break;
                }
            }
            // The POI branch needs both a match and a zero in column 4. A match with any other
            // value is handled exactly as if nothing had matched.
            if (poiIndex >= 0 && Float.parseFloat(pois.get(poiIndex).get(4)) == 0) {
                application.action("111", String.valueOf(poiId), true);
                if (application.getMapActivity() != null) {
                    application.getMapActivity().viewLocation(poiIndex, -1, 2);
                    application.getMapActivity().changeViewToMarkLocation();
                }
            } else {
                float lat = Float.parseFloat(favorite.get(index).get(3));
                float lon = Float.parseFloat(favorite.get(index).get(2));
                String title = favorite.get(index).get(0);
                application.action("111", "", true);
                if (application.getMapActivity() != null) {
                    application.getMapActivity().viewLocationLatLon(title, lat, lon, 2);
                    application.getMapActivity().changeViewToMarkLocation();
                }
            }
        } else {
            float lat = Float.parseFloat(favorite.get(index).get(3));
            float lon = Float.parseFloat(favorite.get(index).get(2));
            String title = favorite.get(index).get(0);
            application.action("111", "", true);
            if (application.getMapActivity() != null) {
                application.getMapActivity().viewLocationLatLon(title, lat, lon, 2);
                application.getMapActivity().changeViewToMarkLocation();
            }
        }
        // The map tab is selected again after the map activity has been pointed at the location.
        if (application.getMainActivity() != null) {
            setLogState(false);
            application.getMainActivity().menuSelect(0);
        }
    }

    /**
     * Makes the same POI-or-coordinates choice as viewLocation but asks the map activity for a
     * path. In the coordinate case the favorite's title is passed both as the destination name and
     * as the last argument. Action "181" carries the POI id only in the POI branch.
     */
    public void viewPath(int poiId, int index) {
        setLogState(false);
        if (poiId > 0) {
            int poiIndex = -1;
            for (int loop = 0; loop < pois.size(); loop++) {
                if (pois.get(loop).get(0).equals(String.valueOf(poiId))) {
                    poiIndex = loop;
                    break;
                }
            }
            if (poiIndex >= 0 && Float.parseFloat(pois.get(poiIndex).get(4)) == 0) {
                application.action("181", String.valueOf(poiId), true);
                if (application.getMapActivity() != null) application.getMapActivity().viewPathIndex(poiIndex, -1);
                return;
            }
            float lat = Float.parseFloat(favorite.get(index).get(3));
            float lon = Float.parseFloat(favorite.get(index).get(2));
            String title = favorite.get(index).get(0);
            application.action("181", "", true);
            if (application.getMapActivity() != null) application.getMapActivity().viewPath(title, lat, lon, title);
            return;
        } else {
            float lat = Float.parseFloat(favorite.get(index).get(3));
            float lon = Float.parseFloat(favorite.get(index).get(2));
            String title = favorite.get(index).get(0);
            application.action("181", "", true);
            if (application.getMapActivity() != null) application.getMapActivity().viewPath(title, lat, lon, title);
            return;
        }
    }

    /**
     * Opens the detail screen for a favorite that refers to a POI; a poiId of zero or less shows
     * the m0057 toast. If the id is not in pois, fLat and fLon are looked up on the map activity
     * as a fallback. POIs whose column 3 is "10" go to BusStationActivity and all others to
     * MapPoiActivity.
     */
    public void viewMoreInfo(int poiId, int index, float fLat, float fLon) {
        if (poiId > 0) {
            int poiIndex = -1;
            for (int loop = 0; loop < pois.size(); loop++) {
                if (pois.get(loop).get(0).equals(String.valueOf(poiId))) {
                    poiIndex = loop;
                    break;
                }
            }
            // The fallback replaces poiIndex only when the returned location index is greater than
            // zero.
            if (poiIndex < 0) {
                int poiLocIndex = application.getMapActivity().searchPoiLocIndex(fLat, fLon);
                if (poiLocIndex > 0) poiIndex = application.getMapActivity().getPoiIndexWithPoiLocIndex(poiLocIndex);
            }
            if (poiIndex < 0) {
                toast(R.string.m0057);
                return;
            }
            // The value "10" routes to the bus-station screen; every other value falls through to
            // the POI detail screen.
            if (pois.get(poiIndex).get(3).equals("10")) {
                int busStationId = 0;
                // Each 20-byte record is wrapped at its own offset. The first getInt reads bytes 0
                // to 3 as the station id and the second reads bytes 4 to 7, which are compared
                // with poiIndex. With 60 bytes the loop checks offsets 0, 20 and 40, and trailing
                // bytes short of a full record are skipped. busStationId is reset to 0 on each
                // miss, so after the loop it is nonzero only when a record matched with a nonzero
                // id.
                for (int loop = 0; loop < busStations.length / 20; loop++) {
                    ByteBuffer buf = ByteBuffer.wrap(busStations, loop * 20, 20);
                    busStationId = buf.order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if (poiIndex == buf.order(ByteOrder.LITTLE_ENDIAN).getInt()) {
                        break;
                    } else {
                        busStationId = 0;
                    }
                }
                // When no station matches, the method ends silently with no toast.
                if (busStationId != 0) {
                    setLogState(false);
                    application.action("724", pois.get(poiIndex).get(0), true);
                    Intent i = new Intent(this, BusStationActivity.class);
                    // The station id is passed as a string extra and is also stored on the
                    // application as the latest station.
                    i.putExtra("stationId", String.valueOf(busStationId));

                    application.setLatestStationId(busStationId);
                    startActivity(i);
                }
                return;
            }
            // The action is logged and the log state cleared before the location check below, so
            // both also happen when that check fails.
            application.action("121", String.valueOf(poiId), true);
            setLogState(false);
            Intent i = new Intent(this, MapPoiActivity.class);
            // poiIndex is passed as a string extra. poiLocIndex is passed as an int and is looked
            // up from the favorite row's own latitude and longitude, not from fLat and fLon.
            i.putExtra("poiIndex", String.valueOf(poiIndex));
            int poiLocIndex =
                    application.getMapActivity().searchPoiLocIndex(
                            Float.valueOf(favorite.get(index).get(3)),
                            Float.valueOf(favorite.get(index).get(2))
                    );
            // A negative location index stops here with the m0057 toast, and the activity is not
            // started.
            if (poiLocIndex < 0) {
                toast(R.string.m0057);
                return;
            }
            i.putExtra("poiLocIndex", poiLocIndex);

            startActivity(i);
            return;
        } else {
            toast(R.string.m0057);
            return;
        }
    }

    /**
     * Deletes only rows with a positive favorite_seq and ignores the rest. After the delete, the
     * list is reloaded from the database, which also refreshes the adapter. The map activity, if
     * registered, then gets regionUpdate(2, true).
     */
    private void removeFavorite(int index) {
        int favoriteSeq = Integer.parseInt(favorite.get(index).get(5));
        if (favoriteSeq > 0) {
            String title = favorite.get(index).get(0);
            String desc = favorite.get(index).get(1);
            String lat = favorite.get(index).get(3);
            String lon = favorite.get(index).get(2);
            // Commas in the title and description become spaces, so the logged value is exactly
            // two comma-separated fields. For example, title "Cafe, Main" and description "Open"
            // log as "Cafe  Main,Open".
            application.action("310", title.replace(",", " ") + "," + desc.replace(",", " "), true);
            DatabaseHelper helper = new DatabaseHelper(this, "tour.db");
            SQLiteDatabase db = helper.getWritableDatabase();
            // The row is matched by favorite_seq alone, not by city.
            db.execSQL("delete from tb_favorite where favorite_seq=" + favoriteSeq);
            db.close();
            loadFavoriteFromDb();
            if (application.getMapActivity() != null) application.getMapActivity().regionUpdate(2, true);
        }
    }

    /**
     * Plans a route through the favorites whose favorite_select column parses above zero; fewer
     * than two such rows shows the m0159 toast and stops. The selected rows start in the title
     * order set by loadFavoriteFromDb, and TSPEngine reorders them. The map activity then draws
     * the route while the progress dialog is up, and the map tab is selected.
     */
    public void makePlan() {
        // TSPEngine 실행
        TSPEngine tspEngine = new TSPEngine();

        // 선택된 항목만 필터링
        DataTable selectedFavorite = new DataTable();
        for (int loop = 0; loop < favorite.size(); loop++) {
            if (Integer.parseInt(favorite.get(loop).get(6)) > 0) {
                selectedFavorite.add(favorite.get(loop));
            }
        }
        if (selectedFavorite.size() < 2) {
            toast(R.string.m0159);
            return;
        }
        // Builds a symmetric distance matrix: the diagonal is 0, the upper triangle is computed,
        // and each lower cell copies its mirror. The copy works because row loop2 is finished
        // before row loop1 > loop2 is filled. Values are Utils.distFrom, called with latitude then
        // longitude of each point, scaled by 1000 and truncated to int; for example, 1.2345
        // becomes 1234.
        int[][] location = new int[selectedFavorite.size()][selectedFavorite.size()];
        for (int loop1 = 0; loop1 < selectedFavorite.size(); loop1++) {
            for (int loop2 = 0; loop2 < selectedFavorite.size(); loop2++) {
                if (loop1 == loop2) {
                    location[loop1][loop2] = 0;
                } else if (loop1 > loop2) {
                    location[loop1][loop2] = location[loop2][loop1];
                } else {
                    float dist = Utils.distFrom(Float.parseFloat(selectedFavorite.get(loop1).get(3)), Float.parseFloat(selectedFavorite.get(loop1).get(2)), Float.parseFloat(selectedFavorite.get(loop2).get(3)), Float.parseFloat(selectedFavorite.get(loop2).get(2)));
                    location[loop1][loop2] = (int) (dist * 1000);
                }
            }
        }
        // indices lists positions in selectedFavorite in visiting order, and changedFavorite
        // copies the rows in that order. For example, {2, 0, 1} yields rows 2, 0 and 1.
        int[] indices = tspEngine.getShortestHamiltonianPath(location);
        DataTable changedFavorite = new DataTable();
        for (int loop = 0; loop < indices.length; loop++) {
            changedFavorite.add(selectedFavorite.get(indices[loop]));
        }
        // The dialog is shown only when a map activity exists to draw the route. setContentView
        // comes after show because the dialog builds its default content when first shown, which
        // would replace a layout set earlier.
        if (application.getMapActivity() != null) {
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_progress);
            application.getMapActivity().viewPlanRoute(changedFavorite);
        }
        if (application.getMainActivity() != null) {
            setLogState(false);
            application.getMainActivity().menuSelect(0);
        }
    }

    /**
     * Toggles the main menu: calling again while popupMainMenu is set closes it and returns. The
     * background drawable together with setOutsideTouchable lets a tap outside the popup close it.
     */
    private void showMainMenu() {
        if (popupMainMenu != null) {
            popupMainMenu.dismiss();
            popupMainMenu = null;
            return;
        }
        application.action("430", "4", true);
        popupMainMenuView = View.inflate(this, R.layout.popup_main_menu, null);
        popupMainMenu = new PopupWindow(popupMainMenuView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupMainMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMainMenu.setOutsideTouchable(true);
        LinearLayout llMainMenuParent = (LinearLayout) popupMainMenuView.findViewById(R.id.llMainMenuParent);
        LinearLayout llPath = (LinearLayout) popupMainMenuView.findViewById(R.id.llPath);
        LinearLayout llMapTab = (LinearLayout) popupMainMenuView.findViewById(R.id.llMapTap);
        LinearLayout llMetroTab = (LinearLayout) popupMainMenuView.findViewById(R.id.llMetroTap);
        LinearLayout llBusTab = (LinearLayout) popupMainMenuView.findViewById(R.id.llBusTap);
        LinearLayout llFavoriteTab = (LinearLayout) popupMainMenuView.findViewById(R.id.llFavoriteTap);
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

        // The four tab shortcuts in the menu layout are hidden, though their listeners below are
        // still attached.
        llMapTab.setVisibility(View.GONE);
        llMetroTab.setVisibility(View.GONE);
        llBusTab.setVisibility(View.GONE);
        llFavoriteTab.setVisibility(View.GONE);

        llMainMenuParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
            }
        });
        // The path entry opens MapPathActivity with an empty end title and "0" as end latitude and
        // longitude, all passed as strings.
        llPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                setLogState(false);
                Intent intent = new Intent(FavoriteActivity.this, MapPathActivity.class);
                intent.putExtra("endTitle", "");
                intent.putExtra("endLat", "0");
                intent.putExtra("endLon", "0");
                startActivity(intent);
                application.action("431", "3", true);
            }
        });
        llMapTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                if (application.getMainActivity() != null) {
                    application.getMainActivity().menuSelect(0);
                }
                application.action("432", "3", true);
            }
        });
        llMetroTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(1);
                }
                application.action("433", "3", true);
            }
        });
        llBusTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(2);
                }
                application.action("434", "3", true);
            }
        });
        llFavoriteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                if (application.getMainActivity() != null) {
                    setLogState(false);
                    application.getMainActivity().menuSelect(3);
                }
                application.action("435", "3", true);
            }
        });
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                onShare();
                application.action("436", "3", true);
            }
        });
        // The language entry opens the language chooser whatever getMarketType returns.
        llLanguageSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                if (application.getMarketType() > 1) {
                    showVersionLanguageSetting();
                } else {
                    showVersionLanguageSetting();
                }
                application.action("438", "3", true);
            }
        });
        llVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                application.action("439", "3", true);
                showVersion();
            }
        });

        tvVersion.setText(res.getString(R.string.m0036) + " 2.8.6");
        tvMetro.setText(res.getString(R.string.m0001));
        tvMetroSub.setText(res.getString(R.string.m0064));
        tvFavorite.setText(res.getString(R.string.m0055));
        tvLanguageTitle.setText(res.getString(R.string.m0101));
        tvLanguage.setText(res.getString(R.string.m0101));

        Integer.parseInt(getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("recommendState", "0"));
        // The rate entry is made visible whatever the stored recommendState is.
        llRecommendParent.setVisibility(View.VISIBLE);

        llRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMainMenu != null) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                }
                application.action("603", "", true);
                // Rating stores recommendState "3" in the UserInfo preferences, then opens the
                // store details page for this app's own package name.
                SharedPreferences.Editor editor = getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
                editor.putString("recommendState", "3");
                editor.apply();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(i);
                application.action("437", "3", true);
            }
        });
        int toStatusBar = Utils.getTopStatusBarHeight(this);
        int main = (toStatusBar > 0) ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 67, dm) : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, dm);
        // The menu is placed 67 dp down from the top-left of the window; on a screen with density
        // 2.0 that is 134 px. llLeftMenuParent only supplies the window the popup attaches to.
        int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 67, dm);
        popupMainMenu.setAnimationStyle(R.style.mainMenu2);
        popupMainMenu.showAtLocation(llLeftMenuParent, Gravity.TOP | Gravity.LEFT, 0, y);
    }

    /**
     * Shows the version popup. It shares popupVersion with the language popup, so calling either
     * while the other is open only closes the open one.
     */
    private void showVersion() {
        if (popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
            return;
        }
        popupVersionView = View.inflate(this, R.layout.version_popup, null);
        popupVersion = new PopupWindow(popupVersionView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popupVersion.setBackgroundDrawable(new BitmapDrawable());
        popupVersion.setOutsideTouchable(true);

        LinearLayout llVersionParent = (LinearLayout) popupVersionView.findViewById(R.id.llVersionParent);
        TextView tvTitle = (TextView) popupVersionView.findViewById(R.id.tvTitle);
        Button btOK = (Button) popupVersionView.findViewById(R.id.btOK);

        llVersionParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
            }
        });
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
            }
        });
        btOK.setText(res.getText(R.string.m0015));
        tvTitle.setText(res.getText(R.string.m0036));
        ((TextView) popupVersionView.findViewById(R.id.tvVersionCode)).setText(res.getString(R.string.m0036) + " 2.8.6");
        popupVersion.showAtLocation(rvFavorite, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the language chooser. Each language button closes the popup and passes a code to
     * application.languageChange: "1" Korean, "2" Chinese, "3" Taiwan, "4" English and "5"
     * Japanese. These are the same codes onShare maps to URL suffixes. Cancel and the backdrop
     * both only close the popup and log action "420".
     */
    private void showVersionLanguageSetting() {
        if (popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
            return;
        }
        popupVersionView = View.inflate(this, R.layout.language_setting_popup, null);
        popupVersion = new PopupWindow(popupVersionView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popupVersion.setBackgroundDrawable(new BitmapDrawable());
        popupVersion.setOutsideTouchable(true);
        LinearLayout llVersionParent = (LinearLayout) popupVersionView.findViewById(R.id.llVersionParent);
        Button btCancel = (Button) popupVersionView.findViewById(R.id.btCancel);
        Button btChinese = (Button) popupVersionView.findViewById(R.id.btChinese);
        Button btTaiwan = (Button) popupVersionView.findViewById(R.id.btTaiwan);
        Button btJapanese = (Button) popupVersionView.findViewById(R.id.btJapanese);
        Button btEnglish = (Button) popupVersionView.findViewById(R.id.btEnglish);
        Button btKorean = (Button) popupVersionView.findViewById(R.id.btKorean);
        Button btChangeLanguage = (Button) popupVersionView.findViewById(R.id.btChangeLanguage);
        btChangeLanguage.setText(res.getString(R.string.m0101));

        llVersionParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.action("420", "", true);
            }
        });
        btChinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.languageChange("2");
            }
        });
        btTaiwan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.languageChange("3");
            }
        });
        btJapanese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.languageChange("5");
            }
        });
        btEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.languageChange("4");
            }
        });
        btKorean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.languageChange("1");
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
                application.action("420", "", true);
            }
        });
        btCancel.setText(res.getText(R.string.m0020));
        popupVersion.showAtLocation(rvFavorite, Gravity.CENTER, 0, 0);
    }

    /**
     * Rebinds everything that depends on the locale resources and shared application data. It
     * reloads res, pois and busStations, relabels the tab bar and title, and attaches a new
     * FavoriteAdapter. It does not reload favorites from the database, and it needs vTabMenu and
     * rvFavorite to be assigned already.
     */
    public void dataChange() {
        res = Utils.getCurrentLocaleResources(this);
        pois = application.getPois();
        busStations = application.getBusStations();
        ((TextView) vTabMenu.findViewById(R.id.tvMapTap)).setText(res.getString(R.string.m0000));
        ((TextView) vTabMenu.findViewById(R.id.tvMetroTap)).setText(res.getString(R.string.m0001));
        ((TextView) vTabMenu.findViewById(R.id.tvBusTap)).setText(res.getString(R.string.m0076));
        ((TextView) vTabMenu.findViewById(R.id.tvFavoriteTap)).setText(res.getString(R.string.m0055));
        ((TextView) vTabMenu.findViewById(R.id.tvRecommendTap)).setText(res.getString(R.string.m0506));

        ((TextView) findViewById(R.id.tvFavoriteTitle)).setText(res.getString(R.string.m0042));
        favoriteAdapter = new FavoriteAdapter(this);
        favoriteAdapter.notifyDataSetChanged();
        rvFavorite.setAdapter(favoriteAdapter);
        rvFavorite.requestLayout();
    }

    /**
     * Builds a share chooser for the app link. The URL path suffix follows the user language code,
     * and unknown codes fall back to "en". For example, code "3" gives the "tw" suffix followed by
     * "/".
     */
    private void onShare() {
        application.action("520", "", true);
        String url = "http://share.example/app/";
        switch (application.getUserLang()) {
            case "1":
                url += "ko";
                break;
            case "2":
                url += "cn";
                break;
            case "3":
                url += "tw";
                break;
            case "4":
                url += "en";
                break;
            case "5":
                url += "jp";
                break;
            default:
                url += "en";
                break;
        }
        url += "/";
        // share
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The chooser's base intent uses the email MIME type. If a plain-text share target's
        // package name contains "android.email", the base intent is bound to that package.
        sendIntent.setType("message/rfc822");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.m0067));
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(url));

        PackageManager pm = getPackageManager();

        // Targets are listed with a plain-text send query, so only apps that accept text/plain are
        // considered.
        final Intent queryIntent = new Intent(Intent.ACTION_SEND);
        queryIntent.setType("text/plain");

        final List<ResolveInfo> resInfo = pm.queryIntentActivities(queryIntent, 0);

        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

        LabeledIntent miGmail = null;
        LabeledIntent miWeibo = null;
        LabeledIntent miWechat = null;
        LabeledIntent miLine = null;
        LabeledIntent miFacebook = null;
        LabeledIntent miTwitter = null;
        LabeledIntent miMms = null;

        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;

            if (packageName.contains("android.email")) {
                sendIntent.setPackage(packageName);
            } else if (packageName.contains("tencent") || packageName.contains("line") || packageName.contains("weibo") || packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (packageName.contains("weibo")) {
                    intent.putExtra(Intent.EXTRA_TEXT, url + " " + res.getString(R.string.m0067));
                    miWeibo = new LabeledIntent(intent,
                            packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("tencent.mm") && miWechat == null) {
                    intent.putExtra(Intent.EXTRA_TEXT, url + " " + res.getString(R.string.m0067));
                    miWechat = new LabeledIntent(intent,
                            packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("naver.line")) {
                    intent.putExtra(Intent.EXTRA_TEXT, url + " " + res.getString(R.string.m0067));
                    miLine = new LabeledIntent(intent,
                            packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, url + " " + res.getString(R.string.m0067));
                    miTwitter = new LabeledIntent(intent,
                            packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("facebook")) {
                    // Two kinds of target get the subject as a separate extra and the bare URL as
                    // text. The others get the URL and subject joined in the text.
                    intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.m0067));
                    intent.putExtra(Intent.EXTRA_TEXT, url + " ");
                    miFacebook = new LabeledIntent(intent,
                            packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, url + " " + res.getString(R.string.m0067));
                    miMms = new LabeledIntent(intent,
                            packageName, ri.loadLabel(pm), ri.icon);
                } else if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.m0067));
                    intent.putExtra(Intent.EXTRA_TEXT, url + " ");
                    miGmail = new LabeledIntent(intent,
                            packageName, ri.loadLabel(pm), ri.icon);
                }
            }
        }
        // Extra choices are added in this fixed order, one per slot at most, so no more than seven
        // appear beside the base intent.
        if (miWeibo != null) intentList.add(miWeibo);
        if (miWechat != null) intentList.add(miWechat);
        if (miLine != null) intentList.add(miLine);
        if (miFacebook != null) intentList.add(miFacebook);
        if (miTwitter != null) intentList.add(miTwitter);
        if (miMms != null) intentList.add(miMms);
        if (miGmail != null) intentList.add(miGmail);

        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

        Intent openInChooser = Intent.createChooser(sendIntent, res.getString(R.string.m0069));

        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        setLogState(false);
        // The chooser is started with request code 1 after the log state is cleared.
        startActivityForResult(openInChooser, 1);
    }

    /**
     * Returns the live favorite table, not a copy, and each reload refills it in place.
     */
    public DataTable getFavorite() {
        return favorite;
    }
}
