/*
 * Registration form shown inside EdicolaActivity when no subscription is active. It explains how
 * to subscribe, with text that depends on connectivity and on whether a device id is stored. It
 * sends the typed email and the device id through EmailTask. The task answers through
 * getVerifiEmailResponse. Success hides linearLayout2, shows an OK dialog and swaps the parent's
 * content to AttesaActivity. Failure shows a dialog saying the email has no subscription.
 */
package it.cyrolia.albatramonto;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.cyrolia.albatramonto.asynctask.EmailTask;
import it.cyrolia.albatramonto.database.Database;

public class FormActivity extends FragmentActivity {

	private Boolean debug			= false;
	private String TAG     			= "FormActivity";
	private Context context;
	/**
	 * Kept because inside the anonymous click listener "this" is the listener, not the activity
	 * that EmailTask needs.
	 */
	private FormActivity formActivity = null;
	protected TextView title;
	protected ImageView icon;
	int mStackLevel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_registrazione);

		//Get the unique device id
		Database db = new Database(this);
		db.open();
		String udid = db.getUDID();
		db.close();		
		context = this.getParent();
		formActivity = this;
		
		String msgAbb = "";
		String msgAbb2 = "";
		//Controlla se c'è la connessione
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo(); 
		msgAbb += getString(R.string.nonAbbonato);
		// The online text is shown only when a network is up or connecting and a device id is
		// stored. Otherwise the user gets the offline instructions for subscribing.
		if ((netInfo != null) && netInfo.isConnectedOrConnecting() && (!udid.equals(""))) {
			msgAbb2 += "\n" + getString(R.string.non_abbonato);			
		} else {
			//Per acquistare l'abbonamento devi andare su...
			msgAbb2 += getString(R.string.sottoscrivi);
			msgAbb2 += "\n" + getString(R.string.perAbbonartiOff);
		}

		//Set text for txtView Abb
		TextView tv = (TextView) findViewById(R.id.msgAbb);	
		tv.setVisibility(View.VISIBLE);
		tv.setText(msgAbb);

		TextView tv2 = (TextView) findViewById(R.id.msgAbb2);	
		tv2.setVisibility(View.VISIBLE);
		tv2.setText(msgAbb2);

		//Per richiedere la verifica della tua email per l'abbonamento
		final EditText et = (EditText) findViewById(R.id.editText1);
		// Copied into a final local so the anonymous listener can capture it.
		final String udid_f = udid;
		Button button = (Button) findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Concatenating with "" turns the Editable into a String; an empty field is sent
				// as an empty string.
				EmailTask emailTask = new EmailTask(formActivity, udid_f, "" + et.getText() );
				emailTask.execute();		        
			}
		
		});

		TextView tvMsgSito = (TextView) findViewById(R.id.msgSito);
		String vai_al_sito = getString(R.string.visita_il_sito);
		tvMsgSito.setText(vai_al_sito);

		TextView tvSito = (TextView) findViewById(R.id.linkSito);
		tvSito.setMovementMethod(LinkMovementMethod.getInstance());
		String sito = getString(R.string.link_sito);
		tvSito.setText(sito);
	}

	public void getVerifiEmailResponse(boolean verified) {
		if (debug) Log.d(TAG,"getVerifiEmailResponse(" + verified + ")");
		String msg = "";
		if (verified) {
			msg += getString(R.string.emailInviata);	
			msg += "\n\n" + getString(R.string.vai_a_confermare);
			
			((LinearLayout) findViewById(R.id.linearLayout2)).setVisibility(View.GONE);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			SimpleDialogFragment simpleDialog = SimpleDialogFragment.newInstance(getString(R.string.email_inviata), msg);
			simpleDialog.setType(SimpleDialogFragment.OK);
			simpleDialog.show(ft, "dialog");
			// The parent is cast to EdicolaActivity, so this path needs that parent. Any other
			// parent type would throw a ClassCastException, and a missing parent would throw a
			// NullPointerException. The child is started under the id "Elenco".
			Intent intent1 = new Intent();
			intent1.setClass(this.getParent(), AttesaActivity.class);
			((EdicolaActivity) this.getParent()).replaceContentView("Elenco", intent1);
		} else {
			// Unlike the success path, failure leaves the form visible so the user can enter
			// another email.
			msg += getString(R.string.emailNonAbbonata);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			SimpleDialogFragment simpleDialog = SimpleDialogFragment.newInstance(getString(R.string.email_sconosciuta), msg);
			simpleDialog.setType(SimpleDialogFragment.OK);
			simpleDialog.show(ft, "dialog");
		}
	}
}
