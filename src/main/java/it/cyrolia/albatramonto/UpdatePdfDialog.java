/*
 * Asks whether to download an updated version of an edition, and on confirmation passes the
 * progress bar and edition to ElencoActivity.doPositiveClick. newInstance puts the title in the
 * fragment arguments but keeps the progress bar and edition in static fields. A later newInstance
 * call therefore replaces them for any dialog still showing.
 */
package it.cyrolia.albatramonto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ProgressBar;

import it.cyrolia.albatramonto.classi.Edizione;

public class UpdatePdfDialog extends DialogFragment 
{
	/**
	 * Static, so only the values from the latest newInstance call are kept, and they live outside
	 * the arguments Bundle.
	 */
	private static ProgressBar progressBar;
	private static Edizione e;
	private String TAG = "UpdatePdfDialog";
	
    public static UpdatePdfDialog newInstance(String titolo, ProgressBar progress, Edizione edizione)
    {
    	progressBar = progress;
    	e = edizione;
    	
        UpdatePdfDialog frag = new UpdatePdfDialog();
        Bundle args = new Bundle();
        args.putString("title", titolo);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String title = getArguments().getString("title");
        
        // The builder uses the hosting activity's parent, and the positive button casts the host
        // to ElencoActivity, so the dialog must be shown from an ElencoActivity that has a parent.
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity().getParent())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage("E' disponibile una versione aggiornata di questa edizione. Vuoi scaricarla?")
                .setPositiveButton("Scarica", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        ((ElencoActivity)getActivity()).doPositiveClick(progressBar, e);
                    }
                }
            )
            .setNegativeButton("Non adesso", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	UpdatePdfDialog.this.dismiss();
	            }
            }
            );
        return ad.create();
    }
}
