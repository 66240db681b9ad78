/*
 * Acts as a bridge that JavaScript in a WebView calls into. navArticoli and navMenu both hand
 * their four strings to WebViewActivity.printMenu to build the navigation menu, and isOnLine
 * reports network state using the Context given to the constructor.
 */
package it.cyrolia.albatramonto.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;

import it.cyrolia.albatramonto.WebViewActivity;

/**
 * Interfaccia Javascript -> Android 
 * 
 *
 */
public class JSInterface {

	/**
	 * When false, every Log.d call in this class is skipped.
	 */
	private boolean debug = false;

	Context context = null;
	WebView webview = null;
	LinearLayout ll = null;
	
	/**
	 * Costruttore
	 * 
	 * @param context
	 * @param webview
	 *  
	 */
	public JSInterface(Context context, WebView webview, LinearLayout ll) {
		this.context = context;
		this.webview = webview;
		this.ll = ll;
	}

	/**
	 * Funzione Javascript per richiamare la composizione del menu degli articoli
	 * 
	 * @param home
	 * @param sezione
	 * @param artPre
	 * @param artSucc
	 */
	public void navArticoli(String home, String sezione, String artPre,
			String artSucc) {
		if (debug) {
			Log.d("JSInterface", "home:" + home);
			Log.d("JSInterface", "sezione:" + sezione);
			Log.d("JSInterface", "precedente:" + artPre);
			Log.d("JSInterface", "successivo:" + artSucc);
		}
		// The strings are passed on unchanged; printMenu is static, so no instance of the activity
		// is needed here.
		WebViewActivity.printMenu(home, sezione, artPre, artSucc);
	}

	public void navMenu(String home, String sezione, String artPre,
			String artSucc) {
		if (debug) {
			Log.d("JSInterface", "home:" + home);
			Log.d("JSInterface", "sezione:" + sezione);
			Log.d("JSInterface", "precedente:" + artPre);
			Log.d("JSInterface", "successivo:" + artSucc);
		}
		WebViewActivity.printMenu(home, sezione, artPre, artSucc);
	}

	public boolean isOnLine(){
		boolean online = false;
		// The context must be non-null, or this throws a NullPointerException.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, so null means
		// offline, and a connection still being set up already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting())
			online = true;
		if(debug) Log.d("JSInterface",""+online);
		return online;
	}
}
