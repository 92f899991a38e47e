/*
 * Lets the user save a map point as a favorite. It receives latitude, longitude and a description
 * as intent extras and shows them in a form where the coordinates cannot be edited. onCreate wires
 * the clear icons, the cancel and add buttons, and a delayed keyboard popup for the title.
 * addFavorite reads the form back and reports an action string through the application object.
 * Only when the title is non-empty does it insert a row into tb_favorite in tour.db, call
 * regionUpdate(2, true) on the map activity if one is registered, and close the screen.
 */
package net.torbeza.tour.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import net.torbeza.tour.R;
import net.torbeza.tour.utility.DatabaseHelper;
import net.torbeza.tour.utility.Utils;

public class FavoriteAddActivity extends BaseActivity
{
	/**
	 * The extras start as empty strings, so if reading them fails partway, the blank check in
	 * onCreate still sees the missing coordinate as empty.
	 */
	private String lat      = "";
	private String lon 		= "";
	private String desc 	= "";
	
	private LinearLayout llCancel = null;
	private EditText etTitle      = null;
	private EditText etDesc 	  = null;
	private ImageView ivDeleteTitle      = null;
	private ImageView ivDeleteDesc 	     = null;
	private EditText etLat    			  = null;
	private EditText etLon    			  = null;
	private LinearLayout llAdd    = null;
	private TextView tvFavorite   = null;
	private TextView tvAddFavorite   = null;
	
	/**
	 * Resources from Utils.getCurrentLocaleResources; every label and hint text below is read from
	 * these rather than from getResources().
	 */
	private Resources res         = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// 리소스
		res = Utils.getCurrentLocaleResources(this);
		
