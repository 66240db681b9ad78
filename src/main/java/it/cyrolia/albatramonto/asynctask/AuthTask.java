/*
 * Runs a server authentication request for a device id off the UI thread and hands the resulting
 * AuthResponse to the EdicolaActivity that created the task. An empty id skips the request, so the
 * activity then receives null and has to handle that case.
 */
package it.cyrolia.albatramonto.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.cyrolia.albatramonto.EdicolaActivity;
import it.cyrolia.albatramonto.utility.AuthResponse;
import it.cyrolia.albatramonto.utility.ServerInterface;

public class AuthTask extends AsyncTask<Void, Void, AuthResponse> {
	
	private boolean debug = false;
	
	String TAG = "AuthTask";
	
	Context context = null;
	EdicolaActivity edicola = null;
	
	String iddevice = "";


    public AuthTask(EdicolaActivity edicola, String iddevice) {
    	context = edicola;
    	this.edicola = edicola;
        this.iddevice = iddevice;
	    if (debug) {Log.d(TAG,"---------- Inizio AuthTask...");}
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected void onProgressUpdate(Void... progress) {}

    @Override
    protected void onPostExecute(AuthResponse response) {
    	edicola.getAuthResponse(response);
    }

	@Override
	protected AuthResponse doInBackground(Void... params) {

		AuthResponse response = null;

		if (!iddevice.equals("")) {
	        ServerInterface server = new ServerInterface();
	        // The third argument is null here, while PdfTask sends an edition id in this position.
	        response = server.authRequest(context,iddevice,null);
		}

        return response;
    }
}
