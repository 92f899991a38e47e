/*
 * Shows a web page named by the "uri" intent extra, with back and home keys, a load progress bar
 * and a text line for the address or title. Both keys report to the application with an action
 * code, the current point id from the map point activity and the "type" extra. Back first steps
 * through the web history and closes the page only when there is none left.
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

public class RatingWebViewActivity extends BaseActivity {
	/** 後退鍵 */
	private Button btBack = null;
	/** 首頁鍵 */
	private Button btHome = null;
	/** 讀取頁面進度條 */
	private ProgressBar pbLoadPage = null;
	/** 主webview */
	private WebView wvMain = null;
	/** 網址列 */
	private TextView tvUrl = null;
	
	/**
	 * Replaced by the "type" extra in onCreate; if that extra is absent it becomes null and is
	 * sent as the text "null".
	 */
	private String type = "0";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The log state is set before super.onCreate, and onResume keeps the same order.
		setLogState( true );

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rating_webview_activity);
		
		String uri = getIntent().getStringExtra( "uri" );
		type = getIntent().getStringExtra( "type" );

		btBack = (Button)findViewById(R.id.btBack);
		btHome = (Button)findViewById(R.id.btHome);
		pbLoadPage = (ProgressBar)findViewById(R.id.pbLoadPage);
		wvMain = (WebView)findViewById(R.id.wvMain);
		tvUrl = (TextView)findViewById(R.id.tvUrl);
		
		btBack.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btHome.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Home reports code 1344 and closes the page even when the web history is not
				// empty.
				application.action( "1344", application.getMapPoiActivity().getPoiId() + "," + type, true );

				setLogState(false);
				finish();
			}
		});
		
		pbLoadPage.setMax(100);
		
		wvMain.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				
				pbLoadPage.setVisibility(View.VISIBLE);
				if (newProgress == 100) {
					pbLoadPage.setVisibility(View.GONE);
					tvUrl.setText(wvMain.getTitle());
				}
				else {
					pbLoadPage.setProgress(newProgress);
				}
			}
		});
		
		// Passing true also drops cached files on disk, so the page is fetched fresh.
		wvMain.clearCache(true);
		
		wvMain.getSettings().setLoadWithOverviewMode( true );
		wvMain.getSettings().setUseWideViewPort( true );
		wvMain.getSettings().setPluginState(WebSettings.PluginState.ON);  
		wvMain.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		wvMain.setWebViewClient(new WebViewClient());  
	    wvMain.getSettings().setJavaScriptEnabled(true);  
	    
	    wvMain.loadUrl( uri );
	    
	    // The raw address is shown until loading reaches 100 and the title takes its place.
	    tvUrl.setText(uri);
	}

	@Override
	public void onBackPressed() {
		// Code 1343 is reported on every back press, including presses that only go back one web
		// page.
		application.action( "1343", application.getMapPoiActivity().getPoiId() + "," + type, true );

		if (wvMain.canGoBack()) {
			wvMain.goBack();
		}
		else {
			setLogState( false );
			finish();
		}
	}

	@Override
	public void onResume() {
		setLogState( true );

		super.onResume();
	}
}
