/*
 * A Runnable that performs one WebService.call and reports to a Handler: DID_START first, then
 * DID_SUCCEED carrying the DataSet or DID_ERROR carrying the exception. create stores the inputs
 * and passes this object to WebServiceThreadManager.push. It must run before run, which reads
 * those fields. run ends by calling didComplete on the manager.
 */
package net.torbeza.tour.webservice;

import android.os.Handler;
import android.os.Message;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class WebServiceThread implements Runnable {
	public final static int DID_START = 0;
	public final static int DID_SUCCEED = 1;
	public final static int DID_ERROR = 2;
	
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
			Message msg = Message.obtain(handler, DID_SUCCEED, webService.call(wsParam));
			handler.sendMessage(msg);
		} catch (Exception e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}
		
		WebServiceThreadManager.getInstance().didComplete(this);
	}
}
