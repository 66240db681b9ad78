/*
 * Binds each edition of a flat list to the shared row layout and chooses the row's controls from
 * the edition's status and a connectivity flag. Status 0 shows a download button that, when
 * connected, starts a PdfTask bound to the row's progress bar, or a disabled offline icon when
 * not. Status 1 shows an open button. Status 2 shows an open button plus an update button that,
 * when connected, asks ElencoActivity to show a dialog. The open actions launch the PDF viewer on
 * a file whose path is built from year, number and id. The connesso flag is set at construction,
 * can be changed through setConnesso and is read on every bind.
 */
package it.cyrolia.albatramonto.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.cyrolia.albatramonto.ElencoActivity;
import it.cyrolia.albatramonto.R;
import it.cyrolia.albatramonto.SeedApplication;
import it.cyrolia.albatramonto.asynctask.PdfTask;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.pdf.MuPDFActivity;

import java.io.File;
import java.util.ArrayList;

public class EdizioniAdapter extends ArrayAdapter<Edizione> {
        
        /**
         * The same list handed to the ArrayAdapter superclass; getView reads editions from it by
         * position.
         */
        private ArrayList<Edizione> items;
        private Context context;
        /**
         * Decides whether the download and update actions are enabled.
         */
        private boolean connesso;
        /**
         * Off, so the guarded logs are silent; the label logs run regardless.
         */
        private boolean debug = false;
        
        private String TAG = "EdizioniAdapter";
        
        private SeedApplication application = null;
        
