/*
 * Lists editions in a ListFragment and keeps that list in step with the local DB while MiniTask
 * downloads more. State is static so the static reload variants can be called without an instance.
 * They need onCreate to have set the reload widgets and onActivityCreated to have set context and
 * cm. onCreate preloads the current subscription's editions, and onActivityCreated checks
 * connectivity, starting a MiniTask when online or reading the DB when offline, then sets the
 * adapter. reload() and reload(boolean) refill an existing adapter in place rather than replacing
 * it, and reload(int) swaps a single edition.
 */
package it.cyrolia.albatramonto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import it.cyrolia.albatramonto.adapter.EdizioniAdapter;
import it.cyrolia.albatramonto.asynctask.MiniTask;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.database.ReadDB;

import java.util.ArrayList;

public class SeedListFragment extends ListFragment
{
	/**
	 * Reused across reloads when it already exists, so the list keeps the same adapter and sees
	 * in-place changes.
	 */
	private static EdizioniAdapter adapter;
	private static ArrayList<Edizione> edizioni;
	private static Context context;
	private static boolean connesso;
	private static ProgressBar progressReload;
	private static ImageView reload_icon;
	private static ConnectivityManager cm;
	/**
	 * Never changed here, so every log call guarded by it is skipped.
	 */
	private static boolean debug = false;
	
