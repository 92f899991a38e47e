/*
 * Bridges calls from WebView JavaScript to a Java listener. Page script calls call with a string,
 * and that string is forwarded to the listener. Script can also query the fixed interface name.
 */
package net.torbeza.tour.javascript;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class MetroJavascriptInterface {
	private final String interfaceName = "Nuua";
	private Context mContext;
	private MetroJavascriptInterfaceListener	listener;

    /** Instantiate the interface and set the context */
    public MetroJavascriptInterface(Context c) {
        mContext = c;
    }

    public MetroJavascriptInterface(Context c, MetroJavascriptInterfaceListener	listener) {
        mContext = c;
        this.listener = listener;
    }

    @JavascriptInterface
    public void call(String str) {
        // With the one-argument constructor no listener is set, so calls are silently dropped.
        if(this.listener != null)
        	this.listener.call(str);
    }
    @JavascriptInterface
    public String getInterfaceName() {
    	return this.interfaceName;
    }
}
