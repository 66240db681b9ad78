/*
 * Fills the cells of a grid of editions, each with a cover image, two labels built by the
 * application object, and an action button picked by the edition's download status. getCount pads
 * the backing list to an even size, and getView hides every widget of that padding cell. Status 0
 * starts a PdfTask that reports into the cell's progress bar, and status 1 opens the stored PDF in
 * MuPDFActivity. Status 2 opens it too, and adds an update button that asks ElencoActivity for a
 * dialog. The connection flag given to the constructor is fixed for the adapter's life and decides
 * whether the download and update buttons respond.
 */
package it.cyrolia.albatramonto;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.cyrolia.albatramonto.asynctask.PdfTask;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.pdf.MuPDFActivity;

import java.io.File;
import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {
	
	private String TAG = "GridAdapter"; 
	
	private Context context;
	
    /**
     * Holds the caller's own list rather than a copy, so the padding entry added by getCount also
     * appears in the caller's list.
     */
    private ArrayList<Edizione> edizioni;
    private boolean connesso;
    
    /**
     * Looked up once in the constructor; getView checks it against null before building the
     * labels.
     */
    private SeedApplication application = null;
    
    public GridAdapter(Context c, ArrayList<Edizione> a, boolean connesso) {
        context = c;
        this.edizioni = a;
        this.connesso = connesso;
        Log.d("GridAdapter", "costruttore: " + a.size());
        
        // The cast needs the application context to be a SeedApplication, otherwise the
        // constructor throws ClassCastException.
        application = (SeedApplication) context.getApplicationContext();
    }

	public int getCount() {
		Log.d(TAG, "getCount = "+edizioni.size());
		int s = edizioni.size();
		// an odd count gets a placeholder edition (id -1) so the grid stays even
    	if((s%2)==1){
    		Edizione e = new Edizione();
    		e.setId(-1);
    		// With 5 editions, one entry with id -1 is appended and 6 is returned; later calls see
    		// 6 and add nothing more.
    		edizioni.add(e);
    		s+=1;
    		Log.d(TAG, "DISPARI: getCount = "+edizioni.size());
    	}
        return s;
	}
	
	public Object getItem(int position) {
		Log.d(TAG, "getItem("+position+") = "+edizioni.get(position).getId());
		return edizioni.get(position);
	}
	
	public long getItemId(int position) {
		Log.d(TAG, "getItemId("+position+") = "+position);
		// The position doubles as the item id, so an id follows the row and not the edition.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		// A recycled row keeps the images, visibility and listeners set for its previous position,
		// so the code below has to reset them; the progress bar and the delete controls are hidden
		// first for this reason.
		if(row==null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.cella, null);
		}
		
		ImageView iv = (ImageView) row.findViewById(R.id.icon); 
		TextView toptext = (TextView) row.findViewById(R.id.toptext);
		final TextView bottomtext = (TextView) row.findViewById(R.id.bottomtext);
		ImageView ombra = (ImageView)row.findViewById(R.id.ombra);
		final ImageView status = (ImageView)row.findViewById(R.id.status);
		final ImageView update = (ImageView)row.findViewById(R.id.update);
		final ProgressBar progressBar = (ProgressBar)row.findViewById(R.id.progress);
		progressBar.setVisibility(View.INVISIBLE);
		
		final TextView apri_o_scarica = (TextView)row.findViewById(R.id.apri_o_scarica);
		final ImageView btn_cancella = (ImageView)row.findViewById(R.id.btn_cancella);
		final TextView cancella = (TextView)row.findViewById(R.id.cancella);
		btn_cancella.setVisibility(View.GONE);
		cancella.setVisibility(View.GONE);
		
		final Edizione o = edizioni.get(position);
		
		Log.d(TAG, "getView --> position: "+position +"   edizione: "+ o.getId());
		// Id -1 marks the padding cell from getCount. Its widgets become INVISIBLE rather than
		// GONE, so the empty cell keeps its size in the grid.
		if(o.getId()==-1){
			iv.setVisibility(View.INVISIBLE);
			toptext.setVisibility(View.INVISIBLE);
			bottomtext.setVisibility(View.INVISIBLE);
			ombra.setVisibility(View.INVISIBLE);
			status.setVisibility(View.INVISIBLE);
			update.setVisibility(View.INVISIBLE);
			apri_o_scarica.setVisibility(View.INVISIBLE);
		}else{
			iv.setVisibility(View.VISIBLE);
			toptext.setVisibility(View.VISIBLE);
			bottomtext.setVisibility(View.VISIBLE);
			ombra.setVisibility(View.VISIBLE);
			status.setVisibility(View.VISIBLE);
			update.setVisibility(View.VISIBLE);
			apri_o_scarica.setVisibility(View.VISIBLE);
			
			if(o!=null){
				// p is only logged.
				int p = progressBar.getProgress();
				Log.d(TAG, o.getId()+" - Status: "+o.getStatus()+" - Progress bar: "+p);
				progressBar.setVisibility(View.INVISIBLE);
				
				final TextView text_aggiorna = (TextView)row.findViewById(R.id.aggiorna);
				
				/*
				 * Impostazione etichette delle celle.
				 */
				String testoUp = "";
				String testoDown = "";
				// If the application is null, both labels stay empty strings.
				if(application!=null){
					testoUp = application.getLabelItemUp();
					testoUp = application.decodeLabel(testoUp, o);
					Log.d(TAG, "TESTO UP: "+testoUp);
					
					testoDown = application.getLabelItemDown();
					testoDown = application.decodeLabel(testoDown, o);
					Log.d(TAG, "TESTO DOWN: "+testoDown);
				}
				
				if(toptext!=null){
					toptext.setText(testoUp);
				}
				
				if(bottomtext!=null){
					// The bottom label is set only when the edition has a date; otherwise the
					// TextView keeps whatever text it already had.
					if(o.getData()!=null)
						bottomtext.setText(testoDown);
				}
								
				if(iv!=null){
					// The cover is read from the edition's image path when that file exists;
					// otherwise the bundled default thumbnail is shown.
					if(o.getPathImage()!=null && new File(o.getPathImage()).exists()){
						Drawable d2 = Drawable.createFromPath(o.getPathImage());
						iv.setImageDrawable(d2);
					}else{
						iv.setImageResource(R.drawable.mini_default);
					}
				}		
			
				if(status!=null){					
					
					//non scaricato
					if(o.getStatus()==0){	
						update.setVisibility(View.GONE);
						text_aggiorna.setVisibility(View.GONE);
						btn_cancella.setVisibility(View.GONE);
						cancella.setVisibility(View.GONE);
						apri_o_scarica.setText(R.string.scarica);
						// When offline, the download button shows its offline image and no new
						// listener is attached.
						if(isConnesso()){
							status.setImageResource(R.drawable.btn_scarica);
							OnClickListener downloadPDF = new OnClickListener(){

								@Override
								public void onClick(View v) {
									Log.d(TAG, "Click to download: "+o.getId());
									Edizione[] ed = new Edizione[1];
									ed[0]=o;
									try{
										// The button is disabled before the task starts so that a
										// second tap cannot start another download; it is enabled
										// again only if starting the task throws.
										status.setClickable(false);
										Log.d(TAG, "Try to download: "+o.getId());
										// The task gets this cell's progress bar, so its progress
										// is shown in the tapped cell.
										PdfTask task = new PdfTask(progressBar);
										task.setContext(context);
										task.execute(ed);
										
									}catch(Exception ex){
										Log.d(TAG, "Download PDF exception: "+ex.getMessage());
										status.setClickable(true);
									}
									
								}
							
							};
							status.setClickable(true);
							status.setOnClickListener(downloadPDF);
						}else{
	    					status.setImageResource(R.drawable.btn_scarica_offline);
	    					status.setClickable(false);
						}
					}
					
					//aperto / scaricato
					if(o.getStatus()==1){	
						update.setVisibility(View.GONE);	
						text_aggiorna.setVisibility(View.GONE);	
						btn_cancella.setVisibility(View.GONE);
						cancella.setVisibility(View.GONE);
						
						status.setImageResource(R.drawable.btn_apri);
						apri_o_scarica.setText(R.string.apri);
						
						OnClickListener apriPDF = new OnClickListener(){

							public void onClick(View v) {
								int n = o.getId();
								// The path is built from package name, year, issue number and id:
								// year 2012, number 5 and id 37 give
								// data/data/<package>/edizioni/2012/5/37.pdf. If the file is
								// missing, only a log line is written.
								File f = new File("data/data/"+context.getPackageName()+"/edizioni/"+o.getAnno()+"/"+o.getNumero()+"/"+n+".pdf");
								if(f.exists()){
									Intent intent = new Intent();
									intent.setClass(context, MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(Uri.fromFile(f));
									context.startActivity(intent);
								}else{
									Log.d(TAG, "file NOT EXISTS: "+f.getPath());
								}
							}			  
						};
						
						status.setClickable(true);
						status.setOnClickListener(apriPDF);
					
					}
					
					//da aggiornare
					if(o.getStatus()==2) {
						// Status 2 opens the PDF exactly as status 1 does, and also shows the
						// update controls.
						OnClickListener apriPDF = new OnClickListener(){

							public void onClick(View v) {
								int n = o.getId();
								File f = new File("data/data/"+context.getPackageName()+"/edizioni/"+o.getAnno()+"/"+o.getNumero()+"/"+n+".pdf");
								if(f.exists()){
									Intent intent = new Intent();
									intent.setClass(context, MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(Uri.fromFile(f));
									context.startActivity(intent);
								}else{
									Log.d(TAG, "file NOT EXISTS: "+f.getPath());
								}
							}			  
						};
						
						status.setClickable(true);
						status.setImageResource(R.drawable.btn_apri);
						status.setOnClickListener(apriPDF);
						apri_o_scarica.setText(R.string.apri);
						
						btn_cancella.setVisibility(View.GONE);
						cancella.setVisibility(View.GONE);
						// When online, tapping update casts the context to ElencoActivity and asks
						// it for a dialog with this cell's progress bar, so the adapter must be
						// built with an ElencoActivity context.
						if(isConnesso()){
							update.setImageResource(R.drawable.btn_aggiorna);
							update.setVisibility(View.VISIBLE);
							text_aggiorna.setVisibility(View.VISIBLE);
							text_aggiorna.setText(R.string.aggiorna);
							
							OnClickListener alertPDF = new OnClickListener(){

								public void onClick(View v) {
									((ElencoActivity)context).showDialog(progressBar, o);
									Log.d(TAG, "Show dialog? yesssss");
								}			  
							};
							
							update.setClickable(true);
							update.setOnClickListener(alertPDF);
						}else{
							update.setImageResource(R.drawable.btn_aggiorna_offline);
							update.setVisibility(View.VISIBLE);
							text_aggiorna.setVisibility(View.VISIBLE);
							text_aggiorna.setText(R.string.aggiorna);
							update.setClickable(false);
						}
					}						
					
				}
			}
		}
		
		return row;
	}
	
	/**
	 * Returns the flag fixed at construction; a change in connectivity shows only in a new
	 * adapter.
	 */
	private boolean isConnesso(){
		return connesso;
	}


}