	private static String TAG = "SeedListFragment";
	public SeedListFragment()
	{
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		progressReload = HomeActivity.getProgressReload();
		reload_icon = HomeActivity.showReload();

		ReadDB rdb = new ReadDB(getActivity());
		edizioni = new ArrayList<Edizione>();
		// Replaces the empty list from the line above; on the online path this list is what the
		// adapter first shows, since that path does not reread the DB.
		edizioni = rdb.listaEdizioniAbbonamentoCorrente(1);
		
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// context and cm are set here, not in onCreate, so onResume and the static reload methods
		// can run only after onActivityCreated.
		context = getActivity();
		
		cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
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
					if(debug)
					{
						Log.d(TAG,"Click to reload...");
						Log.d(TAG,"reload_icon: GONE");
						Log.d(TAG,"progressReload: VISIBLE");
					}
					
					reload_icon.setVisibility(View.GONE);
					progressReload.setVisibility(View.VISIBLE);
					MiniTask mini = new MiniTask(getActivity());
					mini.execute();
				}
			};
			reload_icon.setOnClickListener(reload);
			
			if(debug)
				Log.d(TAG, "onActivityCreated: E' connesso, posso provare a caricare altre mini dal server");
			
			// The download starts right away, and the list keeps the editions loaded in onCreate
			// until a reload runs.
			MiniTask mini = new MiniTask(getActivity()); //scarico le mini mancanti
			mini.execute();
			
		}
		else
		{
			reload_icon.setClickable(false);
			if(debug)
				Log.d(TAG, "onActivityCreated: Non \ufffd connesso, posso solo mostrare le mini che ho gi\ufffd nel DB");
			ReadDB rdb = new ReadDB(getActivity());
			// Offline, the onCreate list is replaced with getListaEdizioni(true).
			edizioni =  rdb.getListaEdizioni(true);
		}
		
		
		if(edizioni != null)
		{
			// R.layout.row is the row layout; connesso gives the adapter the connection state at
			// creation.
			adapter = new EdizioniAdapter(getActivity(), R.layout.row, edizioni, connesso);
			setListAdapter(adapter);
		}
		else 
		{
			if(debug)
				Log.d(TAG, "edizioni \ufffd null");
		}
				
	}
	
	/**
	 * Does nothing beyond the superclass, so a row click has no effect here.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
	}
	
	
	public static EdizioniAdapter getAdapter() 
	{
		return adapter;
	}

	/**
	 * Rereads the DB with getListaEdizioni(false); an existing adapter is cleared and refilled
	 * item by item, keeping the same adapter on the list. If no adapter exists yet, one is created
	 * from the list. The spinner is hidden and the icon shown even when the DB returns null.
	 */
	public static void reload() 
	{
		ReadDB rdb = new ReadDB(context);
		edizioni = rdb.getListaEdizioni(false);
		if(edizioni != null)
		{
			adapter = getAdapter();
			if(adapter != null)
			{
				if(debug)
					Log.d(TAG, "reload -> adapter NOT is null");
				adapter.clear();
			}
			else
			{
				if(debug)
					Log.d(TAG, "reload -> adapter is null");
				adapter = new EdizioniAdapter(context, R.layout.row, edizioni, connesso);
			}
			for (int i = 0; i < edizioni.size(); i++) 
			{
				adapter.add(edizioni.get(i));
			}
		}
		if(debug)
            Log.d(TAG, "RELOAD completato in reload()");
		
		progressReload.setVisibility(View.GONE);
		reload_icon.setVisibility(View.VISIBLE);
	}
	
	//conn: stato della connessione, usato per aggiornare l'icona di reload
	public static void reload(boolean conn) 
	{
		// When online, the icon gets a new listener and is made clickable, undoing an earlier
		// setClickable(false) from an offline check. The listener's MiniTask uses the stored
		// context because this static method has no fragment instance.
		if(conn)
		{
			View.OnClickListener reload = new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					reload_icon.setVisibility(View.GONE);
					progressReload.setVisibility(View.VISIBLE);
					
					if(debug)
					{
						Log.d(TAG,"Click to reload...");
						Log.d(TAG,"reload_icon: GONE");
						Log.d(TAG,"progressReload: VISIBLE");
					}
					
					MiniTask mini = new MiniTask(context);
					mini.execute();
				}
			};
			reload_icon.setOnClickListener(reload);
			reload_icon.setClickable(true);
		}
		else
			reload_icon.setClickable(false);
		
		if(debug)
			Log.d(TAG, "RELOAD conn: " + conn);
		ReadDB rdb = new ReadDB(context);
		edizioni = rdb.getListaEdizioni(false);
		if(edizioni != null)
		{
			adapter = getAdapter();
			if(adapter != null)
			{
				if(debug)
					Log.d(TAG, "reload -> adapter NOT is null");
				adapter.clear();
				// The existing adapter's connection state is updated in place, so rows drawn
				// afterwards use conn; connesso itself is not changed.
				adapter.setConnesso(conn);
			}
			else
			{
				if(debug)
					Log.d(TAG, "reload -> adapter is null");
				adapter = new EdizioniAdapter(context, R.layout.row, edizioni, conn);
			}
			for (int i = 0; i < edizioni.size(); i++) 
			{
				adapter.add(edizioni.get(i));
			}
		}
		if(debug)
            Log.d(TAG, "RELOAD completato in reload(boolean conn)");
		
		progressReload.setVisibility(View.GONE);
		reload_icon.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces one edition by id, keeping its row position. The edition is read from the DB, and
	 * the first adapter item with that id is removed, then the fresh copy is inserted at the same
	 * index: with id 7 at position 2, the old item leaves and the new one goes in at 2. If the id
	 * is missing from the DB or the adapter, nothing changes; the adapter must already exist.
	 */
	public static void reload(int id)
	{
		ReadDB rdb = new ReadDB(context);
		Edizione e = rdb.getEdizione(id);
		if(e != null)
		{
			adapter = getAdapter();
			boolean trovato = false;
			// The trovato flag ends the scan at the first match, so later items with the same id
			// are left alone.
			for (int i = 0; i < adapter.getCount() && !trovato; i++) 
			{
				if(adapter.getItem(i).getId() == id)
				{
					adapter.remove(adapter.getItem(i));
					adapter.insert(e, i);
					trovato = true;
				}
			}
		}
		if(debug)
			Log.d(TAG, "RELOAD completato per ID: " + id);
	}
	
	
	@Override
	public void onResume()
	{
		//CONTROLLA SE E' CONESSO 
		
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Reset first so a lost connection leaves connesso false; when online the listener is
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
					if(debug)
					{
						Log.d(TAG,"Click to reload...");
						Log.d(TAG,"reload_icon: GONE");
						Log.d(TAG,"progressReload: VISIBLE");
					}
					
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
		
		if(debug)
			Log.d(TAG, "onResume");
		// Every resume refills the list from getListaEdizioni(false), replacing whatever onCreate
		// or onActivityCreated loaded.
		reload();
		super.onResume();
	}

}
