/*
 * Lists the user's saved favorites for the current city. onCreate needs the point table from the
 * application and closes the page at once when it is missing; otherwise it sets up the title
 * texts, the cancel key and the list. Each onResume re-reads tb_favorite from the local database
 * into the `favorite` table and registers this activity with the application. The same `favorite`
 * object is kept across reloads and returned by getFavorite, and the adapter is built with this
 * activity. onDestroy dismisses any open popups, unregisters the activity and also finishes the
 * search activity held by the application.
 */
package net.torbeza.tour.activity;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapPathFavoriteAdapter;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.Utils;

/**
 * 我的最愛頁面
 */
public class MapPathFavoriteActivity extends BaseActivity {
    /**
     * 刪除最愛確認視窗
     */
    private PopupWindow popupDeleteConfirm = null;
    /**
     * 主選單視窗
     */
    private PopupWindow popupMainMenu = null;
    /**
     * 離線版本訊息
     */
    private PopupWindow popupVersion = null;
    /**
     * 頁面標題
     */
    private TextView tvNavigationTitle = null;
    /**
     * 開始規劃
     */
    private TextView tvMakePlan = null;
    /**
     * 刪除最愛確認視窗View
     */
    protected View popupDeleteConfirmView = null;
    /**
     * 主選單視窗View
     */
    protected View popupMainMenuView = null;
    /**
     * 離線版本訊息View
     */
    protected View popupVersionView = null;
    /**
     * 取消鍵
     */
    private LinearLayout llCancel = null;
    /**
     * 我的最愛列表
     */
    private ListView lvFavorite = null;
    /**
     * 我的最愛列表footer
     */
    private LinearLayout llFavoriteFooter = null;
    /**
     * 我的最愛列表adapter
     */
    private MapPathFavoriteAdapter favoriteAdapter = null;
    /**
     * 景點資料
     */
    private DataTable pois = null;
    /**
     * 我的最愛資料
     */
    private DataTable favorite = null;
    /**
     * 進度框
     */
    private ProgressDialog progressDialog = null;
    /**
     * Resource
     */
    private Resources res = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources for the user's current locale are loaded first because the title texts below
        // are read from them.
        res = Utils.getCurrentLocaleResources(this);

		/*SystemBarTintManager 背景設定*/
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Window window = this.getWindow();
            window.setTitleColor(Color.BLUE);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);


        setContentView(R.layout.map_path_favorite_activity);

        pois = application.getPois();
        // Created empty here and only cleared and refilled later, so every caller of getFavorite
        // sees the same instance.
        favorite = new DataTable();

        // Returning right after finish skips all view setup, so the view fields stay null on this
        // path.
        if (pois == null) {
            // 無法取得主要資料,關閉程式
            setLogState(false);
            finish();
            return;
        }

        tvNavigationTitle = (TextView) findViewById(R.id.tvNavigationTitle);
        tvMakePlan = (TextView) findViewById(R.id.tvMakePlan);
        // 頁面標題
        tvNavigationTitle
                .setText( res.getString( R.string.m0055 ) );
        // 開始規劃
        tvMakePlan
                .setText( res.getString( R.string.m0150 ) );

        /*取消鍵*/
        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel key clears the log state before finishing, the same as the back key
                // does.
                setLogState(false);
                finish();
            }
        });

        lvFavorite = (ListView)findViewById( R.id.lvFavorite );

        favoriteAdapter = new MapPathFavoriteAdapter( this );

        lvFavorite.setAdapter( favoriteAdapter );
        lvFavorite.requestLayout();
    }

    /**
     * Reloading on every resume makes favorites changed on another page show up when the user
     * returns here.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        loadFavoriteFromDb();
        application.setMapPathFavoriteActivity(this);
    }

    @Override
    public void onDestroy() {
        // Popups still shown are dismissed before the activity goes away; each reference is then
        // nulled.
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

        application.setMapPathFavoriteActivity(null);
        // Closing this page also finishes the search activity the application holds.
        application.getMapPathSearchActivity().finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setLogState(false);
    }

    /**
     * Does nothing while no progress dialog has been created.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rows are first built into a separate table and only copied into `favorite` once the cursor
     * and database are closed. A row's columns are title, description, longitude, latitude, point
     * id, sequence and selection flag, sorted by title and limited to the user's city.
     */
    private void loadFavoriteFromDb() {
        DataTable _favorite = new DataTable();
        Cursor cursor;

        DatabaseHelper db = new DatabaseHelper(this, "tour.db");
        SQLiteDatabase sqlite = db.getReadableDatabase();

        // The city id is joined straight into the SQL text, so getUserCity must give a plain
        // number.
        cursor = sqlite.rawQuery( "select favorite_title, favorite_desc, favorite_lon, favorite_lat, favorite_poi_id, favorite_seq, favorite_select from tb_favorite where city_id=" + application.getUserCity() + " order by favorite_title", null);
        while( cursor.moveToNext() ) {
            DataRow row = new DataRow();
            // title, desc, lon, lat, poi_id, seq, select
            row.add( cursor.getString( 0 ) );
            row.add( cursor.getString( 1 ) );
            // Coordinates are read as doubles and stored as text, so a stored 25 becomes "25.0"
            // and 121.5 becomes "121.5".
            row.add( String.valueOf( cursor.getDouble( 2 ) ) );
            row.add( String.valueOf( cursor.getDouble( 3 ) ) );
            row.add( cursor.getString( 4 ) );
            row.add( cursor.getString( 5 ) );
            row.add( cursor.getString( 6 ) );

            _favorite.add( row );
        }
        cursor.close();
        sqlite.close();

        // When the query returns no rows the list ends up empty, not holding the previous rows.
        favorite.clear();
        if (_favorite.size() > 0) {
            favorite.addAll( _favorite );
        }

        // Called only after `favorite` holds the new rows.
        favoriteAdapter.getData();
    }

    /**
     * Returns the live table, whose contents change on each reload.
     */
    public DataTable getFavorite()
    {
        return favorite;
    }
}
