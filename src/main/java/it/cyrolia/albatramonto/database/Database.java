/*
 * Stores a magazine app's data in one SQLite database with three tables: editions, key/value
 * configuration, and subscriptions. A caller builds it with a Context, calls open() before any
 * other method and close() when done, because every method works on the shared db handle that
 * open() sets. Edition rows point to a subscription through the idabbonamento column. Config rows
 * are keyed by fixed strings: lastUpdate, statoAbbonamento, UDID and three persona keys. Most
 * methods catch every exception and return a fallback (-1, 0, an empty string or null), and the
 * nested helper creates or rebuilds the schema.
 */
package it.cyrolia.albatramonto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.cyrolia.albatramonto.classi.Abbonamento;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.classi.Persona;

public class Database {
	private static final String TABLE = "edizioni";
	private static final String TABLE_CONFIG = "config";
	private static final String TABLE_ABBONAMENTI = "abbonamenti";
	
	/**
	 * Public column names that callers use to read the returned cursors; ID and ANNO are shared by
	 * the edizioni and abbonamenti tables.
	 */
	public static final String ID = "id";
	public static final String ANNO = "anno";
	public static final String NUMERO = "numero";
	public static final String DATA = "data";
	public static final String MINI = "mini";
	public static final String PDF = "pdf";
	public static final String DATAPDF = "datapdf";
	public static final String STATO = "stato";
	public static final String CHIAVE = "chiave";
	public static final String VALORE = "valore";
	public static final String DATAINIZIO = "datainizio";
	public static final String DATAFINE = "datafine";
	public static final String DATAFINEDOWNLOAD = "datafinedownload";
	public static final String NUMEROINIZIO = "numeroinizio";
	public static final String NUMEROSCADENZA = "numeroscadenza";
	public static final String ID_ABBONAMENTO = "idabbonamento";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; when they differ,
	 * onUpgrade drops all three tables and recreates them, so their data is lost.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * id is an integer primary key, so the id supplied by insertEntry becomes the row id, and
	 * inserting an id that already exists fails.
	 */
	private static String CREATE_TABLE =
			"create table IF NOT EXISTS " + TABLE + "( "
					+ ID + " integer primary key, "
					+ ANNO + " integer not null, "
					+ NUMERO + " integer not null, "
					+ DATA + " date not null, "
					+ MINI + " text not null, "
					+ PDF + " text, "
					+ DATAPDF + " text, "
					+ STATO + " integer, "
					+ ID_ABBONAMENTO + " integer not null"
					+ ");";

	/**
	 * chiave is the primary key, so each config key can hold only one row; this is why the update
	 * methods below check for an existing row and then choose between insert and update.
	 */
	private static String CREATE_TABLE_CONFIG =
			"create table IF NOT EXISTS " + TABLE_CONFIG + "( "
					+ CHIAVE + " text primary key, "
					+ VALORE + " text not null"
					+ ");";

	/**
	 * The three date columns are integers; insertAbbonamento and updateAbbonamento store -1 when
	 * the source date string is empty.
	 */
	private static String CREATE_TABLE_ABBONAMENTI =
			"create table IF NOT EXISTS " + TABLE_ABBONAMENTI + "( "
					+ ID + " integer primary key, "
					+ DATAINIZIO + " integer not null, "
					+ DATAFINE + " integer not null, "
					+ DATAFINEDOWNLOAD + " integer not null,  "
					+ ANNO + " integer not null, "
					+ NUMEROINIZIO + " integer not null, "
					+ NUMEROSCADENZA + " integer not null"
					+ ");";


	/**
	 * Numeric status codes. The edition methods below write the literals 0 and 1 to the stato
	 * column rather than these fields, and the downloaded queries filter on stato > 0.
	 */
	public static int STATO_INATTIVO = 0;
	public static int STATO_DA_CONFERMARE = 1;
	public static int STATO_CONFERMATO = 2;
	public static int STATO_ABBONATO = 3;
	public static int STATO_IN_SCADENZA = 4;
	public static int STATO_SCADUTO = 5;


	private static final String DATABASE_NAME = "DBEdizioni";


