/*
 * Follows the same flow as WebServiceThread but runs WebService.callXml, so DID_SUCCEED carries
 * the response text, or null when the request failed. The message codes are private here, with the
 * same values 0, 1 and 2. create must precede run, and the manager gets push from create and
 * didComplete at the end of run.
 */
package net.torbeza.tour.webservice;

import android.os.Handler;
import android.os.Message;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class WebServiceThreadXml implements Runnable {
	private final static int DID_START = 0;
	private final static int DID_SUCCEED = 1;
	private final static int DID_ERROR = 2;
	
	private WebService webService = null;
	private WebServiceParam wsParam = null;
	private Handler handler = null;
	private HttpClient httpClient = null;
	
	public void create(WebService webService, WebServiceParam wsParam, Handler handler) {
		this.webService = webService;
		this.handler = handler;
		this.wsParam = wsParam;
		
		WebServiceThreadManager.getInstance().push(this);
	}
	
	@Override
	public void run() {
		handler.sendMessage(Message.obtain(handler, DID_START));
		
		httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
		
		try {
			Message msg = Message.obtain(handler, DID_SUCCEED, webService.callXml(wsParam));
			handler.sendMessage(msg);
		} catch (Exception e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}
		
		WebServiceThreadManager.getInstance().didComplete(this);
	}
}
