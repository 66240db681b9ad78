/*
 * Shows one article in a WebView, chosen by the TYPE and URL extras of the launching Intent. It
 * first checks for an active or connecting network. When offline, it hides the WebView and shows a
 * fixed apology message in the spiacenti TextView. When online, the VIDEO_YOUTUBE type wraps the
 * URL value, used as a video id, in Flash embed markup and loads it as data; any other type loads
 * the URL directly.
 */
package it.cyrolia.albatramonto.pdf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import it.cyrolia.albatramonto.R;

/**
 * Visualizza gli articoli: 
 * - html semplice
 * - video di youtube
 */
public class ArticoloActivity extends Activity {
	
	/**
	 * Values expected in the TYPE extra; anything other than VIDEO_YOUTUBE is loaded as a plain
	 * URL.
	 */
	public static int HTML_SEMPLICE = 1;
	public static int VIDEO_YOUTUBE = 2;
	public int[] types = {HTML_SEMPLICE, VIDEO_YOUTUBE};
	
	private String TAG = "ArticoloActivity";

	private String url = "http://www.google.it";
	
	private int type = 0;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView; the custom title layout is applied once content
        // exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.articolo);
        // si aspetta l'url e il tipo di contenuto
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// A missing TYPE defaults to 1, HTML_SEMPLICE; a missing URL extra sets url to null.
		type = getIntent().getIntExtra("TYPE", 1);
		url = getIntent().getStringExtra("URL");		
		boolean online = false;
		// verifico se ho appunto almeno una connessione online
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);        
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();        
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {        	
        	online = true;
        }        
        WebView mWebView = (WebView) findViewById(R.id.webView1);
        // Plugins and JavaScript are enabled so the Flash embed used for videos can run.
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Opens every followed link in this same WebView rather than handing it to another
                // app.
                view.loadUrl(url);
                return false;
            }
            
            @Override
            public void onLoadResource(WebView view, String url) {
            	
            	super.onLoadResource(view, url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            }        	
        });
	    if (online) {
	    	Log.d(TAG, "sono ArticoloActivity: carico: " + type + " -> url: " + url);
	    	if (type == VIDEO_YOUTUBE)
	    	{
	    		String text;
	    		// The URL extra is HTML-escaped before it goes into attribute values; null becomes
	    		// an empty id.
	    		String videoId = TextUtils.htmlEncode(url != null ? url : "");
	    		text = "http://www.youtube.com/watch?v=" + videoId;
	    		text = "<object >";
	    		text += "<param name=\"movie\" value=\"http://www.youtube.com/v/"+videoId+"?version=3&amp;hl=pt_BR&amp;rel=0\">";
	    		text += "</param>";
	    		text += "<param name=\"allowFullScreen\" value=\"true\"></param>";
	    		text += "<param name=\"allowscriptaccess\" value=\"always\"></param>";
	    		text += "<embed src=\"http://www.youtube.com/v/"+videoId+"?version=3&amp;hl=pt_BR&amp;rel=0\"";
	    		text += " type=\"application/x-shockwave-flash\" "; 
	    		text += " allowscriptaccess=\"always\" allowfullscreen=\"true\" />"; 
	    		text += "</object>";
	    		String html = "<html><body>"+text+"</body></html>";
	    		mWebView.loadData(text, "text/html", null);
	    	}
	    	else mWebView.loadUrl(url);
        } else {
			// Offline, the WebView is removed from the layout and this message takes its place.
			String testo = "";
			testo += "Siamo spiacenti, questa funzionalit\u00e0 \u00e8 disponibile solo online";
			TextView tv = (TextView)this.findViewById(R.id.spiacenti);
			tv.setText(testo);
			tv.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
        }
    }
}