        public EdizioniAdapter(Context context, int textViewResourceId, ArrayList<Edizione> items, boolean connesso) {
                super(context, textViewResourceId, items);
                this.items = items;
                this.context = context;
                this.connesso = connesso;

                if(debug) Log.d(TAG, "Mostro la lista");
                
                // The cast requires the application class to be SeedApplication.
                this.application = (SeedApplication) context.getApplicationContext();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
                
        	View v = convertView;
                if (v == null) {
                        LayoutInflater vi;
                        vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.row, null);
                }
                // A null entry leaves the row exactly as recycled or freshly inflated.
                final Edizione o = items.get(position);
                if (o != null) {
                        ImageView iv = (ImageView) v.findViewById(R.id.icon);
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        TextView bt = (TextView) v.findViewById(R.id.bottomtext);
 
                        final ImageView status = (ImageView) v.findViewById(R.id.status);
                        final ImageView update = (ImageView) v.findViewById(R.id.update);
                        final ProgressBar progressBar = ((ProgressBar)v.findViewById(R.id.progress));
                        // Hidden on every bind because a recycled row may still show a bar from
                        // another edition's download.
                        progressBar.setVisibility(View.INVISIBLE);
                        final TextView apri_o_scarica = (TextView) v.findViewById(R.id.apri_o_scarica);
                        final ImageView btn_cancella = (ImageView) v.findViewById(R.id.btn_cancella);
                        final TextView cancella = (TextView) v.findViewById(R.id.cancella);
                        final TextView text_aggiorna = (TextView) v.findViewById(R.id.aggiorna);
                        
                        String testoUp = "";
       		            String testoDown = "";
       		            
       		            // Label templates are filled in for this edition; without an application
       		            // object both labels stay empty.
       		            if(application != null) {
       		            	testoUp = application.getLabelItemUp();
       		            	testoUp = application.decodeLabel(testoUp, o);
       		            	Log.d(TAG, "TESTO UP: " + testoUp);

       		            	testoDown = application.getLabelItemDown();
       		            	testoDown = application.decodeLabel(testoDown, o);
       		            	Log.d(TAG, "TESTO DOWN: " + testoDown);
       		            }
       		            
       		            if (tt != null) {
     		                  tt.setText(testoUp);                            
     		            }
     		            	                	            
     		            // Without a date the bottom text is not set, so a recycled row keeps its
     		            // previous text.
     		            if(bt != null && o.getData() != null) {
     			            bt.setText(testoDown);
     		            }
     		            
     		            if (iv != null) {
	            	
      	            	if(o.getPathImage()!=null && new File(o.getPathImage()).exists()) {
      	            		// Any exception while loading the thumbnail falls back to the bundled
      	            		// default image.
      	            		try {
      	            			
		      	            	Drawable d = Drawable.createFromPath(o.getPathImage());
		      	            	iv.setImageDrawable(d);
      	            			
      	            		} catch(Exception ex) {
      	            			Log.d(TAG, "setImageDrawable Exception: " + ex.getMessage());
      	            			iv.setImageResource(R.drawable.mini_default);
      	            		}
      	            		
      	            	}
      	            	else {
      	            		iv.setImageResource(R.drawable.mini_default);
      	            	}		            	
		            }
                        
                        // The whole status block, including the update and delete controls, is
                        // skipped when the row has no status view.
                        if(status!=null) {
                        	
        	                // Status 0 means the edition has not been downloaded yet; a status
        	                // other than 0, 1 or 2 matches no branch and leaves the controls as
        	                // recycled.
        	                if (o.getStatus() == 0) {
        	                	
        	                	update.setVisibility(View.GONE);
        	                	text_aggiorna.setVisibility(View.GONE);
        	                	// None of the status branches here shows the delete controls.
        	                	btn_cancella.setVisibility(View.GONE);
        	                	cancella.setVisibility(View.GONE);
        	                	
        	                	apri_o_scarica.setText(R.string.scarica);
        	                	
        	                	if(this.isConnesso()) {
        	                		
        	                        status.setImageResource(R.drawable.btn_scarica);
        	                
        	                        android.view.View.OnClickListener downloadPDF = new View.OnClickListener() {   	                    	
                                    	   
                                    public void onClick(View v) {
                                    	
                                    	if(debug) Log.d(TAG, "Click to download: " + o.getId());
                                    	Edizione ed = o;
                                    	     
                                    	try {
                                    	   
	                                        // Disabled before starting so repeated taps do not
	                                        // start a second download; it is re-enabled here only
	                                        // if starting throws.
	                                        status.setClickable(false);
	                                    	   
                                    	    if(debug) Log.d(TAG, "Try to download: " + o.getId());
       	                                     
                                    	    // The task gets this row's progress bar and the
                                    	    // adapter's context and downloads this single edition.
                                    	    PdfTask task = new PdfTask(progressBar);
                                    	    task.setContext(context);                      	    
                                    	    task.execute(new Edizione[]{ed});
                                    	     
                                    	}
			                            catch(Exception e) {
			                            	Log.d(TAG, "Download PDF exception: " + e.getMessage());
			                            	status.setClickable(true);
			                            }                            	
                                    }
                                };
                                // Re-enabled on every bind because a recycled row may have been
                                // disabled by an earlier download tap.
                                status.setClickable(true);
                                status.setOnClickListener(downloadPDF);        	                		
        	                		
        	                	}
        	                	else {
        	                		// Offline: the icon changes and taps are ignored.
        	                		status.setImageResource(R.drawable.btn_scarica_offline);
        	                		status.setClickable(false);	
    	                		}
        	                }

                            // Status 1 means the edition is downloaded; the row only offers to
                            // open it.
                            if (o.getStatus() == 1) {
                            	
                            	update.setVisibility(View.GONE);
                            	text_aggiorna.setVisibility(View.GONE);
                            	btn_cancella.setVisibility(View.GONE);
                            	cancella.setVisibility(View.GONE);
                            	
                			    status.setImageResource(R.drawable.btn_apri);
                			    
                			    apri_o_scarica.setText(R.string.apri);
                			    
                                android.view.View.OnClickListener apriPDF = new View.OnClickListener() {
                        
                                    public void onClick(View v) {
                                    	int n = o.getId();
	                					// Same path layout as the archive list; for example, anno
	                					// 3, numero 12 and id 45 give .../edizioni/3/12/45.pdf. If
	                					// the file is missing, nothing happens.
	                					File f = new File("data/data/" + context.getPackageName() +"/edizioni/"+ o.getAnno() +"/"+ o.getNumero() +"/"+ n +".pdf");
                                    	if(f.exists()) {
                                    	    Intent intent = new Intent();
                                    	    intent.setClass(context, MuPDFActivity.class);
                                    	    intent.setAction(Intent.ACTION_VIEW);
                                    	   
                                    	    Uri uri = Uri.fromFile(f);
                        
                                    	    intent.setData(uri);
                                            context.startActivity(intent);
                                    	}
	                                }
                                };
                                status.setClickable(true);
                                status.setOnClickListener(apriPDF);	                                	         			                 			                	
                            }
                            
                            // Status 2 rows can be opened and also offer an update.
                            if (o.getStatus() == 2) {
                            	
                            	android.view.View.OnClickListener apriPDF = new View.OnClickListener() {
                                    
                                    public void onClick(View v) {
                                    	int n = o.getId();
	                					File f = new File("data/data/" + context.getPackageName() +"/edizioni/"+ o.getAnno() +"/"+ o.getNumero() +"/"+ n +".pdf");
                                    	if(f.exists()) {
	                                    	    Intent intent = new Intent();
	                                    	    intent.setClass(context, MuPDFActivity.class);
	                                    	    intent.setAction(Intent.ACTION_VIEW);
	                                    	   
	                                    	    Uri uri = Uri.fromFile(f);
	                        
	                                    	    intent.setData(uri);
	                                            context.startActivity(intent);
                                    	}
	                                }
			                    };			                    
			                    
			                    status.setClickable(true);
			                    status.setImageResource(R.drawable.btn_apri);
			                    status.setOnClickListener(apriPDF);
			                    
			                    apri_o_scarica.setText(R.string.apri);
			                    
	                			btn_cancella.setVisibility(View.GONE);
	                    		cancella.setVisibility(View.GONE);			                    				                    
			                    
	                			// The update click casts the context to ElencoActivity, so
	                			// connected status-2 rows need the adapter to be built with that
	                			// activity.
	                			if(this.isConnesso()) {
			                		
	                				update.setImageResource(R.drawable.btn_aggiorna);
	                				update.setVisibility(View.VISIBLE);
	    						    text_aggiorna.setVisibility(View.VISIBLE);
	    						    text_aggiorna.setText(R.string.aggiorna);
	    						
	    		                    android.view.View.OnClickListener alertPDF = new View.OnClickListener() {
	                            
	    		                        public void onClick(View v) {
	    		                        	((ElencoActivity)context).showDialog(progressBar, o);
	    			                    }
	    		                    };
			                    				    		                    
    						        update.setClickable(true);
				                    update.setOnClickListener(alertPDF);
	                			}
	                			else {
	                				// The update control is still shown offline, with a different
	                				// icon, but cannot be clicked.
	                				update.setImageResource(R.drawable.btn_aggiorna_offline);
	                				update.setVisibility(View.VISIBLE);
	    						    text_aggiorna.setVisibility(View.VISIBLE);
	    						    text_aggiorna.setText(R.string.aggiorna);
	    		                	update.setClickable(false);
	                			}
        	                }			                
                        }

                }
                return v;
        }
        
        public boolean isConnesso() {
			return connesso;
		}

		/**
		 * Affects only rows bound afterwards; rows already on screen change only when the list
		 * rebinds them.
		 */
		public void setConnesso(boolean connesso) {
			this.connesso = connesso;
		}        


}