	/**
	 * Null until open() runs. Until then, every method except close() fails inside its try block
	 * and returns its fallback value.
	 */
	SQLiteDatabase db;
	/**
	 * When true, the diagnostic Log.d calls guarded by it are printed.
	 */
	private boolean debug = false;
	String TAG = "Database";



	Context mContext;
	DBHelper helper;

	/**
	 * Builds the helper with a null cursor factory; no database file is opened or created until
	 * open() is called.
	 */
	public Database(Context ctx) {
		this.mContext = ctx;
		helper = new DBHelper(ctx, null);
	}

	/**
	 * On first use, getWritableDatabase creates the file and runs DBHelper.onCreate; if the stored
	 * version differs, it runs onUpgrade instead.
	 */
	public void open(){
		db = helper.getWritableDatabase();
	}

	public void close(){
		db.close();
	}

	/**
	 * Static accessors that return the column-name constants unchanged.
	 */
	public static String getId() {
		return ID;
	}

	public static String getAnno() {
		return ANNO;
	}

	public static String getNumero() {
		return NUMERO;
	}

	public static String getData() {
		return DATA;
	}

	public static String getMini() {
		return MINI;
	}

	public static String getPdf() {
		return PDF;
	}

	public static String getDatapdf() { return DATAPDF; }

	public static String getStato() {
		return STATO;
	}

	public static String getChiave() {
		return CHIAVE;
	}

	public static String getValore() {
		return VALORE;
	}


	/********************************************************** ENTRY **********************************************************/
	// Operazioni sulle EDIZIONI in tabella TABLE
	/* Inserisce una nuova entry nel database riferito a un'edizione della rivista */
	public long insertEntry(Edizione e){
		// Stays -1 if insert fails (for example, a duplicate id) or if an exception is thrown,
		// such as when getData() returns null.
		long out = -1;
		try{
			ContentValues cv = new ContentValues();
			cv.put(ID, e.getId());
			cv.put(ANNO, e.getAnno());
			cv.put(NUMERO, e.getNumero());
			cv.put(DATA, e.getData().toString());
			cv.put(MINI, e.getPathImage());
			// A new edition always starts with no PDF path and stato 0, so downloaded queries skip
			// it until updatePDF is called.
			cv.put(PDF, "");
			cv.put(DATAPDF, e.getDataPdf());
			cv.put(STATO, 0);
			cv.put(ID_ABBONAMENTO, e.getIdAbbonamento());
			// SQLiteDatabase.insert returns the new row id, which equals e.getId() because id is
			// the integer primary key.
			out = db.insert(TABLE, null, cv);
		}catch(Exception ex){
		}
			return out;
	}

	/* Aggiorna l'entry nel database riferito a un'edizione della rivista */
	public long updateEntry(Edizione e){
		long out = -1;
		try{
			ContentValues cv = new ContentValues();
			cv.put(ID, e.getId());
			cv.put(ANNO, e.getAnno());
			cv.put(NUMERO, e.getNumero());
			cv.put(DATA, e.getData().toString());
			cv.put(MINI, e.getPathImage());
			cv.put(PDF, e.getPathPdf());
			cv.put(DATAPDF, e.getDataPdf());
			cv.put(STATO, e.getStatus());
			cv.put(ID_ABBONAMENTO, e.getIdAbbonamento());
			// Writes every column, including PDF path and status, to the row whose id matches.
			// Returns the number of rows changed, so 0 means no such edition.
			out = db.update(TABLE, cv, ID + " = " + e.getId(), null);
		}catch(Exception ex){
		}
		return out;
	}

	/* Aggiorna il PDF riferito all'edizione della rivista con il dato id */
	public int updatePDF(int id, String pathPDF){
		int out = -1;
		try{
			ContentValues cv = new ContentValues();
			cv.put(PDF, pathPDF);
			cv.put(STATO, 1);
			out = db.update(TABLE, cv, ID + " = " + id, null);
		}catch(Exception e){
		}
		return out;
	}

