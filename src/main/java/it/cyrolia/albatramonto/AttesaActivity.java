/*
 * Shows the waiting screen after a confirmation email was sent: a message asking the user to
 * confirm it, a prompt to visit the site, and a clickable site link.
 */
package it.cyrolia.albatramonto;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import it.cyrolia.albatramonto.database.Database;

public class AttesaActivity extends FragmentActivity {

	private String TAG = "AttesaActivity";
	private Context context;
	protected TextView title;
	protected ImageView icon;
	int mStackLevel = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.attesa_conferma);
		Database db = new Database(this);
		db.open();
		db.getPersona();
 		db.close();
		TextView tvResponse = (TextView) findViewById(R.id.response);
		
		String msg = getString(R.string.emailInviata);
		msg += "\n\n" + getString(R.string.vai_a_confermare);
		tvResponse.setText(msg);	
		TextView tvMsgSito = (TextView) findViewById(R.id.msgSito);
		String vai_al_sito = getString(R.string.visita_il_sito);
		tvMsgSito.setText(vai_al_sito);		
		TextView tvSito = (TextView) findViewById(R.id.linkSito);
		// LinkMovementMethod lets taps on a link inside the text be followed; without it the link
		// text would not respond to taps.
		tvSito.setMovementMethod(LinkMovementMethod.getInstance());
		String sito = getString(R.string.link_sito);
		tvSito.setText(sito);		
		}
}
