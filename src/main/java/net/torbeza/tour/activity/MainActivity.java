/*
 * Hosts the app's tab screen. On creation it registers itself with the application object, then
 * exits via a dialog when the offline map file is missing and less than 50 MB is free. Otherwise
 * it calls loadPois directly if a language is stored, or first shows a full-screen language
 * picker. The public loadView builds five tabs and forwards the launch intent's URI once to the
 * map activity. menuSelect and getSelectedMenu let other screens switch tabs or read the current
 * one. URIs in later intents go straight to the map activity.
 */
package net.torbeza.tour.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.Utils;

public class MainActivity extends TabActivity
{
    private PopupWindow popupMenu 	   = null;
    private View popupMenuView 		= null;                   
	
    private Application application = null;
    
    private LinearLayout llParent			= null;
    private TabHost mTabHost 				= null;
    private TabWidget mTabWidget 			= null;
    
	/**
	 * Becomes true once the launch intent's URI has been forwarded, so later loadView rebuilds
	 * (such as from menuSelect(4)) do not forward it again.
	 */
	private boolean loadUrl = false;
	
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
			Window Win = MainActivity.this.getWindow();
			Win.setTitleColor(Color.BLUE);
	        Win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	        Win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
		
		// 레이아웃
        setContentView(R.layout.main_activity);
        // Passing 0, 0 turns off the transition animation for this activity.
        overridePendingTransition(0, 0);
        
        // 시작 화면 고정
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // 확장
        application = (Application) getApplicationContext();
        // Registered so other screens can reach this activity through getMainActivity; onDestroy
        // clears it, and the delayed popup checks it before showing.
        application.setMainActivity(this);
        
        // llParent
        llParent	= (LinearLayout) findViewById(R.id.llParent);
        
        // 용량 확인
        String path = Environment.getExternalStorageDirectory() + "/data/net/torbeza/tour/kr.map";
		// Same relative map path that MapBaseActivity returns, looked for under external storage.
		boolean exsist = (new File(path)).exists();
		
