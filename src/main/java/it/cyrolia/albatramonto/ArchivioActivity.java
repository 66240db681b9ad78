/*
 * Shows the archived editions in an expandable list filled by ArchivioAdapter, and offers a
 * confirmation dialog that deletes one edition's PDF in the background. onCreate first checks
 * whether the database has any years and shows a toast if it has none. It then stores the
 * activity, the adapter and a shared dialog builder in static fields. This lets other classes call
 * getAdapter and showDeleteDialog without holding the activity, but both depend on onCreate having
 * run first.
 */
package it.cyrolia.albatramonto;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.cyrolia.albatramonto.adapter.ArchivioAdapter;
import it.cyrolia.albatramonto.asynctask.DeletePdfTask;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.database.Database;

public class ArchivioActivity extends ExpandableListActivity {

	private String TAG = "ArchivioActivity";
	/**
	 * Set in onCreate; showDeleteDialog reads its strings from it and hands it to DeletePdfTask.
	 */
	private static Context context;
	private static ArchivioAdapter adapter;
	/**
	 * One builder reused for every delete dialog; each call sets the title, message and both
	 * buttons again before create, so no earlier edition's listener survives.
	 */
	private static AlertDialog.Builder mAlert = null;
	
	protected TextView title;
	protected ImageView icon;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		HomeActivity.hideReload();
        setContentView(R.layout.archivio);
        Database db = new Database(this);
    	db.open();		
    	Cursor c = db.getAnni();
    	// An empty year cursor only triggers the toast; the adapter is still created and set
    	// below.
    	if (!c.moveToFirst()) {
		 	Toast t = Toast.makeText(this, getString(R.string.archivioVuoto), Toast.LENGTH_SHORT);
		 	t.show();
	 }
 	c.close();
 	db.close(); 
 	mAlert = new AlertDialog.Builder(this);
 	
 	//foundation year
 	SeedApplication application =((SeedApplication) getApplicationContext());
 	// The foundation year comes from the application object and is passed to the adapter.
 	int annoFondazione = application.getAnnoFondazione();
 	
        adapter = new ArchivioAdapter(this, annoFondazione);
        setListAdapter(adapter);
 }
	
	  @Override
	  protected void onResume() {
	    super.onResume();
	  }
	  
	  public static ArchivioAdapter getAdapter() {
		  return adapter;
	  }		
	  
	  /**
	   * Requires onCreate to have run, since mAlert and context are static and filled there.
	   * Confirming shows the progress bar and starts DeletePdfTask for this one edition; declining
	   * only dismisses.
	   */
	  public static void showDeleteDialog(final Edizione o, final ProgressBar progressBar) {
          
          mAlert.setIcon(R.drawable.ic_puntoescl);
          mAlert.setIcon(android.R.drawable.ic_dialog_alert);

          String tit = context.getString(R.string.cancella);
          String msg = context.getString(R.string.vuoiCancellare);
          String si = context.getString(R.string.si);
          String no = context.getString(R.string.nonAdesso);

          mAlert.setTitle(tit);
          mAlert.setMessage(msg); 
        mAlert.setPositiveButton(si, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int whichButton) {
                            // The task takes an array of editions, so the single edition is
                            // wrapped in a one-element array.
                            Edizione[] ed = {o};
                            progressBar.setVisibility(View.VISIBLE);
                            DeletePdfTask task = new DeletePdfTask(context, progressBar);
                            task.execute(ed);
              }
          });

          mAlert.setNegativeButton(no, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int whichButton) {
            Log.d("TAG", "Meglio di no");
            dialog.dismiss();
              }
          });

          AlertDialog alert = mAlert.create();
          alert.show();
      }

}
