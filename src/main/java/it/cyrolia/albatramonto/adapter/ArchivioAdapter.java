/*
 * Feeds an expandable list in which each group is a year read from the local database and each
 * child is a downloaded edition of that year. The constructor calls reloadData, which fills three
 * lists: the raw year values, the display labels (raw year plus a founding-year offset) and one
 * list of editions per year. The list view then asks for counts and row views. Each child row
 * shows two labels built by the application object and a thumbnail, and has click handlers that
 * open the edition's PDF in the PDF viewer or ask the archive screen to confirm deletion.
 * reloadData sets initStatus at its end, and the next child view clears it.
 */
package it.cyrolia.albatramonto.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.cyrolia.albatramonto.ArchivioActivity;
import it.cyrolia.albatramonto.R;
import it.cyrolia.albatramonto.SeedApplication;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.database.Database;
import it.cyrolia.albatramonto.pdf.MuPDFActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ArchivioAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Gates only the log calls that test it; the label and year logs run either way.
	 */
	private boolean debug = true; 
    private String TAG = "ArchivioAdapter";
    
	/**
	 * Raw year values as stored in the database, in cursor order; their positions are the group
	 * positions.
	 */
	private ArrayList<String> gruppi;
	/**
	 * Per-year edition lists, read by group position in getChild, getChildView and
	 * getChildrenCount.
	 */
	private ArrayList<ArrayList<Edizione>> edizioni;
	/**
	 * Display label for each entry of gruppi, at the same index.
	 */
	private ArrayList<String> nomiGruppi;
	
	private Context context;
    
    private SeedApplication application = null;
    /**
     * Offset added to each stored year to form its label; for example, a stored 5 with an offset
     * of 2000 gives the label "2005".
     */
    private int annoFondazione = 0;
    /**
     * True from the end of a reload until the first child view is built; while true, group views
     * expand group 0.
     */
    private boolean initStatus = false;
	
	
	/**
	 * Loads all data at once, including the database reads, on the calling thread.
	 */
	public ArchivioAdapter (Context context, int annoFondazione) {
		
		this.annoFondazione = annoFondazione;
		this.context = context;
		// The cast requires the application class to be SeedApplication, or it throws
		// ClassCastException.
		this.application = (SeedApplication) context.getApplicationContext();
		
		reloadData();

	}

	public Object getChild(int groupPosition, int childPosition) {
		
        return edizioni.get(groupPosition).get(childPosition);		

	}

	/**
	 * Ids are constant, which fits hasStableIds returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}


	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
        View v = convertView;
        // Clearing the flag here stops later group views from forcing group 0 open once the
        // children have been drawn.
        if(initStatus) {
        	// Serve per il primo caricamento dei dati
        	initStatus = false;        	
        }
        
        // For an empty group the method returns convertView unchanged, which may be null.
        if (!edizioni.get(groupPosition).isEmpty()) {
            
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.row, null);
	        }
	        
	        final Edizione o = edizioni.get(groupPosition).get(childPosition);
	        if (o != null) {
	            ImageView iv = (ImageView) v.findViewById(R.id.icon);
	            TextView tt = (TextView) v.findViewById(R.id.toptext);
	            TextView bt = (TextView) v.findViewById(R.id.bottomtext);

	            final ImageView status = (ImageView) v.findViewById(R.id.status);
	            final ProgressBar progressBar = ((ProgressBar)v.findViewById(R.id.progress));
	            // Hidden on every bind because a recycled row may still show progress left from
	            // another edition.
	            progressBar.setVisibility(View.INVISIBLE);
	            final TextView apri_o_scarica = (TextView) v.findViewById(R.id.apri_o_scarica);	           
	            final ImageView btn_cancella = (ImageView) v.findViewById(R.id.btn_cancella);
	            final TextView text_cancella = (TextView) v.findViewById(R.id.cancella);
	            
	            // The archive lists only downloaded editions, so the action label is always "open"
	            // here.
	            apri_o_scarica.setText(R.string.apri);
	            text_cancella.setText(R.string.cancella);	
	            
	            final ImageView update = (ImageView) v.findViewById(R.id.update);
	            final TextView text_aggiorna = (TextView) v.findViewById(R.id.aggiorna);
	            // The row layout includes update controls, which this list always hides.
	            update.setVisibility(View.GONE);
	            text_aggiorna.setVisibility(View.GONE);	            
	            
	            String testoUp = "";
	            String testoDown = "";
	            
	            // Label templates from the application are filled in for this edition; if the
	            // application is missing, both labels stay empty.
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
	            	                	            
	            // The bottom text is set only when the edition has a date; otherwise a recycled
	            // row keeps whatever text it had.
	            if(bt != null && o.getData() != null) {
		            bt.setText(testoDown);
	            }
	            
	            if (iv != null) {
	            	iv.setPadding(10, 5, 10, 5);
	            	// Falls back to the bundled thumbnail when there is no image path or the file
	            	// does not exist.
	            	if(o.getPathImage()!=null && new File(o.getPathImage()).exists()) {
		            	Drawable d = Drawable.createFromPath(o.getPathImage());            	
		            	iv.setImageDrawable(d);	            		
	            	}
	            	else {
	            		iv.setImageResource(R.drawable.mini_default);
	            	}
	            }	
	            
	            // Deletion is handed to a static method of ArchivioActivity, together with this
	            // row's progress bar so it can show progress.
	            android.view.View.OnClickListener cancella = new View.OnClickListener() {
	     
	                public void onClick(View v) {
	                	ArchivioActivity.showDeleteDialog(o, progressBar);
	                }
	            };	            
	            
	            if(btn_cancella!=null) {
		            btn_cancella.setOnClickListener(cancella);	            	
	            }	        	            
	            
	            android.view.View.OnClickListener apriPDF = new View.OnClickListener() {
	     
	                public void onClick(View v) {
	                	int n = o.getId();
						// The path is built as
						// data/data/<package>/edizioni/<anno>/<numero>/<id>.pdf; for example, anno
						// 3, numero 12 and id 45 give .../edizioni/3/12/45.pdf. If the file is
						// absent, the click does nothing.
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
	            // The thumbnail and the status icon both open the PDF.
	            iv.setOnClickListener(apriPDF);
	            
	            if(status!=null) {
	            	status.setOnClickListener(apriPDF);	
	            }	            	            	            	            
	        }
        }
        else {
            if (debug) Log.d(TAG, "getChildView: group " + groupPosition + " - child " + childPosition + " EMPTY!");	  	            	
        }
        
        return v;		

    }   	

	public int getChildrenCount(int groupPosition) {
        int count = 0; 
		// Returns 0 when there are no edition lists at all.
		if(!edizioni.isEmpty()) {
			count = edizioni.get(groupPosition).size();            	
        }
        return count;      		
	}

	public Object getGroup(int groupPosition) {
		return 0;
	}

	public int getGroupCount() {
        return gruppi.size();		
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A header is inflated and labelled only when the group has children; otherwise
        // convertView is returned as given.
        if (getChildrenCount(groupPosition) > 0) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.group, null);
            }
            String group = nomiGruppi.get(groupPosition);
            TextView tv = (TextView) convertView.findViewById(R.id.tvGroup);
            tv.setText(group);        	        	
        }
        // The cast requires the parent to be an ExpandableListView; this opens the first group
        // after each reload.
        if(initStatus) {
        	((ExpandableListView)parent).expandGroup(0);
        }    	
        return convertView;
    }	
	
	
	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Ricarica i dati
	 */
	public void reloadData() {
		
		Database db = new Database(context);
		db.open();
		// Years come first; the editions are read afterwards, one query per year.
		Cursor c = db.getAnni();
		
		// Fresh lists replace the old ones, so any earlier references stay on the previous data.
		gruppi = new ArrayList<String>();
		nomiGruppi = new ArrayList<String>();
		
		if (c.moveToFirst()) { 
			Log.d(TAG, "Popolo array gruppi:");
            do {
            	String anno = c.getString(c.getColumnIndex(Database.getAnno()));          	
				gruppi.add(anno);

				// Throws NumberFormatException if a stored year is not numeric.
				int annoReale = (Integer.parseInt(anno) + annoFondazione);
				nomiGruppi.add(annoReale + "");
				Log.d(TAG, "anno:" + anno);
            } while (c.moveToNext());
		}
		
		c.close();
		db.close();
		
		edizioni = new ArrayList<ArrayList<Edizione>>();
		
		if(!gruppi.isEmpty()) {
			if(debug) Log.d(TAG, "Popolo array edizioni");
		
			for (int i=0;i<gruppi.size();i++) {
				if(debug) Log.d(TAG, i + ") anno: " + gruppi.get(i));
				ArrayList<Edizione> l = new ArrayList<Edizione>();
				// The database was closed after the year query, so it is reopened and closed again
				// for each year.
				db.open();
				c = db.getEntriesByYearDownloaded(Integer.parseInt(gruppi.get(i)));				
				
	            if (c.moveToFirst()) {
	            	do {
						Edizione e = new Edizione();
	                    e.setId(c.getInt(c.getColumnIndex(Database.getId())));
	                    
	                    // The value is sliced as yyyyMMdd; for example, "20140315" gives d "15", m
	                    // "03", y "2014".
	                    String data = c.getString(c.getColumnIndex(Database.getId()));
	                    String d = "";
	                    String m = "";
	                    String y = "";                    
	                    // An empty value leaves the three parts empty, and parsing them for the
	                    // calendar below then throws NumberFormatException.
	                    if(!data.equals("")) {
		                    d = data.substring(6, 8);
		                    m = data.substring(4, 6);
		                    y = data.substring(0, 4);           	
	                    }
						e.setNome(context.getString(R.string.edizione));
	                    e.setAnno(Integer.parseInt(c.getString(c.getColumnIndex(Database.getAnno()))));
	                    e.setNumero(Integer.parseInt(c.getString(c.getColumnIndex(Database.getNumero()))));
	                    // GregorianCalendar months start at zero, so "03" becomes 2, which is
	                    // March.
	                    e.setData(new GregorianCalendar(Integer.parseInt(y), Integer.parseInt(m)-1, Integer.parseInt(d)));
	                    e.setPathImage(c.getString(c.getColumnIndex(Database.getMini())));
	                    e.setPathPdf(c.getString(c.getColumnIndex(Database.getPdf())));
	                    e.setDataPdf(c.getString(c.getColumnIndex(Database.getDatapdf())));
	            		e.setStatus(c.getInt(c.getColumnIndex(Database.getStato())));
                        l.add(e);
	            	} while (c.moveToNext());
		            // A list is added only for a year that has at least one downloaded edition.
		            edizioni.add(l);
	            }
	            else {
	                if(debug) Log.d(TAG, i + ") anno: " + gruppi.get(i) + " edizioni: 0");        	
	            }
	            
	            c.close();
	            db.close();
			}       
		}
		else {
	         if(debug) Log.d(TAG, "Non ci sono anni");
		}
		// Makes the next group views expand group 0.
		initStatus = true;
	}	

}