	/* Cancella il PDF riferito all'edizione della rivista con il dato id */
	public int deletePDF(int id){
		int out = -1;
		try{
			ContentValues cv = new ContentValues();
			cv.put(PDF, "");
			cv.put(STATO, 0);
			out = db.update(TABLE, cv, ID + " = " + id, null);
		}catch(Exception e){
		}
		return out;
	}


	/* Controlla l'esistenza di un'edizione con il dato ID*/
	public int entryExists(int id){
		int result = 0;
		try{
			Cursor tmpCursor = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE " + ID + " = " + id + ";", null);
			if(tmpCursor.getCount()>0)
				result = id;
			tmpCursor.close();
		}catch(Exception ex){
		}

		return result;
	}

	/* Restituisce tutte le entry del database riferite alle edizioni della rivista */
	public Cursor allEntries() {
		Cursor c = null;
		try {
			c = db.query(TABLE, null, null, null, null, null, ID + " DESC ");
		} catch (Exception e) {
		}
		return c;
	}

	/* Restituisce tutte le entry del database riferite alle edizioni scaricate della rivista */
	public Cursor allEntriesDownloaded() {
		Cursor c = null;
		try {
			c = db.query(TABLE, null, STATO + " > 0", null, null, null, ID + " DESC ");
		} catch (Exception e) {
		}
		return c;
	}

