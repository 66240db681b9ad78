/*
 * Calls Database.deleteAllEdizioni in the background, opening the database before the call and
 * closing it after. Then, on the UI thread, it reloads the seed grid if that grid has an adapter,
 * or otherwise the seed list.
 */
package it.cyrolia.albatramonto.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.cyrolia.albatramonto.SeedGridFragment;
import it.cyrolia.albatramonto.SeedListFragment;
import it.cyrolia.albatramonto.database.Database;

public class DeleteAllTask extends AsyncTask<Void, Void, Void> {

    private String TAG = "DeleteAllTask";
    private Context context = null;

    public DeleteAllTask(Context context) {
    	this.context = context;
    }

    @Override
    protected void onPostExecute(Void result) {

        // The grid takes precedence: when both adapters exist, only the grid is reloaded.
        if (SeedGridFragment.getAdapter() != null) {
            Log.d(TAG, "Reload grid...");
            SeedGridFragment.reload();
        }
        else if (SeedListFragment.getAdapter() != null) {
            Log.d(TAG, "Reload lista...");
            SeedListFragment.reload();
        }

    }

	@Override
	protected Void doInBackground(Void... params) {

    	Log.d(TAG, "doInBackground");
        Database db = new Database(context);
        db.open();
        db.deleteAllEdizioni();
        db.close();
        
        return null;
    }
}
