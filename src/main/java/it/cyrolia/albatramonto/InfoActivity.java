/*
 * Shows the user's personal data and latest subscription, read from the local Database, or hides
 * those sections when the subscription state is inactive. onCreate opens and closes the database
 * around each query. It turns stored 8-character year-month-day strings into day/month/year text
 * and adds a note for subscriptions that are about to expire or have expired.
 */
package it.cyrolia.albatramonto;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import it.cyrolia.albatramonto.classi.Abbonamento;
import it.cyrolia.albatramonto.classi.Persona;
import it.cyrolia.albatramonto.database.Database;

/**
 * Layout: non_abbonato.xml
 */
public class InfoActivity extends Activity {
    protected ImageView icon;
    protected TextView title;
    
    private String TAG = "InfoActivity";
	
    protected void onCreate(Bundle savedInstanceState) {
 
        super.onCreate(savedInstanceState);
        HomeActivity.hideReload();
        setContentView(R.layout.non_abbonato);
        
        // Each query below opens and closes the database separately, so no connection stays open
        // past onCreate.
        Database db = new Database(this);
        db.open();
        int stato = db.getStatoAbbonamento();
        Log.d(TAG, "Stato dell'abbonamento: "+stato);
        db.close();
        
        // Every state other than inactive counts as having personal and subscription data to show.
        if(stato!=Database.STATO_INATTIVO){
        	Log.d(TAG, "Stato dell'abbonamento: STATO_ABBONATO oppure STATO_IN_SCADENZA oppure STATO_SCADUTO");
        	
        	db.open();
        	Persona p = db.getPersona();
        	db.close();
        	
        	TextView vv = (TextView) findViewById(R.id.personaNome);
        	// Expects getPersona to return a non-null Persona whenever the state is not inactive.
        	vv.setText(p.getNome());
        	TextView vv1 = (TextView) findViewById(R.id.personaCognome);
        	vv1.setText(p.getCognome());
        	TextView vv2 = (TextView) findViewById(R.id.personaEmail);
        	vv2.setText(p.getEmail());
        	
        	db.open();
        	Abbonamento abb = db.getUltimoAbbonamento();
        	db.close();
        	
        	if(abb!=null){
        		Log.d(TAG, "Ultimo abbonamento info: "+abb.getDatainizio()+" - "+abb.getDatafine()+" | "+abb.getAnno()+" - "+abb.getNumeroInizio());
        		
        		
        		TextView labelInizio = (TextView) findViewById(R.id.labelInizio);
        		TextView labelScadenza = (TextView) findViewById(R.id.labelScadenza);
        		
	        	// data inizio
	        	TextView vv3 = (TextView) findViewById(R.id.abbDataInizio);
	        	String start = "";
	    		// "-1" means there is no start date. The label then changes to "Anno" and the year
	    		// is shown, or nothing when the year is -1 too. A real date such as "20130215"
	    		// becomes "15/02/2013".
	    		if(!abb.getDatainizio().equals("-1")){
	    			Log.d(TAG, "abb.getDatainizio(): "+abb.getDatainizio());
	    			start = abb.getDatainizio().substring(6)+"/"+abb.getDatainizio().substring(4, 6)+"/"+abb.getDatainizio().substring(0, 4);        		
	    		}else{
	    			labelInizio.setText("Anno");
    				if(abb.getAnno()!=-1){
    					start = ""+abb.getAnno();
	    			}
	    		}
	    		vv3.setText(start);
	    		
	    		
	    		// data fine
	    		TextView vv4 = (TextView) findViewById(R.id.abbDataFine);
	    		String end = "";
	    		// With no end date the label becomes "Dal" and the issue range is shown: start 3
	    		// and end 14 give "N. 3 al N. 14". The field stays empty if either number is -1.
	    		if(!abb.getDatafine().equals("-1")){
	    			Log.d(TAG, "abb.getDatafine(): "+abb.getDatafine());
	    			end = abb.getDatafine().substring(6)+"/"+abb.getDatafine().substring(4, 6)+"/"+abb.getDatafine().substring(0, 4);        		
	    		}else{
	    			labelScadenza.setText("Dal");
	    			if(abb.getNumeroInizio()!=-1 && abb.getNumeroScadenza()!=-1){
	    				end = "N. "+abb.getNumeroInizio()+" al N. "+abb.getNumeroScadenza();
					}
	    		}
	    		vv4.setText(end);
	        	
        	}
        	
        	// This note uses abb outside the null check above, so a last subscription must exist.
        	// The download deadline is formatted the same way as the other dates.
        	if(stato==Database.STATO_IN_SCADENZA){
        		Log.d(TAG, "CASO: STATO_IN_SCADENZA");
        		TextView nota = (TextView) findViewById(R.id.nota);
        		String text_nota = getString(R.string.abbScaduto);
        		text_nota+="\n";
        		text_nota+=getString(R.string.haiTempo)+" ";
        		text_nota+=abb.getDatafinedownload().substring(6)+"/"+abb.getDatafinedownload().substring(4, 6)+"/"+abb.getDatafinedownload().substring(0, 4);
        		text_nota+="\n"+getString(R.string.perScaricare);
        		nota.setText(text_nota);
        	}
        	
        	if(stato==Database.STATO_SCADUTO){
        		Log.d(TAG, "CASO: STATO_SCADUTO");
        		TextView nota = (TextView) findViewById(R.id.nota);
        		String text_nota = getString(R.string.abbScaduto);
        		nota.setText(text_nota);
        	}
        	
	    }else{
        	// Inactive state: both titles, both tables and the note are hidden, leaving the rest
        	// of the non_abbonato layout.
        	Log.d(TAG, "Ramo else.");
        	
        	TextView titolo1 = (TextView) findViewById(R.id.iTuoiDati);
    		titolo1.setVisibility(View.GONE);
        	
    		TextView titolo2 = (TextView) findViewById(R.id.ilTuoAbb);
    		titolo2.setVisibility(View.GONE);
    		
    		TableLayout table = (TableLayout) findViewById(R.id.tableDatiPersona);
    		table.setVisibility(View.GONE);
    		
    		TableLayout table2 = (TableLayout) findViewById(R.id.tableDatiAbb);
    		table2.setVisibility(View.GONE);
    		
    		TextView nota = (TextView) findViewById(R.id.nota);
    		nota.setVisibility(View.GONE);     		
        }
	}

}