		// The free-space check applies only when the map file is absent. For example, a missing
		// file with 49.9 MB free shows the dialog, and its button finishes the activity; an
		// existing file skips the check.
		if( !exsist && (Utils.megabytesAvailable(Environment.getExternalStorageDirectory().getPath())) < 50.0F )
		{
			new AlertDialog.Builder(this)
            .setTitle(res.getString(R.string.m0036))
            .setMessage(res.getString(R.string.m0130))
            .setPositiveButton(res.getString(R.string.m0015), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                	MainActivity.this.finish();
                }
            })
            .show();
		}
		else
		{
			// "0" means no language has been chosen yet.
			if(!application.getUserLang().equals("0"))
			{
				 application.loadPois();
			}
			else
			{
				loadLanguageSelect();
			}
		}
    }

	/* (non-Javadoc)
	 * @see android.app.ActivityGroup#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
      super.onNewIntent(intent);
      Uri url = intent.getData();
      // A URI arriving while the activity runs is passed to the map activity, and dropped if none
      // is registered.
      if (url != null)
      {
    	  if(application.getMapActivity() != null)
    	  {
    		  application.getMapActivity().loadUri(url.toString());
    	  }
      }
	}
	
	/* (non-Javadoc)
	 * @see android.app.ActivityGroup#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Unregisters this activity and dismisses any open picker so no popup stays attached after
		// the activity is gone.
		application.setMainActivity(null);
		if(popupMenu != null)
	    {
			popupMenu.dismiss();
	    	popupMenu = null;
		}
	}
	
	// 언어 설정
	private void loadLanguageSelect()
	{
        popupMenuView = View.inflate(this, R.layout.language_popup_menu, null);
        // MATCH_PARENT in both directions makes the picker cover the whole screen.
        popupMenu = new PopupWindow(popupMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Button btChinese = (Button) popupMenuView.findViewById(R.id.btChinese);
        Button btTaiwan = (Button) popupMenuView.findViewById(R.id.btTaiwan);
        Button btJapanese = (Button) popupMenuView.findViewById(R.id.btJapanese);
        Button btEnglish = (Button) popupMenuView.findViewById(R.id.btEnglish);
        Button btKorean = (Button) popupMenuView.findViewById(R.id.btKorean);
        TextView tvTitle = (TextView) popupMenuView.findViewById(R.id.tvTitle);
		
		// Language codes by button: Korean "1", Chinese "2", Taiwan "3", English "4", Japanese
		// "5".
		btChinese.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				setLanguage("2");
			}
		});
		
		btTaiwan.setOnClickListener(new View.OnClickListener()
    	{
    		
			public void onClick(View v)
			{
				setLanguage("3");
			}
		});
		
		btJapanese.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				setLanguage("5");
			}
		});
		
		btEnglish.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				setLanguage("4");
			}
		});
		
		btKorean.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				setLanguage("1");
			}
		});
		
		tvTitle.setText(res.getString(R.string.m0027));
    	
	    Handler handler = new Handler();
	    // Shown 500 ms later, only if this activity is still registered and the popup has not been
	    // dismissed. Any exception from showAtLocation is swallowed, so a failed show does
	    // nothing.
	    handler.postDelayed(new Runnable() {
	    	public void run()
	    	{
		    	try
		    	{
		    		if(application.getMainActivity() != null && popupMenu != null)
		    		{
		    			popupMenu.showAtLocation(llParent, Gravity.CENTER, 0, 0);
		    		}
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
	    	}
	    }, 500); // 0.5초 후에 실행
	}
	
	/**
	 * Dismissing and nulling the popup first also makes a still-pending show runnable skip it. The
	 * chosen code is then stored before loadPois runs.
	 */
	private void setLanguage(String lang)
	{
    	if(popupMenu != null)
        {
        	popupMenu.dismiss();
        	popupMenu = null;
    	}
    	
    	application.setUserLang(lang);
    	application.loadPois();
	}
	
	public void loadView()
	{
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// clearAllTabs after moving to tab 0 lets loadView be called again to rebuild the tabs.
		// The add order sets the indexes: Map 0, Metro 1, Bus 2, Favorite 3, Recommend 4, matching
		// menuSelect.
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
	    mTabWidget = getTabWidget();
	    
	    // 지도
		Intent mapIntent = new Intent (this, MapActivity.class); 
		TabSpec mapTab = mTabHost.newTabSpec("Map"); 
		// Empty label, so each tab shows only its drawable.
		mapTab.setIndicator("", res.getDrawable(R.drawable.n_btn_map));
		mapTab.setContent(mapIntent);
		mTabHost.addTab(mapTab);
		
		// 지하철
		Intent metroIntent = new Intent (this, MetroActivity.class); 
		TabSpec metroTab = mTabHost.newTabSpec("Metro"); 
		metroTab.setIndicator("", res.getDrawable(R.drawable.n_btn_public));
		metroTab.setContent(metroIntent);
		mTabHost.addTab(metroTab);
		
		// 버스
		Intent busIntent = new Intent (this, BusActivity.class); 
		TabSpec busTab = mTabHost.newTabSpec("Bus"); 
		busTab.setIndicator("", res.getDrawable(R.drawable.n_btn_tap_bus));
		busTab.setContent(busIntent);
		mTabHost.addTab(busTab);
		
		// 즐겨 찾기
		Intent favoriteIntent = new Intent (this, FavoriteActivity.class); 
		TabSpec favoriteTab = mTabHost.newTabSpec("Favorite"); 
		favoriteTab.setIndicator("", res.getDrawable(R.drawable.n_btn_favorite));
		favoriteTab.setContent(favoriteIntent);
		mTabHost.addTab(favoriteTab);
		
		// 추천 일정
		Intent recommendIntent = new Intent (this, RecommendActivity.class); 
		TabSpec recommendTab = mTabHost.newTabSpec("Recommend"); 
		recommendTab.setIndicator("", res.getDrawable(R.drawable.n_btn_recommend));
		recommendTab.setContent(recommendIntent);
		mTabHost.addTab(recommendTab);
		
        // 데이터
        if(!loadUrl)
        {
	        Uri url = getIntent().getData();
	        if (url != null)
	        {
	        	if(application.getMapActivity() != null)
	      	    {
	      		  application.getMapActivity().loadUri(url.toString());
	      	    }
	            loadUrl = true;
	        }
        }
	}
	
	public void menuSelect(int id)
	{
		// Ids 0 to 4 select the tab with the same index, and any other id does nothing. For id 4,
		// all tabs are rebuilt first when the recommend activity reports a language change.
		if(id == 0)
		{
			mTabHost.setCurrentTab(0);
		}
		else if(id == 1)
		{
			mTabHost.setCurrentTab(1);
		}
		else if(id == 2)
		{
			mTabHost.setCurrentTab(2);
		}
		else if(id == 3)
		{
			mTabHost.setCurrentTab(3);
		}
		else if(id == 4)
		{
			// 언어가 변경 되었으면 로드
			if(application.getRecommendActivity() != null && application.getRecommendActivity().isLangChangeFlag())
			{
				loadView();
			}
			mTabHost.setCurrentTab(4);
		}
	}
	
	public int getSelectedMenu()
	{
		// Returns the index of the current tab, using the same order as menuSelect.
		return mTabHost.getCurrentTab();
	}
}
