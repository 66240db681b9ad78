/*
 * Shows a splash layout, asks the application to load its URLs, and after two seconds closes
 * itself and opens HomeActivity.
 */
package it.cyrolia.albatramonto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

public class SplashScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    // Must come before setContentView, or the platform throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.splash_screen);
        SeedApplication application = (SeedApplication)getApplication();

        // The result is only logged; HomeActivity opens either way.
        boolean loaded = application.loadUrls();
        Log.d("Splash", "Loaded urls? " + loaded);

	    final Handler handler = new Handler();
	    handler.postDelayed(new Runnable() 
	    {
	    	public void run()
	    	{
	    		// Finishing keeps the splash off the back stack.
	    		finish();
	    		
	    		Intent intent = new Intent(SplashScreen.this, HomeActivity.class);
	    		startActivity(intent); 
	    	}
	    }, 2000);
	}
}
