/*
 * Fetches a device id in the background through ServerInterface.getUdid and delivers the resulting
 * map, which may be null, to EdicolaActivity.getUdidResponse.
 */
package it.cyrolia.albatramonto.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.cyrolia.albatramonto.EdicolaActivity;
import it.cyrolia.albatramonto.utility.ServerInterface;

import java.util.HashMap;

public class UdidTask extends AsyncTask<Void, Void, HashMap<String, String>> {
	
	private boolean debug = false;
	
	String TAG = "UdidTask";
	
	Context context = null;
	EdicolaActivity edicola = null;

    public UdidTask(EdicolaActivity edicola) {
    	context = edicola;
    	this.edicola = edicola;
	   if (debug) {Log.d(TAG,"---------- Inizio UdidTask...");}
    }


    @Override
    protected void onPreExecute() {}


    @Override
    protected void onProgressUpdate(Void... progress) {}


    @Override
    protected void onPostExecute(HashMap<String, String> udidResponse) {
    	if( udidResponse != null ){
    		String udid = udidResponse.get("UDID");
    		// The flag is stored as a string, so only the exact value "true" counts as an error,
    		// and a missing key gives false.
    		boolean error = "true".equals(udidResponse.get("udidError"));
    		if (debug) {Log.d(TAG, "---------- onPostExecute -> udid: " + udid + " | error: " + error);}
    	}
        
        // Called even when the map is null, so the activity has to handle that case.
        edicola.getUdidResponse(udidResponse);
    }


    @Override
    protected HashMap<String, String> doInBackground(Void... params) {

        ServerInterface server = new ServerInterface();
        return server.getUdid(context);
    }
}
