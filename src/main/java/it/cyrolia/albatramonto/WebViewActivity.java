package it.cyrolia.albatramonto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.cyrolia.albatramonto.utility.JSInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * The menu fields are static because printMenu is static, so the section and article paths it
 * stores are shared by all instances.
 */
public class WebViewActivity extends Activity
{
	private static String TAG = "WebViewActivity";
	private static LinearLayout ll = null;
	private static ImageView icon = null;
	private static ImageButton buttonHome = null;
	private static ImageButton buttonFlusso = null;
	private static ImageButton prec = null;
	private static ImageButton succ = null;
	private static String sezione = "";
	private static String artPrec = "";
	private static String artSucc = "";
	static boolean menu = false;
	private String baseURL = "";
	private String homeReload = "";
	private String home = "";
	private String lastViewFlusso = "";
	
	
	
	WebView wv = null;
	private String urlAttuale = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// get baseUrl from application
	    SeedApplication application = (SeedApplication)getApplicationContext();
	    baseURL = application.getUrlBase();
	    homeReload = application.getUrlHomeReload();
	    home = application.getUrlHome();

		// Hide reload in action bar
		HomeActivity.hideReload();
		setContentView(R.layout.menu_articolo);
		wv = (WebView) findViewById(R.id.webView1);
		ll = (LinearLayout)findViewById(R.id.linearLayout1);
		// The menu bar starts hidden. The menu key shows it only on viewArticolo.jsp pages.
		ll.setVisibility(View.GONE);
		
		wv.getSettings().setJavaScriptEnabled(true);
		wv.addJavascriptInterface(new JSInterface(this, wv, ll), "JSInterface");

		wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Links whose host is not that of baseURL, homeReload or home are passed to another
				// app. Returning true keeps them out of the WebView. If no app can open the link,
				// it is dropped with a log line.
				if(!isAppUrl(url))
				{
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch (ActivityNotFoundException ex)
					{
						Log.d(TAG, "Nessuna app per aprire: " + url);
					}
					return true;
				}
				// In-app links are loaded here so the previous page can be sent as Referer, and
				// returning true keeps the WebView from loading them again without it.
				// urlAttuale is updated in onPageFinished.
				Map<String, String> extraHeaders = new HashMap<String, String>();
		        extraHeaders.put("Referer", urlAttuale);
		        view.loadUrl(url, extraHeaders);
	
				return true;
			}
			
			@Override
		    public void onLoadResource (WebView view, String url)
			{
		        super.onLoadResource(view, url);
		    }
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// An empty artPrec or artSucc hides the matching button.
				if(!artPrec.equals(""))
					prec.setVisibility(View.VISIBLE);
				else
					prec.setVisibility(View.GONE);
				if(!artSucc.equals(""))
					succ.setVisibility(View.VISIBLE);
				else
					succ.setVisibility(View.GONE);
				
				//Se non è una pagina di tipo viewArticolo.jsp chiudo il menu
				if(ll.getVisibility() == View.VISIBLE && !wv.getUrl().contains("viewArticolo.jsp"))
					ll.setVisibility(View.GONE);
				
				//Memorizzo l'ultimo viewFlusso.jsp visitato, azzerato tornando all'index
				if(url.contains("index.jsp"))
					lastViewFlusso = "";
				
				// index.jsp clears this value and a later viewFlusso.jsp page sets it again.
				// onBackPressed uses it to return from an article.
				if(url.contains("viewFlusso.jsp"))
					lastViewFlusso = url;
				
				urlAttuale = url;
			}
		});
		
		wv.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
			{
				// Doubles the requested space each time the cache limit is reached. For example, 3
				// MB needed gives a 6 MB quota.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
		});
		
		wv.getSettings().setDomStorageEnabled(true);
		// Initial app cache limit: 1024*1024*8 = 8,388,608 bytes.
		wv.getSettings().setAppCacheMaxSize(1024*1024*8);
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		wv.getSettings().setAppCachePath(appCachePath);
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setAppCacheEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		wv.loadUrl(homeReload);

		prec = (ImageButton) findViewById(R.id.buttonPrecedente);
		prec.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wv.loadUrl(baseURL + artPrec);
			}
		});

		succ = (ImageButton) findViewById(R.id.buttonSuccessivo);
		succ.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wv.loadUrl(baseURL + artSucc);
			}
		});

		buttonHome = (ImageButton) findViewById(R.id.buttonHome);
		buttonHome.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wv.loadUrl(home);
			}
		});
		
		buttonFlusso = (ImageButton) findViewById(R.id.buttonFlusso);
		buttonFlusso.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wv.loadUrl(baseURL + sezione);
			}
		});
	}
	
	private boolean isAppUrl(String url)
	{
		// Compares hosts only, ignoring case. Scheme, port and path are ignored. A URL without a
		// host counts as external.
		String host = Uri.parse(url).getHost();
		if(host == null)
			return false;
		for(String u : new String[]{baseURL, homeReload, home})
		{
			if(u != null && host.equalsIgnoreCase(Uri.parse(u).getHost()))
				return true;
		}
		return false;
	}
	
	@Override
    protected void onResume() 
	{
		super.onResume();
        HomeActivity.hideReload();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Below API level 5 Back is not dispatched to onBackPressed, so it is forwarded here.
		if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK)
			onBackPressed();
		
		if(keyCode == KeyEvent.KEYCODE_MENU && (wv.getUrl().contains("viewArticolo.jsp")))
		{
            if (ll.getVisibility() == View.GONE)
			{
                if (!artPrec.equals(""))
                    prec.setVisibility(View.VISIBLE);
                else
                    prec.setVisibility(View.GONE);
                if (!artSucc.equals(""))
                    succ.setVisibility(View.VISIBLE);
                else
                    succ.setVisibility(View.GONE);
				ll.setVisibility(View.VISIBLE);
			}
			else
			{
				ll.setVisibility(View.GONE);
			}
		}
		
		return super.onKeyDown(keyCode, event);
    }

	// Gestione del tasto indietro in base alla pagina visualizzata
	@Override
	public void onBackPressed()
	{
		if(wv.getUrl().equals(homeReload) || wv.getUrl().equals(home))
			finish();

        // se sono su un articolo e ho letto un flusso dopo l'home page allora torno al flusso
        else if(wv.getUrl().contains("viewArticolo.jsp") && !lastViewFlusso.equals(""))
        {
            wv.loadUrl(lastViewFlusso);
        }

		else if(wv.getUrl().contains("viewFlusso.jsp") || wv.getUrl().contains("viewFlussoArticoli.jsp"))
			wv.loadUrl(homeReload);
		
		else if(wv.getUrl().contains("404.html"))
			wv.goBackOrForward(-1);

		// Any other page, such as an article opened from the home page, goes back to the home page.
		else
			wv.loadUrl(homeReload);
	}
	
	/**
	 * &amp; entities are turned back into & before the paths are appended to baseURL. If an
	 * argument is null, the fields assigned before it keep their new values and the rest keep
	 * their old ones.
	 */
	public static void printMenu(String home, String sez, String precedente, String successivo)
	{
		menu = true;
		try 
		{
			sezione = sez.replaceAll("&amp;", "&");
			artPrec = precedente.replaceAll("&amp;", "&");
			artSucc = successivo.replaceAll("&amp;", "&");
		} 
		catch (Exception ex) 
		{
			Log.d(TAG, "Eccezione URLDecoder: " + ex.getMessage());
		}
	}
}
