/*
 * Builds the home screen by asking for a custom title bar before setting the content, then filling
 * that bar from the title layout. The reload image and its progress bar are kept in static fields,
 * and four tabs are added, each running another activity. Because those fields are static,
 * hideReload, showReload and getProgressReload need onCreate to have run first, and they act on
 * the views of the most recently created HomeActivity.
 */
package it.cyrolia.albatramonto;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;

/**
 * Main screen that SplashScreen opens: one tab per section, under a custom title bar that holds
 * the reload image and its progress bar. The tabs' screens reach both through the static methods.
 */
public class HomeActivity extends TabActivity {

	private static ImageView reload;
	private static ProgressBar progressReload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and setFeatureInt fills the bar
		// from R.layout.title, which is where R.id.icon and progressReload are found.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		reload = (ImageView) findViewById(R.id.icon);
		progressReload = (ProgressBar) findViewById(R.id.progressReload);

		TabHost tabHost = getTabHost();
		addTab(tabHost, R.string.tab_online, WebViewActivity.class);
		addTab(tabHost, R.string.tab_edicola, EdicolaActivity.class);
		addTab(tabHost, R.string.tab_archivio, ArchivioActivity.class);
		addTab(tabHost, R.string.tab_info, InfoActivity.class);
	}

	/**
	 * The label string serves as both the tab's tag and its indicator text.
	 */
	private void addTab(TabHost tabHost, int label, Class<?> screen) {
		String tag = getString(label);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag).setContent(new Intent(this, screen)));
	}

	public static void hideReload() {
		reload.setVisibility(View.GONE);
	}

	public static ImageView showReload() {
		reload.setVisibility(View.VISIBLE);
		return reload;
	}

	public static ProgressBar getProgressReload() {
		return progressReload;
	}
}
