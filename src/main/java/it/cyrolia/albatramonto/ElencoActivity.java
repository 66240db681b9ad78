/*
 * Shows the edition list layout as a child of EdicolaActivity, and provides handlers that update
 * or open an edition's PDF. showDialog presents an UpdatePdfDialog for an edition and its progress
 * bar. doPositiveClick downloads the edition through PdfTask. doNegativeClick opens the stored PDF
 * in MuPDFActivity if the file exists. The last two use the parent activity as context, so they
 * assume this activity is hosted inside a group.
 */
package it.cyrolia.albatramonto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.cyrolia.albatramonto.asynctask.PdfTask;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.database.Database;
import it.cyrolia.albatramonto.pdf.MuPDFActivity;

import java.io.File;

public class ElencoActivity extends FragmentActivity {

	private boolean	debug			= false;
	private String	TAG				= "ElencoActivity";
	private Context	context;
	protected TextView	title;
	protected ImageView	icon;
	int mStackLevel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Database db = new Database(this);
		db.open();		
		int statoAbbonamento = db.getStatoAbbonamento();
		db.getUDID();
		db.close();
		// getParent is the hosting group; it is null when the activity runs standalone, and then
		// PdfTask and startActivity below would get a null context.
		context = this.getParent();

		if (debug) Log.d(TAG, "onCreate -> statoAbbonamento: " + statoAbbonamento);
		setContentView(R.layout.elenco_edizioni);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	//Mostra una finestra di dialogo per informare che l'utente non è connesso
	public void showNoConnectionDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle("Non connesso");
		alertDialog.setMessage("Collegati ad Internet per aggiornare l'edicola.");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

			public void showDialog(ProgressBar progress, Edizione edizione){
				Log.d(TAG, "Show dialog!");
				mStackLevel++;
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();				
				Log.d(TAG, "Show dialog! 2");
				// Each call opens a new transaction and shows the dialog under the tag "dialog".
				UpdatePdfDialog.newInstance("Aggiornamento", progress, edizione).show(ft, "dialog");
			}
			
			
			public void doPositiveClick(ProgressBar progressBar, Edizione o){
				Edizione[] ed = {o};
				PdfTask task = new PdfTask(progressBar);
				task.setContext(context);
				task.execute(ed);			
			}

			public void doNegativeClick(Edizione o) {
				int n = o.getId();
				// The path is built as data/data/<package>/edizioni/<anno>/<numero>/<id>.pdf. For
				// example, anno 7, numero 3 and id 45 give
				// data/data/<package>/edizioni/7/3/45.pdf.
				File f = new File("data/data/" + context.getPackageName() + "/edizioni/" + o.getAnno() + "/" + o.getNumero() +"/" + n + ".pdf");  	
				Log.d(TAG, "file open: " + f.getPath());
			  	if (f.exists()) {
			    	Intent intent = new Intent();
			        intent.setClass(context, MuPDFActivity.class);
			        // The explicit class makes MuPDFActivity handle the view, with the file Uri as
			        // its data.
			        intent.setAction(Intent.ACTION_VIEW);
			        Uri uri = Uri.fromFile(f);
			        intent.setData(uri);
			        context.startActivity(intent);
			  	} else {
			    	// A missing file is only logged; nothing is downloaded and the user sees no
			    	// message.
			    	Log.d(TAG, "file NOT EXISTS: " + f.getPath());
			  	} 					
			}

}
