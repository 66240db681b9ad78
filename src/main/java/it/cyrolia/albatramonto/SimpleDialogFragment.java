/*
 * Builds an AlertDialog from a title and message kept in the fragment's arguments bundle, while
 * the type is a plain field set through setType. Only type OK adds a button, so any other type,
 * including the default 0, gives a dialog without buttons.
 */
package it.cyrolia.albatramonto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog with a title and a message; with type OK it has an OK button that closes it. Like
 * UpdatePdfDialog it is built on the host's parent activity, the window that an embedded screen
 * belongs to.
 */
public class SimpleDialogFragment extends DialogFragment {

	public static final int OK = 1;

	private int type = 0;

	public static SimpleDialogFragment newInstance(String title, String message) {
		SimpleDialogFragment frag = new SimpleDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Call this before the dialog is created, since the type is not kept in the arguments.
	 */
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity must be embedded in another activity, such as a tab, so that
		// getParent() returns a window to build on.
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity().getParent())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"));
		if (type == OK) {
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SimpleDialogFragment.this.dismiss();
				}
			});
		}
		return ad.create();
	}
}
