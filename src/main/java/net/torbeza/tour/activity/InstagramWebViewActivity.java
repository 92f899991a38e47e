/*
 * Shows the page given by the "uri" extra in a WebView with JavaScript and DOM storage enabled. A
 * chrome client drives a progress bar and, once loading finishes, swaps the URL label for the page
 * title. Back walks the WebView history and closes the screen only when no history is left. Home
 * closes at once. Both report an action built from the map POI id and the current page URL through
 * the application object.
 */
package net.torbeza.tour.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.torbeza.tour.R;
import net.torbeza.tour.application.Application;

public class InstagramWebViewActivity extends BaseActivity
{
	private Button btBack     = null;
	private Button btHome     = null;
	private ProgressBar pbLoadPage = null;
	private WebView wvMain    = null;
	private TextView tvUrl    = null;
	

	/**
	 * Set from the application context at the very start of onCreate, before super.onCreate runs.
	 */
	private Application application = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 확장
		application = (Application) getApplicationContext();
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.instagram_webview_activity);
		
		// 데이터 불러오기
        String uri = getIntent().getStringExtra("uri");
		
		btBack = (Button) findViewById(R.id.btBack);
		btHome = (Button) findViewById(R.id.btHome);
		pbLoadPage = (ProgressBar) findViewById(R.id.pbLoadPage);
		wvMain = (WebView) findViewById(R.id.wvMain);
		tvUrl = (TextView) findViewById(R.id.tvUrl);
		
		btBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				InstagramWebViewActivity.this.onBackPressed();
			}
		});
		
		btHome.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				// Reports "<poiId>,<current url>" and finishes at once, skipping any remaining
				// page history.
				application.action("1335", application.getMapPoiActivity().getPoiId() + "," + wvMain.getUrl(), true);
				
				setLogState(false);
				InstagramWebViewActivity.this.finish();
			}
		});
		
		// 최대
		pbLoadPage.setMax(100);
		
		wvMain.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			    super.onProgressChanged(view, newProgress);
			    pbLoadPage.setVisibility(View.VISIBLE);
			    // At 100 out of the max set above, the bar is hidden and the label shows the page
			    // title; any lower value shows the bar with that progress.
			    if(newProgress == 100)
			    {
			    	pbLoadPage.setVisibility(View.GONE);
			        tvUrl.setText(wvMain.getTitle());
			    }
			    else
			    {
			    	pbLoadPage.setProgress(newProgress);
			    }
			}
		});
	
		// Clearing the cache with true also removes disk files, so every open fetches the page
		// anew.
		wvMain.clearCache(true);
		wvMain.getSettings().setLoadWithOverviewMode(true); // 처음 화면에 맞게 로딩여부.
		wvMain.getSettings().setUseWideViewPort(true); // wide viewport를 사용여부.
		wvMain.getSettings().setPluginState(WebSettings.PluginState.ON);
		wvMain.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to an external browser.
		wvMain.setWebViewClient(new WebViewClient());
		wvMain.getSettings().setJavaScriptEnabled(true);
		wvMain.loadUrl(uri);
		
		tvUrl.setText(uri);
	}

	@Override
	public void onBackPressed()
	{
		// The report is sent on every back press, including presses that only step back one page
		// in the history.
		application.action("1334", application.getMapPoiActivity().getPoiId() + "," + wvMain.getUrl(), true);
		
		if(wvMain.canGoBack())
		{
			wvMain.goBack();
		}
		else
		{
			setLogState(false);
			InstagramWebViewActivity.this.finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
        // The log state is set to true before super.onResume, as the reverse of the false set on
        // each exit path.
        setLogState(true);
		
		super.onResume();
	}
}
