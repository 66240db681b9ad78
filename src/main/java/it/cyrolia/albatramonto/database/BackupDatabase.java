/*
 * Wraps one SQLite database with three tables: editions, subscriptions and a key-value config
 * table that holds the last update mark, subscription state, device UDID and the person's name,
 * surname and email. open() must run before any other method, because every query uses the db
 * field that it sets. Methods that return a Cursor leave it open, so the caller must close it; the
 * others close their own cursors.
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

public class BackupDatabase {

    /**
     * File name passed to SQLiteOpenHelper; together with DATABASE_VERSION it decides whether
     * onCreate or onUpgrade runs.
     */
    private static final String DATABASE_NAME = "DBEdizioni";

    /**
     * Column names shared across tables: ID is the primary key of both edizioni and abbonamenti,
     * CHIAVE and VALORE form the config table.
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
    public static final String ID_ABBONAMENTO = "idabbonamento";

    public static final String DATAINIZIO = "datainizio";
    public static final String DATAFINE = "datafine";
    public static final String DATAFINEDOWNLOAD = "datafinedownload";

    public static String getId() { return ID; }
    public static String getAnno() { return ANNO; }
    public static String getNumero() { return NUMERO; }
    public static String getData() { return DATA; }
    public static String getMini() { return MINI; }
    public static String getPdf() { return PDF; }
    public static String getDatapdf() { return DATAPDF; }
    public static String getStato() { return STATO; }
    public static String getChiave() { return CHIAVE; }
    public static String getValore() { return VALORE; }

    String TAG = "BackupDatabase";

    /**
     * Stays null until open() is called; every query and close() dereferences it.
     */
    SQLiteDatabase db;

    private static final String TABLE = "edizioni";
    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_ABBONAMENTI = "abbonamenti";
    /**
     * Raising this number makes onUpgrade drop and rebuild every table on the next open, losing
     * all stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * stato is 0 for a row whose PDF is not stored and 1 after updatePDF; the downloaded-only
     * queries filter on stato > 0.
     */
    private static String CREATE_TABLE =
            "create table IF NOT EXISTS edizioni( "+
                    "id integer primary key, " +
                    "anno integer not null, " +
                    "numero integer not null, " +
                    "data date not null, " +
                    "mini text not null, " +
                    "pdf text, " +
                    "datapdf text, " +
                    "stato integer, " +
                    "idabbonamento integer not null);";

    private static String CREATE_TABLE_CONFIG = "create table IF NOT EXISTS config( " +
            "chiave text primary key, " +
            "valore text not null);";

    /**
     * The three dates are stored as integers, which is why insertAbbonamento and updateAbbonamento
     * parse the Abbonamento strings.
     */
    private static String CREATE_TABLE_ABBONAMENTI =
            "create table IF NOT EXISTS abbonamenti( "+
                    "id integer primary key, " +
                    "datainizio integer not null, " +
                    "datafine integer not null, " +
                    "datafinedownload integer not null);";


    private static class DBHelper extends SQLiteOpenHelper {

        String TAG = "DBHelper dentro DB";

        public DBHelper(Context context, SQLiteDatabase.CursorFactory factory) {
            super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate: " + CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
            Log.d(TAG, "onCreate: " + CREATE_TABLE_CONFIG);
            db.execSQL(CREATE_TABLE_CONFIG);
            Log.d(TAG, "onCreate: " + CREATE_TABLE_ABBONAMENTI);
            db.execSQL(CREATE_TABLE_ABBONAMENTI);
            // Seeding this key means getStatoAbbonamento returns "inattivo" on a fresh database
            // and updateStatoAbbonamento normally takes its update branch.
            db.execSQL("INSERT INTO config VALUES ('statoAbbonamento','inattivo')");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade");
            // Any version change wipes all three tables, including UDID and person data in config,
            // then rebuilds them through onCreate, which also reseeds the subscription state.
            if (newVersion != oldVersion) {
                Log.d(TAG, "onCreate: " + CREATE_TABLE);
                db.execSQL("DROP TABLE IF EXISTS edizioni");
                db.execSQL("DROP TABLE IF EXISTS abbonamenti");
                db.execSQL("DROP TABLE IF EXISTS config");
                onCreate(db);
            }
        }
    }

    private DBHelper helper;

    public BackupDatabase(Context ctx) {
        this.mContext = ctx;
        // Creating the helper does not open or create the file; that happens in open().
        helper = new DBHelper(ctx, null);
    }

    Context mContext = null;

    public void open() {
        // The first call on a device creates the database and runs onCreate; later calls reuse the
        // existing file.
        db = helper.getWritableDatabase();
    }

    public void close() {
        db.close();
    }

    // INSERT INTO TABLE
    public long insertEntry(Edizione e) {

        ContentValues cv = new ContentValues();

        // Whatever the Edizione holds, pdf starts empty and stato starts at 0; insert returns -1
        // if the row fails, for example when the id already exists as primary key.
        cv.put(ID, e.getId());
        cv.put(ANNO, e.getAnno());
        cv.put(NUMERO, e.getNumero());
        // The date is stored as whatever toString of getData() produces.
        cv.put(DATA, e.getData().toString());
        cv.put(MINI, e.getPathImage());
        cv.put(PDF, "");
        cv.put(DATAPDF, e.getDataPdf());
        cv.put(STATO, 0);
        cv.put(ID_ABBONAMENTO, e.getIdAbbonamento());

        return db.insert(TABLE, null, cv);

    }

    // UPDATE TABLE
    public long updateEntry(Edizione e) {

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

        // Unlike insertEntry this writes pdf and stato from the object; the id is concatenated
        // into the WHERE clause and the return value is the number of rows changed, 0 if the id is
        // absent.
        return db.update(TABLE, cv, ID + " = " + e.getId(), null);

    }

    public int updatePDF(int id, String pathPDF) {
        ContentValues cv = new ContentValues();
        cv.put(PDF, pathPDF);
        // Setting stato to 1 is what makes the edition appear in allEntriesDownloaded, getAnni and
        // getEntriesByYearDownloaded.
        cv.put(STATO, 1);

        return db.update(TABLE, cv, ID + " = " + id, null);
    }

    public int deletePDF(int id) {
        ContentValues cv = new ContentValues();
        cv.put(PDF, "");
        // Returning stato to 0 drops the row from every downloaded-only query while keeping the
        // edition itself.
        cv.put(STATO, 0);

        return db.update(TABLE, cv, ID + " = " + id, null);
    }

    /**
     * Returns the id when a row exists and 0 otherwise, e.g. entryExists(42) gives 42 or 0; an
     * edition with id 0 cannot be told apart from a missing one.
     */
    public int entryExists(int i) {
        int out = 0;

        Cursor cursor = db.rawQuery("SELECT 1 FROM edizioni WHERE id = " + i + ";", null);

        if (cursor.getCount() > 0) {
            out = i;
        }

        cursor.close();

        return out;
    }


    // SELECT ALL FROM TABLE
    public Cursor allEntries() {
        // Newest ids come first in all the cursor queries here because each orders by id
        // descending.
        Cursor c = db.query(TABLE, null, null, null, null, null, ID + " DESC ");
        return c;
    }

    // SELECT FROM TABLE WHERE STATO > 0
    public Cursor allEntriesDownloaded() {
        Cursor c = db.query(TABLE, null,
                STATO + " > 0", null, null, null, ID + " DESC ");
        return c;
    }

    // SELECT DISTINCT ANNO
    public Cursor getAnni() {
        // Lists only years that have at least one downloaded edition, newest year first.
        Cursor c = db.rawQuery("SELECT DISTINCT anno FROM edizioni WHERE stato > 0 ORDER BY anno DESC ;", null);
        return c;
    }

    // SELECT * FROM TABLE WHERE ID = id
    public Cursor getEntry(int i) {
        Cursor c = db.query(TABLE, null, ID + " = " + i, null, null, null, ID + " DESC ");
        return c;
    }

    // SELECT * FROM TABLE WHERE ANNO = selectedYear
    public Cursor getEntriesByYear(int anno) {
        Cursor c = db.query(TABLE, null, ANNO + " = " + anno, null, null, null, ID + " DESC ");
        return c;
    }

    // SELECT * FROM TABLE WHERE ANNO = selectedYear and STATO > 0
    public Cursor getEntriesByYearDownloaded(int anno) {
        Cursor c = db.query(TABLE, null,
                ANNO + " = " + anno + " AND " + STATO + " > 0 ", null, null, null, ID + " DESC ");
        return c;
    }

    // SELECT * FROM TABLE WHERE ID_ABBONAMENTO = idabbonamento
    public Cursor getEntriesByAbbonamento(int idabb) {
        Cursor c = db.query(TABLE, null,
                ID_ABBONAMENTO + " = " + idabb + " ", null, null, null, ID + " DESC ");
        return c;
    }

    // DELETE FROM TABLE WHERE STATO = s
    public int deleteEntryWithStatus(int s) {
        // For example deleteEntryWithStatus(0) removes every edition whose PDF is not stored; the
        // count of deleted rows is returned.
        return db.delete(TABLE, STATO + " = " + s , null);
    }

    // CONFIG LAST UPDATE DATE
    public String getLastUpdate() {
        // Returns "" both when the key is missing and when any exception occurs, such as calling
        // before open().
        String last = "";

        try {
            Cursor cursor = db.query(TABLE_CONFIG, null, CHIAVE + " = 'lastUpdate'", null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                last = cursor.getString(cursor.getColumnIndex(VALORE));
            }

            cursor.close();
        } catch (Exception e) {
            last = "";
        }
        return last;
    }

    /**
     * Writes lastUpdate by checking for the key first, then inserting or updating.
     */
    public int updateLastUpdate(String lu) {
        int exists = 0;

        Cursor cursor = db.rawQuery("SELECT 1 FROM config WHERE " + CHIAVE + " = 'lastUpdate';", null);

        if (cursor.getCount() > 0) {
            exists = 1;
        }

        cursor.close();

        long out;

        if (exists == 0) {
            ContentValues cv = new ContentValues();

            cv.put(CHIAVE, "lastUpdate");
            cv.put(VALORE, lu);

            out = db.insert(TABLE_CONFIG, null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put(CHIAVE, "lastUpdate");
            cv.put(VALORE, lu);
            out = db.update(TABLE_CONFIG, cv, CHIAVE + " = 'lastUpdate'", null);
        }
        // The two branches return different things: the new row id after an insert, the number of
        // updated rows (normally 1) after an update.
        return (int) out;
    }


    // STATO ABBONAMENTO
    public String getStatoAbbonamento() {
        String stato = "";

        try {
            Cursor cursor = db.query(TABLE_CONFIG, null, CHIAVE + " = 'statoAbbonamento'", null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                stato = cursor.getString(cursor.getColumnIndex(VALORE));
            }

            cursor.close();

        } catch (Exception e) {
            stato = "";
        }

        return stato;
    }

    /**
     * Same insert-or-update pattern as updateLastUpdate; since onCreate seeds the key, the insert
     * branch runs only if the row was removed.
     */
    public int updateStatoAbbonamento(String s) {
        int exists = 0;

        Cursor cursor = db.rawQuery("SELECT 1 FROM config WHERE " + CHIAVE + " = 'statoAbbonamento';", null);

        if (cursor.getCount() > 0) {
            exists = 1;
            Log.d(TAG, "entryExists: " + exists);
        }
        cursor.close();

        long out;

        if (exists == 0) {
            ContentValues cv = new ContentValues();

            cv.put(CHIAVE, "statoAbbonamento");
            cv.put(VALORE, s);

            out = db.insert(TABLE_CONFIG, null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put(CHIAVE, "statoAbbonamento");
            cv.put(VALORE, s);
            out = db.update(TABLE_CONFIG, cv, CHIAVE + " = 'statoAbbonamento'", null);
        }
        Log.d(TAG, "udateStatoAbbonamento: " + s + "  |  " + out);
        return (int) out;
    }

    public String getUDID() {
        String udid = "";

        try {
            Cursor cursor = db.query(TABLE_CONFIG, null, CHIAVE + " = 'UDID'", null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                udid = cursor.getString(cursor.getColumnIndex(VALORE));
            }

            cursor.close();
        } catch (Exception e) {
            udid = "";
        }

        return udid;
    }

    /**
     * Plain insert with no existence check: chiave is the primary key, so a second call fails,
     * insert returns -1 and the method returns "" instead of the id.
     */
    public String insertUDID(String udid) {
        String out = "";

        ContentValues cv = new ContentValues();

        cv.put(CHIAVE, "UDID");
        cv.put(VALORE, udid);

        long i = db.insert(TABLE_CONFIG, null, cv);

        if (i > 0) {
            out = udid;
        }

        return out;
    }

    // PERSONA
    public int setPersona(Persona p) {

        long id;
        // Deleting the three keys first lets the inserts below succeed even when a person was
        // already saved, since chiave is the primary key.
        db.delete(TABLE_CONFIG, CHIAVE + " = 'personaNome' OR " + CHIAVE + " = 'personaCognome' OR " + CHIAVE + " = 'personaEmail'", null);

        ContentValues cv = new ContentValues();
        cv.put(CHIAVE, "personaNome");
        cv.put(VALORE, p.getNome());
        id = db.insert(TABLE_CONFIG, null, cv);

        // Each following insert runs only if the previous one worked, so a failure leaves the
        // remaining fields unsaved.
        if (id != -1) {
            ContentValues cv1 = new ContentValues();
            cv1.put(CHIAVE, "personaCognome");
            cv1.put(VALORE, p.getCognome());
            id = db.insert(TABLE_CONFIG, null, cv1);
        }

        if (id != -1) {
            ContentValues cv1 = new ContentValues();
            cv1.put(CHIAVE, "personaEmail");
            cv1.put(VALORE, p.getEmail());
            id = db.insert(TABLE_CONFIG, null, cv1);
        }

        return (int) id;
    }

    /**
     * Reads the three person keys one by one; a missing key leaves that field "", and any
     * exception gives a Persona with all fields "".
     */
    public Persona getPersona() {
        String n = "";
        String c = "";
        String e = "";

        Persona p;

        try {
            Cursor cursor = db.query(TABLE_CONFIG, null, CHIAVE + " = 'personaNome'", null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                n = cursor.getString(cursor.getColumnIndex(VALORE));
            }

            cursor.close();

            cursor = db.query(TABLE_CONFIG, null, CHIAVE + " = 'personaCognome'", null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                c = cursor.getString(cursor.getColumnIndex(VALORE));
            }

            cursor.close();

            cursor = db.query(TABLE_CONFIG, null, CHIAVE + " = 'personaEmail'", null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                e = cursor.getString(cursor.getColumnIndex(VALORE));
            }

            cursor.close();

            p = new Persona(n, c, e);
        } catch (Exception exe) {

            p = new Persona("", "", "");
        }

        return p;
    }

    // ABBONAMENTO

    public long insertAbbonamento(Abbonamento abb) {
        Log.d(TAG, "Inizio ad inserire l'abbonamento");

        ContentValues cv = new ContentValues();

        cv.put(ID, Integer.parseInt(abb.getId()));
        cv.put(DATAINIZIO, Integer.parseInt(abb.getDatainizio()));
        cv.put(DATAFINE, Integer.parseInt(abb.getDatafine()));
        cv.put(DATAFINEDOWNLOAD, Integer.parseInt(abb.getDatafinedownload()));

        Log.d(TAG, "ID: " + abb.getId());
        Log.d(TAG, "DATAINIZIO: " + Integer.parseInt(abb.getDatainizio()));
        Log.d(TAG, "DATAFINE: " + Integer.parseInt(abb.getDatafine()));
        Log.d(TAG, "DATAFINEDOWNLOAD: " + Integer.parseInt(abb.getDatafinedownload()));

        // Returns the new row id, or -1 when the insert fails, for example on a duplicate id.
        long out = db.insert(TABLE_ABBONAMENTI, null, cv);

        Log.d(TAG, "insertAbbonamento: " + out);

        return out;
    }

    public long updateAbbonamento(Abbonamento abb) {
        int id = Integer.parseInt(abb.getId());

        ContentValues cv = new ContentValues();

        cv.put(ID, Integer.parseInt(abb.getId()));
        cv.put(DATAINIZIO, Integer.parseInt(abb.getDatainizio()));
        cv.put(DATAFINE, Integer.parseInt(abb.getDatafine()));
        cv.put(DATAFINEDOWNLOAD, Integer.parseInt(abb.getDatafinedownload()));

        // Returns the number of rows changed, 0 when no subscription has this id; the row is
        // matched by the parsed id, so changing the id itself is not possible here.
        long out = db.update(TABLE_ABBONAMENTI, cv,TABLE_ABBONAMENTI + "." + ID + " = " + id, null);
        Log.d(TAG, "updateAbbonamento: " + out);

        return out;
    }

    /**
     * Works as an existence check: returns the stored id when exactly one row matches and -1
     * otherwise.
     */
    public int getIdAbbonamento(Abbonamento abb) {
        int r = -1;
        int id = Integer.parseInt(abb.getId());
        String[] params = {ID};

        Cursor cursor = db.query(TABLE_ABBONAMENTI, params, TABLE_ABBONAMENTI + "." + ID + " = " + id, null, null, null, null);

        if (cursor.getCount() == 1){
            cursor.moveToFirst();
            r = cursor.getInt(cursor.getColumnIndex(ID));
            Log.d(TAG, "getIdAbbonamento: " + r);
        }

        cursor.close();

        return r;
    }

    /**
     * Returns null unless exactly one row matches; anno and the two issue numbers stay at the
     * default constructor's -1 because the table does not hold them.
     */
    public Abbonamento getAbbonamento(int id) {
        Log.d(TAG, "getAbbonamento: " + id);

        Abbonamento abb = null;

        Cursor cursor = db.query(TABLE_ABBONAMENTI, null, TABLE_ABBONAMENTI + "." + ID + " = " + id, null, null, null, null);

        if (cursor.getCount() == 1){
            cursor.moveToFirst();
            // Integer columns come back through getString, so a stored 5 becomes the string "5".
            String idabb = cursor.getString(cursor.getColumnIndex(TABLE_ABBONAMENTI + "." + ID));
            String inizio = cursor.getString(cursor.getColumnIndex(DATAINIZIO));
            String fine = cursor.getString(cursor.getColumnIndex(DATAFINE));
            String finedownload = cursor.getString(cursor.getColumnIndex(DATAFINEDOWNLOAD));

            abb = new Abbonamento();
            abb.setId(idabb);
            abb.setDatainizio(inizio);
            abb.setDatafine(fine);
            abb.setDatafinedownload(finedownload);
        }

        cursor.close();

        return abb;

    }

    /**
     * Returns the subscription with the highest id, or null when the table is empty.
     */
    public Abbonamento getUltimoAbbonamento() {
        Abbonamento abb = null;

        Cursor cursor = db.query(TABLE_ABBONAMENTI, null, null, null, null, null, ID + " DESC ");

        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            String idabb = cursor.getString(cursor.getColumnIndex(ID));
            String inizio = cursor.getString(cursor.getColumnIndex(DATAINIZIO));
            String fine = cursor.getString(cursor.getColumnIndex(DATAFINE));
            String finedownload = cursor.getString(cursor.getColumnIndex(DATAFINEDOWNLOAD));

            abb = new Abbonamento();
            abb.setId(idabb);
            abb.setDatainizio(inizio);
            abb.setDatafine(fine);
            abb.setDatafinedownload(finedownload);

            Log.d(TAG, "getUltimoAbbonamento: " + idabb);
        } else {
            Log.d(TAG, "getUltimoAbbonamento: nessuno");
        }

        cursor.close();

        return abb;

    }

    /**
     * Clears all editions and subscriptions and resets lastUpdate to "" through the
     * insert-or-update path; other config keys remain.
     */
    public int deleteAllEdizioni() {
        int risp = 0;
        int risp1 = db.delete(TABLE, null, null);
        Log.d(TAG, "Cancellate " + risp1 + " edizioni.");
        int risp2 = db.delete(TABLE_ABBONAMENTI, null, null);
        Log.d(TAG, "Cancellati " + risp2 + " abbonamenti.");

        updateLastUpdate("");

        // Always returns 0; the deleted counts are only logged.
        return risp;
    }

}