	/* Restituisce tutti gli anni di cui esistono entry del database riferite alle edizioni della rivista scaricate */
	public Cursor getAnni() {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT DISTINCT " + ANNO + " FROM " + TABLE + " WHERE " + STATO + " > 0 ORDER BY " + ANNO + " DESC ;", null);
		} catch (Exception e) {
		}
		return c;
	}

	/* Restituisce l'entry del database che ha il dato ID */
	public Cursor getEntry(int id){
		Cursor c = null;
		try{
			c = db.query(TABLE, null, ID + " = " + id, null, null, null, ID + " DESC ");
		}catch(Exception e){
		}
		return c;
	}

	/* Restituisce tutte le entry nel database riferite alle edizioni della rivista di un dato anno */
	public Cursor getEntriesByYear(int anno){
		Cursor c = null;
		try{
			c = db.query(TABLE, null, ANNO + " = " + anno, null, null, null, ID + " DESC ");
		}catch(Exception e){
		}
		return c;
	}

	/* Restituisce tutte le entry nel database riferite alle edizioni della rivista di un dato anno scaricate */
	public Cursor getEntriesByYearDownloaded(int anno){
		Cursor c = null;
		try{
			c = db.query(TABLE, null, ANNO + " = " + anno + " AND " + STATO + " > 0 ", null, null, null, ID + " DESC ");
		}catch(Exception e){
		}
		return c;
	}

	/* Restituisce tutte le entry nel database riferite alle edizioni della rivista relative a un dato abbonamento */
	public Cursor getEntriesByAbbonamento(int idabb){
		Cursor c = null;
		try{
			c = db.query(TABLE, null, ID_ABBONAMENTO + " = " + idabb + " ", null, null, null, ID + " DESC ");
		}catch(Exception e){
		}
		return c;
	}

	/* Cancella le entry riferite alle edizioni della rivista con dato stato */
	public int deleteEntryWithStatus(int stato){
		int row = 0;
		try{
			row = db.delete(TABLE, STATO + " = " + stato , null);
		}catch(Exception e){
		}
		return row;
	}


	/********************************************************** CONFIG **********************************************************/
	// Operazioni sulle informazioni di configurazione in tabella TABLE_CONFIG
	/* Restituisce la data/ora dell'ultimo aggiornamento effettuato */
	public String getLastUpdate(){
		String last = "";
		try{
			Cursor cursor = db.query(TABLE_CONFIG, null, CHIAVE + " = 'lastUpdate'", null, null, null, null);
			if( cursor.getCount() > 0 ){
				cursor.moveToFirst();
				last = cursor.getString(cursor.getColumnIndex(VALORE));
			}
			cursor.close();
		}catch(Exception ex){
			last = "";
		}
		return last;
	}
	/* Aggiorna la data/ora dell'ultimo aggiornamento effettuato */
	public int updateLastUpdate(String lu){
        long out = -1;
        int lastUpdateEntry = 0;

		try{
            //controllo se c'è già una entry di tipo "lastUpdate"
			Cursor tmpCursor = db.rawQuery("SELECT 1 FROM " + TABLE_CONFIG + " WHERE " + CHIAVE + " = 'lastUpdate';", null);
			if(tmpCursor.getCount()>0 )
				lastUpdateEntry = 1;
			tmpCursor.close();
            if(lastUpdateEntry == 0){    //se non c'è inserisco una nuova entry...
                ContentValues cv = new ContentValues();
                cv.put(CHIAVE, "lastUpdate");
                cv.put(VALORE, lu);

                out =  db.insert(TABLE_CONFIG, null, cv);
            }else{          //altrimenti, aggiorno quella esistente...
                ContentValues cv = new ContentValues();
                cv.put(CHIAVE, "lastUpdate");
                cv.put(VALORE, lu);
                out = db.update(TABLE_CONFIG, cv, CHIAVE + " = 'lastUpdate'", null);
            }
		}catch(Exception ex){
		}
		// Mixes two kinds of result: the first call returns the new row id from insert, and later
		// calls return 1, the number of rows updated; -1 means an exception occurred.
		return (int)out;
	}
	/* Restituisce lo stato dell'abbonamento (se presente) */
	public int getStatoAbbonamento(){
		int stato = -1;
		try{
			Cursor cursor = db.query(TABLE_CONFIG, null, CHIAVE + " = 'statoAbbonamento'", null, null, null, null);
			if( cursor.getCount() > 0 ){
				cursor.moveToFirst();
				stato = cursor.getInt(cursor.getColumnIndex(VALORE));
			}
			cursor.close();
		}catch(Exception ex){
			stato = -1;
		}
		return stato;
	}

	/* Aggiorna lo stato dell'abbonamento */
	public int updateStatoAbbonamento(int s)
	{
        long out = -1;
        int entryExists = 0;
		try{
            Cursor tmpCursor = db.rawQuery("SELECT 1 FROM " + TABLE_CONFIG + " WHERE " + CHIAVE + " = 'statoAbbonamento';", null);
            if(tmpCursor.getCount()>0){
				entryExists = 1;
				if(debug) Log.d(TAG, "entryExists: " + entryExists);

			}

            tmpCursor.close();
            if(entryExists == 0){
                ContentValues cv = new ContentValues();
                cv.put(CHIAVE, "statoAbbonamento");
                cv.put(VALORE, s);

                out =  db.insert(TABLE_CONFIG, null, cv);
            }else{
                ContentValues cv = new ContentValues();
                cv.put(CHIAVE, "statoAbbonamento");
                cv.put(VALORE, s);

				out = db.update(TABLE_CONFIG, cv, CHIAVE + " = 'statoAbbonamento'", null);
            }
			if(debug) Log.d(TAG, "updateStatoAbbonamento: "+s+"  |  "+out);
        }catch(Exception ex){
		}
		return (int)out;
	}


	/********************************************************** UDID **********************************************************/
	// Operazioni sull'UDID in tabella TABLE_CONFIG
	/* Restituisce l'UDID */
	public String getUDID(){
		String udid = "";
		try{
			Cursor cursor = db.query(TABLE_CONFIG, null, CHIAVE + " = 'UDID'", null, null, null, null);
			if( cursor.getCount() > 0 ){
				cursor.moveToFirst();
				udid = cursor.getString(cursor.getColumnIndex(VALORE));
			}
			cursor.close();
		}catch(Exception ex){
			udid = "";
		}
		return udid;
	}
	/* Inserisce l'UDID */
	public String insertUDID(String udid){
		String out = "";
		try{

			ContentValues cv = new ContentValues();
			cv.put(CHIAVE, "UDID");
			cv.put(VALORE, udid);

			long result = db.insert(TABLE_CONFIG, null, cv);
			if(result > 0)
				out = udid;
		}catch(Exception ex){
			Log.d(TAG,"Exception in insertUDID: " + ex.getMessage());
		}
		return out;
	}
	/* Aggiorna l'UDID */
	public String updateUDID(String udid){
		String out = "";
		try{

			ContentValues cv = new ContentValues();
			cv.put(CHIAVE, "UDID");
			cv.put(VALORE, udid);

			long result = db.update(TABLE_CONFIG, cv, CHIAVE + " = 'UDID'", null);
			if(result > 0)
				out = udid;
		}catch(Exception ex){
			Log.d(TAG,"Exception in insertUDID: " + ex.getMessage());
		}
		return out;
	}


	/********************************************************** PERSONA **********************************************************/
	// Operazioni sull'utente persona
	/* Imposta la persona */
	public int setPersona(Persona p){
		int out = -1;
		try{
			db.delete("config", "chiave = 'personaNome' OR chiave = 'personaCognome' OR chiave = 'personaEmail'", null);
			ContentValues cv = new ContentValues();
			cv.put(CHIAVE, "personaNome");
			cv.put(VALORE, p.getNome());
			long id = db.insert(TABLE_CONFIG, null, cv);
			// Each insert runs only if the previous one succeeded. If one fails part way, the rows
			// already inserted stay, and -1 is returned.
			if(id != -1){
                cv = new ContentValues();
                cv.put(CHIAVE, "personaCognome");
                cv.put(VALORE, p.getCognome());
                id = db.insert(TABLE_CONFIG, null, cv);
            }
			if(id != -1){
                cv = new ContentValues();
                cv.put(CHIAVE, "personaEmail");
                cv.put(VALORE, p.getEmail());
                id = db.insert(TABLE_CONFIG, null, cv);
            }
			// On success this is the row id of the email row, cast to int.
			out = (int)id;
		}catch(Exception e){
		}
		return out;
	}

	/* Restituisce l'utente persona */
	public Persona getPersona(){
		String n = "", c = "", e = "";
		Persona p;
		try{
			Cursor cursor = db.query(TABLE_CONFIG, null, "chiave = 'personaNome'", null, null, null, null);
			if( cursor.getCount() > 0 ){
				cursor.moveToFirst();
				n = cursor.getString(cursor.getColumnIndex(VALORE));
			}
			cursor.close();
            cursor = db.query(TABLE_CONFIG, null, "chiave = 'personaCognome'", null, null, null, null);
            if( cursor.getCount() > 0 ){
                cursor.moveToFirst();
                c = cursor.getString(cursor.getColumnIndex(VALORE));
            }
            cursor.close();
            cursor = db.query(TABLE_CONFIG, null, "chiave = 'personaEmail'", null, null, null, null);
            if( cursor.getCount() > 0 ){
                cursor.moveToFirst();
                e = cursor.getString(cursor.getColumnIndex(VALORE));
            }
            cursor.close();

            p = new Persona(n, c, e);
		}catch(Exception ex){
			p = new Persona("", "", "");
		}
		return p;
	}


	/********************************************************** ABBONAMENTO ORGANIZZAZIONE **********************************************************/

	/* Inserisce la nuova entry nel database riferita all'abbonamento */
	public long insertAbbonamento(Abbonamento abb){
        // Returns the new row id, or -1 when the insert fails or any parse throws; for example, a
        // non-numeric id aborts before anything is written.
        long out = -1;
		Log.d(TAG,"Inizio ad inserire l'abbonamento");
		try{
			int id = Integer.parseInt(abb.getId());
            // An empty date string maps to -1 instead of being parsed. For example, datainizio
            // "12" is stored as 12 and datafine "" is stored as -1.
            int datainizio = !abb.getDatainizio().equals("") ? Integer.parseInt(abb.getDatainizio()) : -1;
            int datafine = !abb.getDatafine().equals("") ? Integer.parseInt(abb.getDatafine()) : -1;
            int datafinedownload = !abb.getDatafinedownload().equals("") ? Integer.parseInt(abb.getDatafinedownload()) : -1;

            ContentValues cv = new ContentValues();
            cv.put(ID, id);
            cv.put(DATAINIZIO, datainizio);
            cv.put(DATAFINE, datafine);
            cv.put(DATAFINEDOWNLOAD, datafinedownload);
            cv.put(ANNO, abb.getAnno());
            cv.put(NUMEROINIZIO, abb.getNumeroInizio());
            cv.put(NUMEROSCADENZA, abb.getNumeroScadenza());
            out =  db.insert(TABLE_ABBONAMENTI, null, cv);

			if(debug) {
				Log.d(TAG, "ID: " + abb.getId());
				Log.d(TAG, "DATAINIZIO: " + datainizio);
				Log.d(TAG, "DATAFINE: " + datafine);
				Log.d(TAG, "DATAFINEDOWNLOAD: " + datafinedownload);
				Log.d(TAG, "ANNO: " + abb.getAnno());
				Log.d(TAG, "NUMEROINIZIO: " + abb.getNumeroInizio());
				Log.d(TAG, "NUMEROSCADENZA: " + abb.getNumeroScadenza());
				Log.d(TAG, "insertAbbonamento: " + out);
			}

		}catch(Exception e){
		}
		return out;
	}

	/* Aggiorna l'entry nel database riferita all'abbonamento */
	public long updateAbbonamento(Abbonamento abb){
        long out = -1;
		try{
            int id = Integer.parseInt(abb.getId());
            int datainizio = !abb.getDatainizio().equals("") ? Integer.parseInt(abb.getDatainizio()) : -1;
            int datafine = !abb.getDatafine().equals("") ? Integer.parseInt(abb.getDatafine()) : -1;
            int datafinedownload = !abb.getDatafinedownload().equals("") ? Integer.parseInt(abb.getDatafinedownload()) : -1;

            ContentValues cv = new ContentValues();
            cv.put(ID, id);
            cv.put(DATAINIZIO, datainizio);
            cv.put(DATAFINE, datafine);
            cv.put(DATAFINEDOWNLOAD, datafinedownload);
            cv.put(ANNO, abb.getAnno());
            cv.put(NUMEROINIZIO, abb.getNumeroInizio());
            cv.put(NUMEROSCADENZA, abb.getNumeroScadenza());
            out =   db.update(TABLE_ABBONAMENTI, cv, "abbonamenti."+ ID + " = " + id, null);

			if(debug) {
				Log.d(TAG, "Aggiorno l'abbonamento");
				Log.d(TAG, "ID: " + abb.getId());
				Log.d(TAG, "DATAINIZIO: " + datainizio);
				Log.d(TAG, "DATAFINE: " + datafine);
				Log.d(TAG, "DATAFINEDOWNLOAD: " + datafinedownload);
				Log.d(TAG, "ANNO: " + abb.getAnno());
				Log.d(TAG, "NUMEROINIZIO: " + abb.getNumeroInizio());
				Log.d(TAG, "NUMEROSCADENZA: " + abb.getNumeroScadenza());
				Log.d(TAG, "updateAbbonamento: " + out);
			}
		}catch(Exception ex){
		}
		return out;
	}


	/* Restituisce l'id di un abbonamento (o -1 se non trovato) */
	public int getIdAbbonamento(Abbonamento abb){
		int r = -1;
		try{
			int id = Integer.parseInt(abb.getId());

			String[] params = {ID};
			Cursor cursor = db.query(TABLE_ABBONAMENTI, params, "abbonamenti."+ID + " = "+id, null, null, null, null);
			if(cursor.getCount() == 1) {
				cursor.moveToFirst();

				r = cursor.getInt(cursor.getColumnIndex(ID));
				if(debug) Log.d(TAG, "getIdAbbonamento: " + r);
			}
			cursor.close();
		}catch(Exception e){
		}
		return r;
	}

	/* Restituisce l'abbonamento("abbonamenti") con il dato id */
	public Abbonamento getAbbonamento(int id){
		Log.d(TAG, "getAbbonamento: "+id);
		Abbonamento abb = null;
		try{
			Cursor cursor = db.query(TABLE_ABBONAMENTI, null, "abbonamenti."+ID + " = "+id, null, null, null, null);
			if(cursor.getCount() == 1) {
				cursor.moveToFirst();

				String idabb = cursor.getString(cursor.getColumnIndex(ID));
				String inizio = cursor.getString(cursor.getColumnIndex(DATAINIZIO));
				String fine = cursor.getString(cursor.getColumnIndex(DATAFINE));
				String finedownload = cursor.getString(cursor.getColumnIndex(DATAFINEDOWNLOAD));
				int anno = cursor.getInt(cursor.getColumnIndex(ANNO));
				int numeroInizio = cursor.getInt(cursor.getColumnIndex(NUMEROINIZIO));
				int numeroScadenza = cursor.getInt(cursor.getColumnIndex(NUMEROSCADENZA));
				abb = new Abbonamento(idabb, inizio, fine, finedownload, anno, numeroInizio, numeroScadenza);
			}
			cursor.close();
		}catch(Exception e){
		}
		return abb;
	}


	/* Restituisce il più attuale abbonamento presente nel database (null altrimenti)*/
	public Abbonamento getUltimoAbbonamento(){
		Abbonamento abb = null;
		try{
			Cursor cursor = db.query(TABLE_ABBONAMENTI, null, null, null, null, null, ID + " DESC ");
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();

				String idabb = cursor.getString(cursor.getColumnIndex(ID));
				String inizio = cursor.getString(cursor.getColumnIndex(DATAINIZIO));
				String fine = cursor.getString(cursor.getColumnIndex(DATAFINE));
				String finedownload = cursor.getString(cursor.getColumnIndex(DATAFINEDOWNLOAD));
				int anno = cursor.getInt(cursor.getColumnIndex(ANNO));
				int numeroInizio = cursor.getInt(cursor.getColumnIndex(NUMEROINIZIO));
				int numeroScadenza = cursor.getInt(cursor.getColumnIndex(NUMEROSCADENZA));
				abb = new Abbonamento(idabb, inizio, fine, finedownload, anno, numeroInizio, numeroScadenza);

				if (debug) Log.d(TAG, "getUltimoAbbonamento: " + idabb);

			}else{
				if (debug) Log.d(TAG, "getUltimoAbbonamento: nessuno");
			}
			cursor.close();
		}catch (Exception e) {
		}
		return abb;
	}


	/********************************************************** UTILITY **********************************************************/
	/* Cancella tutte le edizioni e tutti gli abbonamenti dalle rispettive tabelle */
	public int deleteAllEdizioni(){
        int risp = 0;
		try{
			int risp1 =  db.delete(TABLE, null, null);
			int risp2 =  db.delete(TABLE_ABBONAMENTI, null, null);

			if(debug){
				Log.d(TAG, "Cancellate " + risp1 + " edizioni.");
				Log.d(TAG, "Cancellati " + risp2 + " abbonamenti.");
			}
			updateLastUpdate("");
		}catch(Exception e){
		}
		return risp;
	}




	/**
	 * Creates the schema and rebuilds it when the version changes; it has its own debug flag and
	 * tag, separate from the outer class.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		private boolean debug = false;
		String TAG = "DBHelper dentro DB";



		public DBHelper(Context context, SQLiteDatabase.CursorFactory factory) {
			super(context, DATABASE_NAME, factory, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if(debug) Log.d(TAG, "onCreate: " + CREATE_TABLE);
			if(debug) Log.d(TAG, "onCreate: " + CREATE_TABLE_CONFIG);
			if(debug) Log.d(TAG, "onCreate: " + CREATE_TABLE_ABBONAMENTI);

			// The tables must exist before the seed inserts below, because those rows go into
			// config.
			db.execSQL(CREATE_TABLE);
			db.execSQL(CREATE_TABLE_CONFIG);
			db.execSQL(CREATE_TABLE_ABBONAMENTI);

			// Seeds the two config rows that updateUDID and updateStatoAbbonamento later update in
			// place.
			db.execSQL("INSERT INTO config VALUES ('UDID','')");
			db.execSQL("INSERT INTO config VALUES ('statoAbbonamento','inattivo')");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(debug) Log.d(TAG, "onUpgrade");

			// Any version change drops all three tables and reruns onCreate. This erases editions,
			// subscriptions and every config value, including UDID and persona, and restores the
			// two seed rows.
			if (newVersion != oldVersion) {
				Log.d(TAG, "onCreate: " + CREATE_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_ABBONAMENTI);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIG);
				onCreate(db);
			}
		}
	}
}
