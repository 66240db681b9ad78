/*
 * Asks the server, off the UI thread, whether an email is verified for a device id. The Boolean
 * result goes to FormActivity.getVerifiEmailResponse.
 */
package it.cyrolia.albatramonto.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.cyrolia.albatramonto.FormActivity;
import it.cyrolia.albatramonto.utility.ServerInterface;

public class EmailTask extends AsyncTask<Void, Void, Boolean> {
	
	private boolean debug = false;
	
	String TAG = "EmailTask";
	
	FormActivity form = null;
	Context context = null;
	
	String iddevice = "";
	String email = "";


    public EmailTask(FormActivity formActivity, String iddevice, String email) {
    	this.form = formActivity;
    	this.context = formActivity;
        this.iddevice = iddevice;
        this.email = email;
        if (debug) {Log.d(TAG,"---------- Inizio EmailTask...");}
    }


    @Override
    protected void onPostExecute(Boolean verified) {
        // Runs on the UI thread, so the form can update its views directly.
        form.getVerifiEmailResponse(verified);
    }


    @Override
    protected Boolean doInBackground(Void... params) {

    	// Starts as false, so an empty id or email reports unverified without contacting the
    	// server.
    	Boolean verified = false;

        if (!iddevice.equals("") && !email.equals("")) {
	        ServerInterface server = new ServerInterface();
	        verified = server.verifyEmail(context, iddevice, email);
        }

        return verified;
    }
}
