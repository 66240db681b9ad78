/*
 * Reads edition rows from Database and turns each cursor row into an Edizione, then returns them
 * as a list or a single object, or pushes them into SeedListFragment's shared adapter. Every
 * method opens its own Database on the stored context and walks the Cursor from moveToFirst
 * through moveToNext. It then closes the cursor and the database before returning, so no
 * connection outlives a call. Each method repeats the same row mapping: an eight-character string
 * is sliced into year, month and day, anno and numero are parsed from text, and the display name
 * always comes from the edizione string resource.
 */
package it.cyrolia.albatramonto.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import it.cyrolia.albatramonto.R;
import it.cyrolia.albatramonto.SeedListFragment;
import it.cyrolia.albatramonto.classi.Abbonamento;
import it.cyrolia.albatramonto.classi.Edizione;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ReadDB {
	
	/**
	 * When true, each method writes a Log.d trace under TAG; false silences them.
	 */
	private boolean debug = false;
	
	String TAG = "ReadDB";
	
	/**
	 * Used both to build each Database and to resolve R.string.edizione, so it must be set before
	 * any method runs.
	 */
	Context context = null;
	
	public ReadDB(Context ctx) {
		context = ctx;
	}
	
	/**
	 * Costruisce la lista delle edizioni in DB (tutte o solo quelle scaricate)
	 */
	public ArrayList<Edizione> getListaEdizioni(boolean soloscaricate) {
		// Stays empty, and is returned that way, when the cursor has no rows.
		ArrayList<Edizione> edizioni = new ArrayList<Edizione>();
		if (debug) Log.d(TAG, "getListaEdizioni");
    	Database db = new Database(context);
		db.open();
		Cursor c = null;
		// Picks the downloaded-only query or all entries; both give the same columns that are read
		// below.
		if (soloscaricate) {
			c = db.allEntriesDownloaded();
		} else {
			c = db.allEntries();
		}			
		if (c.moveToFirst()) {
			do {
				Edizione ed = new Edizione();
				ed.setId(c.getInt(c.getColumnIndex(Database.getId())));
				String datadapdf = c.getString(c.getColumnIndex(Database.getId()));
				String DD = "";
				String MM = "";
				String YYYY = "";
				// The string is taken as YYYYMMDD: for 20120315, substring(0,4) gives 2012, (4,6)
				// gives 03 and (6,8) gives 15. An empty string leaves all three parts empty, so
				// the calendar parse below throws NumberFormatException.
				if (!datadapdf.equals("")) {
					DD = datadapdf.substring(6, 8);
					MM = datadapdf.substring(4, 6);
					YYYY = datadapdf.substring(0, 4);
				}
				ed.setNome(context.getString(R.string.edizione));
				// Anno and numero are stored as text and parsed here; a non-numeric value throws
				// NumberFormatException.
				ed.setAnno(Integer.parseInt(c.getString(c.getColumnIndex(Database.getAnno()))));
				ed.setNumero(Integer.parseInt(c.getString(c.getColumnIndex(Database.getNumero()))));
				// Calendar months are zero-based, so month 03 becomes 2, which is March.
				ed.setData(new GregorianCalendar(Integer.parseInt(YYYY), Integer.parseInt(MM) - 1, Integer.parseInt(DD)));
				ed.setPathImage(c.getString(c.getColumnIndex(Database.getMini())));
				ed.setPathPdf(c.getString(c.getColumnIndex(Database.getPdf())));
				ed.setDataPdf(c.getString(c.getColumnIndex(Database.getDatapdf())));
				// controllo sullo stato di scaricamento impostato in precedenza
				ed.setStatus(c.getInt(c.getColumnIndex(Database.getStato())));
				ed.setIdAbbonamento(c.getInt(c.getColumnIndex(Database.ID_ABBONAMENTO)));
				edizioni.add(ed);
			} while (c.moveToNext());
		}
		// Cursor and database are closed on every normal return, including when no row was found.
		c.close();
		db.close();
		return edizioni;
	}
	
    /**
     * Returns the edition with the given id, or null when the cursor is empty; only the first row
     * is read, even if more rows match.
     */
    public Edizione getEdizione(int id) {
    	Edizione ed = null;
    	if (debug) Log.d(TAG, "getEdizione");
    	Database db = new Database(context);
		db.open();
		Cursor c = db.getEntry(id);
		if (c.moveToFirst()) { // ne deve avere solo uno !
			ed = new Edizione();
			ed.setId(c.getInt(c.getColumnIndex(Database.getId())));
			String datadapdf = c.getString(c.getColumnIndex(Database.getId()));
			String DD = "";
			String MM = "";
			String YYYY = "";
			if (!datadapdf.equals("")) {
				DD = datadapdf.substring(6, 8);
				MM = datadapdf.substring(4, 6);
				YYYY = datadapdf.substring(0, 4);
			}
			ed.setNome(context.getString(R.string.edizione));
			ed.setAnno(Integer.parseInt(c.getString(c.getColumnIndex(Database.getAnno()))));
			ed.setNumero(Integer.parseInt(c.getString(c.getColumnIndex(Database.getNumero()))));
			ed.setData(new GregorianCalendar(Integer.parseInt(YYYY), Integer.parseInt(MM) - 1, Integer.parseInt(DD)));
			ed.setPathImage(c.getString(c.getColumnIndex(Database.getMini())));
			ed.setPathPdf(c.getString(c.getColumnIndex(Database.getPdf())));
			ed.setDataPdf(c.getString(c.getColumnIndex(Database.getDatapdf())));
			// controllo sullo stato di scaricamento
			ed.setStatus(c.getInt(c.getColumnIndex(Database.getStato())));
			ed.setIdAbbonamento(c.getInt(c.getColumnIndex(Database.ID_ABBONAMENTO)));
		}
		c.close();
		db.close();
		return ed;
    }

    /**
	 * Visualizza l'elenco delle edizioni definite nel database
	 */
	public void showList() {
		if (debug) Log.d(TAG, "showList");
    	// Rebuilds the adapter contents from every entry instead of returning a list.
    	Database db = new Database(context);
		db.open();
		Cursor c = db.allEntries();
		if (c.moveToFirst()) {
			// The adapter is cleared only when at least one row exists, so an empty table leaves
			// the previous items in place. Each access checks for null because the adapter is held
			// statically by SeedListFragment and may not exist yet.
			if (SeedListFragment.getAdapter()!=null) SeedListFragment.getAdapter().clear();
			do {				
				Edizione ed = new Edizione();
				ed.setId(c.getInt(c.getColumnIndex(Database.getId())));
				String datadapdf = c.getString(c.getColumnIndex(Database.getId()));
				String DD = "";
				String MM = "";
				String YYYY = "";
				if (!datadapdf.equals("")) {
					DD = datadapdf.substring(6, 8);
					MM = datadapdf.substring(4, 6);
					YYYY = datadapdf.substring(0, 4);
				}
				ed.setNome(context.getString(R.string.edizione));
				ed.setAnno(Integer.parseInt(c.getString(c.getColumnIndex(Database.getAnno()))));
				ed.setNumero(Integer.parseInt(c.getString(c.getColumnIndex(Database.getNumero()))));
				ed.setData(new GregorianCalendar(Integer.parseInt(YYYY), Integer.parseInt(MM) - 1, Integer.parseInt(DD)));
				ed.setPathImage(c.getString(c.getColumnIndex(Database.getMini())));
				ed.setPathPdf(c.getString(c.getColumnIndex(Database.getPdf())));
				ed.setDataPdf(c.getString(c.getColumnIndex(Database.getDatapdf())));
				// controllo sullo stato di scaricamento
				ed.setStatus(c.getInt(c.getColumnIndex(Database.getStato())));
				ed.setIdAbbonamento(c.getInt(c.getColumnIndex(Database.ID_ABBONAMENTO)));
				// Items are added one at a time as rows are read; with no adapter, each built row
				// is discarded.
				if (SeedListFragment.getAdapter()!=null) SeedListFragment.getAdapter().add(ed);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
	}	
		
	/**
	 * Walks the downloaded-only entries and sets status to 1 on each Edizione instead of reading
	 * the stored value.
	 */
	public void showListNotDownload() {
		if (debug) Log.d(TAG, "showListNotDownload");
    	Database db = new Database(context);
		db.open();
		Cursor c = db.allEntriesDownloaded();
		if (c.moveToFirst()) {
			do {
				Edizione ed = new Edizione();
				ed.setId(c.getInt(c.getColumnIndex(Database.getId())));
				String datadapdf = c.getString(c.getColumnIndex(Database.getId()));
				String DD = "";
				String MM = "";
				String YYYY = "";
				if (!datadapdf.equals("")) {
					DD = datadapdf.substring(6, 8);
					MM = datadapdf.substring(4, 6);
					YYYY = datadapdf.substring(0, 4);
				}
				ed.setNome(context.getString(R.string.edizione));
				ed.setAnno(Integer.parseInt(c.getString(c.getColumnIndex(Database.getAnno()))));
				ed.setNumero(Integer.parseInt(c.getString(c.getColumnIndex(Database.getNumero()))));
				ed.setData(new GregorianCalendar(Integer.parseInt(YYYY), Integer.parseInt(MM) - 1, Integer.parseInt(DD)));
				ed.setPathImage(c.getString(c.getColumnIndex(Database.getMini())));
				ed.setPathPdf(c.getString(c.getColumnIndex(Database.getPdf())));
				ed.setDataPdf(c.getString(c.getColumnIndex(Database.getDatapdf())));
				// controllo sullo stato di scaricamento
				ed.setStatus(1);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
	}

	/**
	 * Resituisce l'elenco delle edizioni relative all'abb corrente
	 */
	public ArrayList<Edizione> listaEdizioniAbbonamentoCorrente(int status) {
		// Returned empty when there is no current subscription or it has no editions.
		ArrayList<Edizione> abbonamento = new ArrayList<Edizione>();
		Database db = new Database(context);
		db.open();
		Abbonamento ab = db.getUltimoAbbonamento();
		// Closed right after fetching the latest subscription and reopened only when one exists,
		// so no connection is held when ab is null.
		db.close();
		if (ab!=null) {
			db.open();
			// The subscription id is kept as a string and parsed here; a non-numeric id throws
			// NumberFormatException.
			Cursor c = db.getEntriesByAbbonamento(Integer.parseInt(ab.getId()));
			if (c.moveToFirst()) {
				if (debug) Log.d(TAG, "listaEdizioniAbbonamentoCorrente caso 2");
				do {
					Edizione ed = new Edizione();
					ed.setId(c.getInt(c.getColumnIndex(Database.getId())));
					String datadapdf = c.getString(c.getColumnIndex(Database.getId()));
					String DD = "";
					String MM = "";
					String YYYY = "";
					if (!datadapdf.equals("")) {
						DD = datadapdf.substring(6, 8);
						MM = datadapdf.substring(4, 6);
						YYYY = datadapdf.substring(0, 4);
					}
					ed.setNome(context.getString(R.string.edizione));
					ed.setAnno(Integer.parseInt(c.getString(c.getColumnIndex(Database.getAnno()))));
					ed.setNumero(Integer.parseInt(c.getString(c.getColumnIndex(Database.getNumero()))));
					ed.setData(new GregorianCalendar(Integer.parseInt(YYYY), Integer.parseInt(MM) - 1, Integer.parseInt(DD)));
					ed.setPathImage(c.getString(c.getColumnIndex(Database.getMini())));
					ed.setPathPdf(c.getString(c.getColumnIndex(Database.getPdf())));
					ed.setDataPdf(c.getString(c.getColumnIndex(Database.getDatapdf())));
					// controllo sullo stato di scaricamento impostato in precedenza
					ed.setStatus(c.getInt(c.getColumnIndex(Database.getStato())));
					ed.setIdAbbonamento(c.getInt(c.getColumnIndex(Database.ID_ABBONAMENTO)));
					abbonamento.add(ed);
				} while (c.moveToNext());			
			} else {
				if (debug) Log.d(TAG, "abb: " + Integer.parseInt(ab.getId()) + " edizioni: 0");
			}
			c.close();
			db.close();
		}
		return abbonamento;
	}
	
}
