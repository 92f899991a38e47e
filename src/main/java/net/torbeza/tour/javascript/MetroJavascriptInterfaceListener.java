/*
 * Callback that receives each string page script passes to MetroJavascriptInterface.call.
 */
package net.torbeza.tour.javascript;

public interface MetroJavascriptInterfaceListener {
	void call(String str);
}
