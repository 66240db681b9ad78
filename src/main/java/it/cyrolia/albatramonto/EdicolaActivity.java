/*
 * Hosts the newsstand as an ActivityGroup that chooses which child activity fills its content. The
 * choice depends on connectivity and on the subscription state stored in the database.
 * aggiornaEdicola shows ElencoActivity directly when offline. When online it needs a stored device
 * id, fetching one with UdidTask if it is empty, and then runs AuthTask. The tasks report back
 * through getUdidResponse and getAuthResponse. An error-free auth response updates the stored
 * state, and launchActivity maps that state to the registration, waiting or list screen.
 */
package it.cyrolia.albatramonto;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.cyrolia.albatramonto.asynctask.AuthTask;
import it.cyrolia.albatramonto.asynctask.DeleteAllTask;
import it.cyrolia.albatramonto.asynctask.UdidTask;
import it.cyrolia.albatramonto.database.Database;
import it.cyrolia.albatramonto.utility.AuthResponse;

import java.util.HashMap;

public class EdicolaActivity extends ActivityGroup {
	
	/**
	 * Gates most of the verbose logging; several Log.d calls are written outside it and always
	 * log.
	 */
	private boolean debug	= true;
	private String TAG		= "EdicolaActivity";
	private Context context = null;
	
	private MenuItem  archivio	= null;
	private MenuItem  info		= null;
	private MenuItem  cancella	= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		aggiornaEdicola();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on every resume, so the subscription state is re-checked each time the user
		// comes back.
		aggiornaEdicola();
	}
	
	public void aggiornaEdicola() {
		
		if (debug) Log.d(TAG, "aggiornaEdicola");
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		// A network that is still connecting counts as online, so the tasks may start before the
		// link is fully up.
		if ((netInfo != null) && netInfo.isConnectedOrConnecting()) {
			//DB
			Database db = new Database(this);
			db.open();
			String udid = db.getUDID();
			db.close();		
			// An empty string means no id is stored yet; getUDID must not return null here, or
			// equals would throw.
			if (udid.equals("")) {
				Log.d(TAG, "aggiornaEdicola -> udid è vuoto e lancio UdidTask per ottenerlo");
				UdidTask udidTask = new UdidTask(this);
				udidTask.execute();
			} else {
				Log.d(TAG, "aggiornaEdicola -> udid è " + udid + " e lancio doAuthRequest(udid)");
			    doAuthRequest(udid);
			}  
		} else {//connessione internet non attiva al momento
			Log.d(TAG, "aggiornaEdicola -> dispositivo non connesso a internet");
			Intent intent = new Intent();
			intent.setClass(this, ElencoActivity.class);
			// The offline path skips authorization entirely and leaves the stored subscription
			// state unchanged.
			replaceContentView("Edicola", intent);
		}
	}

	//Avvia un thread che effettua la chiamata all'url /authorization
	public void doAuthRequest(String udid) {
		if (debug) Log.d(TAG, "doAuthRequest -> udid è " + udid + " e lancio il task per la chiamata http");
		AuthTask authTask = new AuthTask(this, udid);
		authTask.execute(); 
	}

	//Funzione di callback del thread AuthTask
	//updateStatoAbbonamento aggiorna in db il nuovo stato dell'abbonamento
	//launchActivity apre l'activity corretta a seconda dello stato dell'abbonamento
	public void getAuthResponse(AuthResponse response) {
		// Even on error launchActivity still runs, using whatever state was stored before.
		if (!response.isError()) {
			if (debug) Log.d(TAG, "getAuthResponse -> response.isError() è " + response.isError() + " e chiamo updateStatoAbbonamento()");
			updateStatoAbbonamento(response);
		}		
		if (debug) Log.d(TAG,"getAuthResponse -> chiamo launchActivity()");
		launchActivity();
	}

	//Funzione di callback dell'UdidTask - Lancia l'activity corretta in base alla risposta
	public void getUdidResponse(HashMap<String,String> udidResponse) {
		// The id is read under the key "UDID" and the error flag under "udidError".
		String udid = udidResponse.get("UDID");
		boolean udidError = udidResponse.get("udidError") == "true";
		if (!udidError) {
			if (debug) Log.d(TAG, "getUdidResponse -> udid: " + udid + " | udidError: " + udidError + " -> chiamo doAuthRequest(" + udid + ")");
			doAuthRequest(udid);
		} else {
			if (debug) Log.d(TAG, "getUdidResponse -> udid: " + udid + " | udidError: " + udidError + " -> 'Servizio non disponibile'");
			// On failure the whole content is replaced by a plain text view with the
			// unavailability message.
			TextView tx = new TextView(this);
			tx.append("Servizio momentaneamente non disponibile.");
			setContentView(tx);
		}

	}

	/* Aggiorna lo stato dell'abbonamento in base al client User-Device Id e alla pwdt
	 * Lo stato è poi salvato sul DB
	 * Il vecchio stato permette di impostare il nuovo ad ogni nuova autorizzazione
	 */
	public void updateStatoAbbonamento(AuthResponse response) {
		// Transitions, all judged on the old state: a non-empty pwdt with statodevice 1 gives
		// ABBONATO. An empty pwdt with statodevice 0 gives INATTIVO, unless the old state is
		// DA_CONFERMARE. An empty pwdt with statodevice 1 turns INATTIVO into DA_CONFERMARE and
		// IN_SCADENZA into SCADUTO. The conditions are mutually exclusive, so at most one write
		// happens, and other combinations leave the state as it was. Example: old INATTIVO, pwdt
		// "", statodevice 1 gives DA_CONFERMARE, and launchActivity then shows AttesaActivity.
		String  pwdtString = response.getPwdt();
		int statodevice = response.getStatodevice();		

		Database db = new Database(this);
		db.open();
		// Read before any write, so every condition below compares against the state that existed
		// before this response.
		int  oldStatoAbbonamento = db.getStatoAbbonamento();
		db.close();
		if (!pwdtString.equals("") && statodevice == 1) {			
			db.open();
			db.updateStatoAbbonamento(Database.STATO_ABBONATO);	
			db.close();
		}
		if (pwdtString.equals("") && statodevice == 0 && oldStatoAbbonamento != Database.STATO_DA_CONFERMARE) {			
			db.open();
			db.updateStatoAbbonamento(Database.STATO_INATTIVO);
			db.close();
		}
		if (pwdtString.equals("") && statodevice == 1) {	
			if (oldStatoAbbonamento == Database.STATO_INATTIVO) {
				db.open();
				db.updateStatoAbbonamento(Database.STATO_DA_CONFERMARE);
				db.close();
			}
			if (oldStatoAbbonamento == Database.STATO_IN_SCADENZA) {
				db.open();
				db.updateStatoAbbonamento(Database.STATO_SCADUTO);
				db.close();
			}
		}
		
		//Controllo per debug
		db.open();
		// Re-read only to log the resulting transition.
		int statoabb = db.getStatoAbbonamento();
		db.close();
		if (debug) Log.d(TAG, "updateStatoAbbonamento -> vecchio stato: " + oldStatoAbbonamento + " - nuovo statoabb: " + statoabb);
	}

	public void launchActivity() {
		//Controlla lo stato dell'abbonamento in db
		Database db = new Database(this);
		db.open();
		int statoabb = db.getStatoAbbonamento();
		db.close();

		//Choose the activity to start
		try {
			// INATTIVO opens the registration form and DA_CONFERMARE opens the waiting page. Every
			// other state, including ABBONATO, IN_SCADENZA and SCADUTO, falls through to the
			// edition list.
			if (statoabb == Database.STATO_INATTIVO) {
				if (debug) Log.d(TAG,"launchActivity() -> statoabb: STATO_INATTIVO: pagina di registrazione");
				Intent intent = new Intent();
				intent.setClass(this,FormActivity.class);
				replaceContentView("Registrazione", intent);
			} else if (statoabb == Database.STATO_DA_CONFERMARE) {
				if (debug) Log.d(TAG,"launchActivity() -> statoabb: STATO_DA_CONFERMARE: pagina di attesa");
				Intent intent = new Intent();
				intent.setClass(this,AttesaActivity.class);
				replaceContentView("Edicola", intent);
			} else {
				if (debug) Log.d(TAG,"launchActivity() -> statoabb generico: pagina di elenco");
				Intent intent = new Intent();
				intent.setClass(this,ElencoActivity.class);
				replaceContentView("Edicola", intent);
			}
		} catch (Exception ex) {
			// A failure while starting the child is only logged, and the content shown before
			// stays in place.
			Log.d(TAG,"Forse è qui l'errore: " + ex.getMessage());
		}

	}	

	/**
	 * Starts the child through the local activity manager under the given id with
	 * FLAG_ACTIVITY_CLEAR_TOP, then uses the child's decor view as this group's content.
	 * FormActivity relies on this to swap itself out after sending an email.
	 */
	public void replaceContentView(String id, Intent newIntent) {
		View view = getLocalActivityManager().startActivity(
				id,
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		this.setContentView(view);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Items are kept in fields because onOptionsItemSelected matches them by reference, not by
    	// id.
    	archivio = menu.add(R.string.archivio);
    	info = menu.add(R.string.infoAbb);
    	cancella = menu.add(R.string.cancella);
    	return super.onCreateOptionsMenu(menu);
    }
    	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean ret = true;
		if (menuItem == archivio) { 
			Intent intent = new Intent();
			intent.setClass(this,ArchivioActivity.class);
			startActivity(intent);
		} else if (menuItem == info) { 
			Intent intent = new Intent();
			intent.setClass(this, InfoActivity.class);
			startActivity(intent);
		} else if (menuItem == cancella) {
			new DeleteAllTask(this).execute();
		} else { 
			// Returning false for unknown items lets the framework handle them.
			ret = false; 
		}

		return ret;
	}
	
	public final Context getContext() {
		return this;
	}
}
