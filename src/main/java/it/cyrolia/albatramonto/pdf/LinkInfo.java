/*
 * A rectangle marking a link area that points either to a page, with linkUri empty, or to a URI,
 * with pageNumber -1; each constructor logs under TESTER.
 */
package it.cyrolia.albatramonto.pdf;

import android.graphics.RectF;
import android.util.Log;

public class LinkInfo extends RectF {
	public int pageNumber;
	public String linkUri;

	public LinkInfo(float left, float top, float right, float bottom, int pag) {
		super(left, top, right, bottom);
		pageNumber = pag;
		linkUri = "";
		Log.d("TESTER", "Costruttore LinkInfo con pag: " + pag);
	}

	public LinkInfo(float left, float top, float right, float bottom, String uri) {
		super(left, top, right, bottom);
		pageNumber = -1;
		linkUri = uri;
		Log.d("TESTER", "Costruttore LinkInfo con uri: " + uri);
	}
}
