package it.cyrolia.albatramonto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This receiver will receive notifications as soon as the connection changes
 * so that the proper action can be taken
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    
	    boolean conn = false;
    	// getActiveNetworkInfo returns null when there is no active network, which counts as
    	// disconnected.
    	if ((activeNetInfo != null) && activeNetInfo.isConnected()) {
    		conn = true;
	    }
    	
    	// Only one fragment is reloaded. A non-null adapter means that fragment is live, and the
    	// grid wins when both are.
    	if (SeedGridFragment.getAdapter() != null) {
    		SeedGridFragment.reload(conn);
    	} else if (SeedListFragment.getAdapter() != null) {
    	SeedListFragment.reload(conn);
    	}
	}
}
