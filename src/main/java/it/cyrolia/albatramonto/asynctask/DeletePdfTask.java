/*
 * Removes the downloaded PDF of one Edizione. It deletes the file at the path built from the
 * edition's year, number and id, then calls Database.deletePDF for that id, setting the given
 * ProgressBar to 33, 66 and 100 along the way. Afterwards the archive adapter, if one exists,
 * reloads its data and notifies its views.
 */
package it.cyrolia.albatramonto.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import it.cyrolia.albatramonto.ArchivioActivity;
import it.cyrolia.albatramonto.adapter.ArchivioAdapter;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.database.Database;

import java.io.File;

public class DeletePdfTask extends AsyncTask <Edizione, Integer, Void> {

    String TAG = "DeletePdfTask";
    Context context = null;
    ProgressBar progressBar = null;
    int deleted = 0;

    public DeletePdfTask(Context context, ProgressBar progressBar){
         this.context = context;
         this.progressBar = progressBar;
    }

    @Override
    protected void onPostExecute(Void result) {
        ArchivioAdapter ad = ArchivioActivity.getAdapter();
        if (ad != null) {
            Log.d(TAG,"adapter not null");
            ad.reloadData();
            Log.d(TAG,"adapter ok");
            ad.notifyDataSetChanged();
            Log.d(TAG,"adapter notify");
        }
        else {
            Log.d(TAG,"adapter is null");
        }
    }
    
    @Override
    protected Void doInBackground(Edizione... e) {

        Log.d(TAG, "doInBackground.");
        
       	// Only the first edition passed to execute is handled, and any further arguments are
       	// ignored.
       	Edizione o = e[0];
        
        int n = o.getId();
        String nome = n+".pdf";

        // Estraggo la path del PDF
        String pdf = "data/data/" + context.getPackageName() + "/edizioni/" + o.getAnno() + "/" + o.getNumero() + "/" + nome;

        this.publishProgress(33);

        // Apro il PDF per la cancellazione
		File f = new File(pdf);
		// The result is only logged, and the database row is updated even when the file was
		// already gone.
		boolean cancellato = f.delete();
		Log.d(TAG,""+cancellato);

		this.publishProgress(66);

        // Aggiorno il DB
        Database db = new Database(context);
        db.open();
        deleted = db.deletePDF(o.getId());	// Rimuovo il PDF dal DB
        db.close();

		this.publishProgress(100);

        return null;
    }

	@Override
    protected void onProgressUpdate(Integer... progress) {
    	progressBar.setProgress(progress[0]);
    }	
}