		// 반투명 상태바 / 내비게이션바
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
		{	
			// The translucent status and navigation flags are set only above JELLY_BEAN_MR2, which
			// is API 19 and up, where these flags exist.
			Window Win = FavoriteAddActivity.this.getWindow();
			Win.setTitleColor(Color.BLUE);
			Win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			Win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		// The tint manager is created and tinting is enabled on every API level, not just inside
		// the version check.
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		
		// 화면 로드
        setContentView(R.layout.favorite_add_activity);
        
        try
        {
        	Intent it = getIntent();
            // A missing extras bundle or key makes toString throw a NullPointerException, which
            // the catch below handles. toString accepts an extra stored as a number or as a
            // string.
            lat = it.getExtras().get("lat").toString();
            lon = it.getExtras().get("lon").toString();
            desc = it.getExtras().get("desc").toString();
        }
        catch(Exception e)
        {
			setLogState(false);
			this.finish();
        }
        
        // A blank or whitespace-only coordinate closes the screen the same way; for example, lat "
        // " trims to length 0.
        if(lat.trim().length() == 0 || lon.trim().length() == 0)
        {
			setLogState(false);
			this.finish();
        }
        
        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				setLogState(false);
				FavoriteAddActivity.this.finish();
			}
		});
        
        etTitle = (EditText) findViewById(R.id.etTitle);
        etDesc = (EditText) findViewById(R.id.etDesc);
        etLat = (EditText) findViewById(R.id.etLat);
        etLon = (EditText) findViewById(R.id.etLon);
        ivDeleteTitle = (ImageView) findViewById(R.id.ivDeleteTitle);
        ivDeleteDesc = (ImageView) findViewById(R.id.ivDeleteDesc);
        llAdd = (LinearLayout) findViewById(R.id.llAdd);
        tvFavorite = (TextView) findViewById(R.id.tvFavorite);
        tvAddFavorite = (TextView) findViewById(R.id.tvAddFavorite);
        
        // The fields are prefilled from the extras, and lat/lon are disabled because addFavorite
        // reads the saved coordinates back from these two fields.
        etDesc.setText(desc);
        etLat.setText(lat);
        etLon.setText(lon);
        etLat.setEnabled(false);
        etLon.setEnabled(false);
        
        tvFavorite.setText(res.getString(R.string.m0042));
        tvAddFavorite.setText(res.getString(R.string.m0046));
        etTitle.setHint(res.getString(R.string.m0047));
        etDesc.setHint(res.getString(R.string.m0048));
        
        // 삭제
        ivDeleteDesc.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etDesc.setText("");
			}
		});
        
        // 삭제
        ivDeleteTitle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etTitle.setText("");
			}
		});
        
        llAdd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addFavorite();
			}
		});
        
        // 키보드
        // 키보드
        Handler handlerKey = new Handler();
  		// Posted on a Handler, so it runs 500 ms after onCreate, focuses the title and asks the
  		// input method to show the keyboard implicitly.
  		handlerKey.postDelayed(new Runnable() {
  			public void run()
  			{
  				// 키보드
  				etTitle.requestFocus();
  				InputMethodManager imm = (InputMethodManager) FavoriteAddActivity.this.getSystemService(INPUT_METHOD_SERVICE);
  				imm.showSoftInput(etTitle, InputMethodManager.SHOW_IMPLICIT);
  			}
  		}, 500); // 0.5초 후에 실행
  		
  		// 변화
        etTitle.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// The title clear icon is VISIBLE while the field holds at least one character and
				// GONE when it is empty.
				if(!etTitle.getText().toString().isEmpty())
				{
					 ivDeleteTitle.setVisibility(View.VISIBLE);
				}
				else
				{
					ivDeleteTitle.setVisibility(View.GONE);
				}
			}
		});
        
        // 변화
        etDesc.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Same rule for the description's clear icon.
				if(!etDesc.getText().toString().isEmpty())
				{
					ivDeleteDesc.setVisibility(View.VISIBLE);
				}
				else
				{
					ivDeleteDesc.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Trims all four fields, reports them, then validates the title; the report is sent even when
	 * validation fails.
	 */
	private void addFavorite()
	{
		String title = etTitle.getText().toString().trim();
		String desc  = etDesc.getText().toString().trim();
		String aLat  = etLat.getText().toString().trim();
		String aLon  = etLon.getText().toString().trim();
		
		// Commas inside the title and description become spaces so they cannot add fields to this
		// comma-separated string. For example, title "Cafe, Seoul", empty description, lat 37.5
		// and lon 127.0 give "0,Cafe  Seoul,,37.5,127.0,".
		String param = "0"
		+ "," + title.replace(",", " ")
		+ "," + desc.replace(",", " ")
		+ "," + aLat
		+ "," + aLon
		+ ",";
			
		application.action("301", param, true);
		
		// An empty title shows message m0050 and leaves the screen open so the user can type one.
		if(etTitle.getText().toString().trim().length() == 0)
        {
            toast(R.string.m0050);
        }
		else
		{
	        DatabaseHelper dbHelper = new DatabaseHelper(this, "tour.db");
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			// The column list puts lon before lat, and the bound array below follows the same
			// order. The poi id is fixed at '-1', the sort value at '0', and the city id comes
			// from application.getUserCity().
			String query = "insert into tb_favorite (" +
							"favorite_title" +
							", favorite_desc" +
							", favorite_lon" +
							", favorite_lat" +
							", favorite_poi_id" +
							", favorite_sort" +
							", city_id" +
							") values (" +
							Utils.q(title) +
							", " + Utils.q(desc) +
							", ?" +
							", ?" +
							", " + "'-1'" +
							", " + "'0'" +
							", " + application.getUserCity() +
							") ";
			db.execSQL(query, new Object[] { aLon, aLat });
			// The database is opened for this single insert and closed right after it.
			db.close();
			
			// The map activity is refreshed only if the application object currently holds one;
			// otherwise the insert is simply not reflected until a later refresh.
			if(application.getMapActivity() != null)
			{
				application.getMapActivity().regionUpdate(2, true);
			}
			
			setLogState(false);
			FavoriteAddActivity.this.finish();
		}
	}
}
