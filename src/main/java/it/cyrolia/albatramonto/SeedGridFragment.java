/*
 * Shows editions in a grid, built from the local database and refreshed when a MiniTask download
 * may have added more. All state sits in static fields, so the static reload methods can rebuild
 * the grid without an instance. They work only after onCreate has set context, the connection flag
 * and the reload widgets, and onStart has found the grid view. onCreate and onResume check
 * connectivity and, when online, make the action bar reload icon start a MiniTask. onStart
 * downloads when online or reads the DB when offline, then binds the adapter, and every onResume
 * calls reload(), which rereads the DB and swaps in a new adapter.
 */
package it.cyrolia.albatramonto;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.cyrolia.albatramonto.asynctask.MiniTask;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.database.ReadDB;

import java.util.ArrayList;

public class SeedGridFragment extends Fragment 
{
	
	/**
	 * Static so the static reload() methods can reach the adapter, list and views; each new
	 * fragment instance overwrites them.
	 */
	private static GridAdapter adapter;
	private static ArrayList<Edizione> edizioni;
	private static GridView v;
	private static Context context;
	/**
	 * Connection state handed to each GridAdapter built with the stored value; set in onCreate and
	 * again in onResume.
	 */
	private static boolean connesso;
	private static ProgressBar progressReload;
	private static ImageView reload_icon;
	/**
	 * Kept from onCreate so onResume can query connectivity; onResume therefore depends on
	 * onCreate having run first.
	 */
	private static ConnectivityManager cm;
	private static String TAG = "SeedGridFragment";
    
	public SeedGridFragment()
	{

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) 
	{
		// Only inflates the layout; the grid inside it is looked up and bound in onStart.
		View view = inflater.inflate(R.layout.griglia, container, false);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Both widgets come from HomeActivity and must be non-null before any click handler or
		// reload runs, since each of them toggles their visibility.
		progressReload = HomeActivity.getProgressReload();
		reload_icon = HomeActivity.showReload();
		
		
		context = getActivity();
		 
		// Starts empty, so the adapter built at the end of onCreate shows no items until onStart
		// or reload fills it.
		edizioni = new ArrayList<Edizione>();
	
		
		//INIZIO: Controllo se il dispositivo è connesso ad Internet
		Log.d(TAG, "onCreate \ufffd connesso???");
		cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
				
		// A null NetworkInfo means there is no active network, which is treated the same as not
		// connecting.
		if(!(netInfo == null) && netInfo.isConnectedOrConnecting())
		{
			connesso = true;
			
			//Setto il click su reload_icon
			View.OnClickListener reload = new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Log.d(TAG,"Click to reload...");
					// Swaps the icon for the spinner while the MiniTask runs; reload() swaps them
					// back.
					reload_icon.setVisibility(View.GONE);
					progressReload.setVisibility(View.VISIBLE);
					MiniTask mini = new MiniTask(getActivity());
					mini.execute();
				}
			};
			reload_icon.setOnClickListener(reload);
		}
		else
		{
			connesso = false;
			reload_icon.setClickable(false);
		}
		Log.d(TAG, "onCreate, cnnesso = " + connesso + " edizioni: " + edizioni.size());
		if(edizioni != null)
			adapter = new GridAdapter(getActivity(), edizioni, connesso);
		else
			Log.d(TAG, "edizioni vuoto");
		
	}
	
	@Override
	public void onStart()
	{
		Log.d(TAG, "onStart");
		super.onStart();
		
		// Connectivity is queried again here, while connesso keeps the value from onCreate; this
		// local cm shadows the static field.
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		if(!(netInfo == null) && netInfo.isConnectedOrConnecting())
		{
			Log.d(TAG, "onStart: E' connesso, posso provare a caricare altre mini dal server");
			MiniTask mini = new MiniTask(getActivity()); //scarico le mini mancanti
			mini.execute();
		}
		else
		{	//NON E' COMNESSO; si mostrano le mini nel DB
			Log.d(TAG, "OnCreate: Non \ufffd connesso, posso solo mostrare le mini che ho gi\ufffd nel DB");
			ReadDB rdb = new ReadDB(getActivity());
			// Offline, the list comes from getListaEdizioni(true), whereas reload() asks for
			// getListaEdizioni(false).
			edizioni = rdb.getListaEdizioni(true);
		}
		
		if(edizioni != null)
			adapter = new GridAdapter(getActivity(), edizioni, connesso);
		else
			Log.d(TAG, "edizioni vuoto");
		
		// Looked up through the activity, so the fragment layout must already be attached, as it
		// is by onStart.
		v = (GridView)getActivity().findViewById(R.id.gridView1);
		v.setAdapter(adapter);
		
	
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	
	
	@Override
	public void onResume()
	{
		//CONTROLLA SE E' CONESSO 
		
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Reset first so a lost connection leaves connesso false; when online the icon listener is
		// attached again on every resume.
		connesso = false;
		
		if(!(netInfo == null) && netInfo.isConnectedOrConnecting())
		{
			connesso = true;
			
			//Setto il click su reload_icon
			View.OnClickListener reload = new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Log.d(TAG,"Click to reload...");
					reload_icon.setVisibility(View.GONE);
					progressReload.setVisibility(View.VISIBLE);
					MiniTask mini = new MiniTask(getActivity());
					mini.execute();
				}
			};
			reload_icon.setOnClickListener(reload);
		}
		else
			reload_icon.setClickable(false);

		Log.d(TAG, "onResume");
		// Rebuilds the grid from the DB on every resume, whether or not a download ran.
		reload();
		super.onResume();
	}

	
	
	@Override
	public void onActivityCreated(Bundle savedInstance)
	{
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstance);
	}

	/**
	 * Returns the adapter from the last onCreate, onStart or reload; null before the first
	 * onCreate.
	 */
	public static GridAdapter getAdapter() 
	{
		return adapter;
	}

	/**
	 * Rereads the DB with getListaEdizioni(false), builds a new adapter with the stored connesso
	 * and sets it on the grid, then hides the spinner and shows the icon.
	 */
	public static void reload() 
	{
		ReadDB rdb = new ReadDB(context);
		edizioni = rdb.getListaEdizioni(false);
		if(edizioni != null)
		{
			adapter = new GridAdapter(context, edizioni, connesso);
			v.setAdapter(adapter);
		}
		else
			Log.d(TAG, "edizioni \ufffd null");
		Log.d(TAG, "RELOAD edizioni: " + edizioni.size());
		progressReload.setVisibility(View.GONE);
		reload_icon.setVisibility(View.VISIBLE);
	}

	/**
	 * Same steps as reload(), but the new adapter takes conn instead of connesso; the field itself
	 * is left unchanged.
	 */
	public static void reload(boolean conn) 
	{
		ReadDB rdb = new ReadDB(context);
		edizioni = rdb.getListaEdizioni(false);
		if(edizioni != null)
		{
			adapter = new GridAdapter(context, edizioni, conn);
			v.setAdapter(adapter);
		}
		else
			Log.d(TAG, "edizioni \ufffd null");
		Log.d(TAG, "RELOAD edizioni: " + edizioni.size());
		progressReload.setVisibility(View.GONE);
		reload_icon.setVisibility(View.VISIBLE);
	}

}
