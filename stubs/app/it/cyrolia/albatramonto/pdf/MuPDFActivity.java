// Stand-in for the outside PDF renderer (see the class comment).
package it.cyrolia.albatramonto.pdf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the outside PDF renderer that the app opened its editions with (ACTION_VIEW and a
 * file URI). It renders nothing: it shows which file was opened.
 */
public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText("PDF: " + getIntent().getData().getPath());
		setContentView(tv);
	}
}
