/*
 * Refreshes the edition list from the server in the background. The constructor reads the
 * last-update marker and the device id from Database. doInBackground then authenticates and, when
 * a token comes back, passes it through Crypto.codifica and calls ServerInterface.getElenco with
 * it and the marker. The outcome is kept in err: 1 for an empty token, 2 for a server error.
 * onPostExecute shows a toast for 2 and then reloads the grid or the list fragment.
 */
package it.cyrolia.albatramonto.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.cyrolia.albatramonto.SeedGridFragment;
import it.cyrolia.albatramonto.SeedListFragment;
import it.cyrolia.albatramonto.classi.Crypto;
import it.cyrolia.albatramonto.database.Database;
import it.cyrolia.albatramonto.utility.AuthResponse;
import it.cyrolia.albatramonto.utility.ServerInterface;

public class MiniTask extends AsyncTask<Void, Void, Void> {

    private boolean debug = false;
    
    String TAG = "MiniTask";
	
	Context context = null;

    private String iddevice;
    private int err = 0;

    /**
     * Read once at construction, so a stored value changed after the task is created is not seen
     * by this run.
     */
    private String oldLastUpdate = "";

    public MiniTask(Context c){
        if (debug) {Log.d(TAG,"Inizio MiniTask...");}
        context = c;
		Database db = new Database(context);
		db.open();
		oldLastUpdate = db.getLastUpdate();
		iddevice = db.getUDID();
		db.close();
    }

    /**
     * Replaces only the context used for the toast, Crypto and server calls. Unlike
     * PdfTask.setContext, it does not re-read the device id or the marker.
     */
    public void setContext(Context c){
        context = c;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected void onProgressUpdate(Void... progress) {}

    @Override
    protected void onPostExecute(Void result) {
        if (debug) {Log.d(TAG, " - Funzione: onPostExecute...");}
        switch (err) {
        case 0:
            break;
        case 1:
            break;
        case 2:

            Toast t = Toast.makeText(context, "Aggiornamento non riuscito.", Toast.LENGTH_LONG);
            t.show();
        default:
            break;
        }

        if (SeedGridFragment.getAdapter() != null) {
            if (debug) {Log.d(TAG, "Reload grid...");}
            SeedGridFragment.reload();
        }
        else if (SeedListFragment.getAdapter() != null) {
            if (debug) {Log.d(TAG, "Reload lista...");}
            SeedListFragment.reload();
        }

    }

	@Override
	protected Void doInBackground(Void... params) {

        if (debug) {Log.d(TAG, " - Funzione: doInBackground");}

        ServerInterface server = new ServerInterface();
        AuthResponse response = server.authRequest(context,iddevice, null);

        if (debug) {Log.d(TAG,"AuthResponse: "+
                response.getPwdt()+" / "+
                response.isError()+"/"+
                response.getStatodevice());}

        String pwdtString = response.getPwdt();

        // Order matters here. An error wins over an empty token, and only a non-empty token is
        // parsed as a long; for example, "12345" becomes 12345 before it goes to Crypto.codifica.
        if (response.isError()) err = 2;
        else if (!response.isError() && pwdtString.equals("")) err = 1;

        else if (!pwdtString.equals("")) {
            // Autenticazione avvenuta correttamente
            long pwdt = Long.parseLong(pwdtString);
            Crypto crypto = new Crypto(context);
            String pwdtc = crypto.codifica(iddevice,pwdt);

            int error = server.getElenco(iddevice,pwdtc,context,oldLastUpdate);

            if (debug) {Log.d(TAG,"server.getElenco return: "+error);}
        }

        return null;
    }
}
