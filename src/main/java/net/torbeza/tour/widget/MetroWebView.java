/*
 * A WebView whose content width and height are the view's computed horizontal and vertical scroll
 * ranges, so callers read the scrollable extent that the view itself measures.
 */
package net.torbeza.tour.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MetroWebView extends WebView {
	private Context ctx;
	
	public MetroWebView(Context context) {
		super(context);
		ctx = context;
	}
	public MetroWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		ctx = context;
	}
	public MetroWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}
	
	@Override
	public int getContentWidth() {
		return computeHorizontalScrollRange();
	}
	@Override
	public int getContentHeight() {
		return computeVerticalScrollRange();
	}
}
