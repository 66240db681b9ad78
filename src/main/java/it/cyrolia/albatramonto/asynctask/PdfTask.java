/*
 * Downloads one edition's PDF into app storage after authenticating, records its path in Database,
 * then authenticates again to close the download on the server. doInBackground gets a token tied
 * to the request with the edition id and passes it through Crypto.codifica. It then streams the
 * file from the URL supplied by SeedApplication, publishing percent progress to the ProgressBar.
 * Failures set err to 1 for an empty token or 2 for server or I/O errors. onPostExecute turns err
 * into a toast before reloading the seed fragment and the archive adapter.
 */
package it.cyrolia.albatramonto.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.cyrolia.albatramonto.ArchivioActivity;
import it.cyrolia.albatramonto.SeedApplication;
import it.cyrolia.albatramonto.SeedGridFragment;
import it.cyrolia.albatramonto.SeedListFragment;
import it.cyrolia.albatramonto.adapter.ArchivioAdapter;
import it.cyrolia.albatramonto.classi.Crypto;
import it.cyrolia.albatramonto.classi.Edizione;
import it.cyrolia.albatramonto.database.Database;
import it.cyrolia.albatramonto.utility.AuthResponse;
import it.cyrolia.albatramonto.utility.ServerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PdfTask extends AsyncTask<Edizione, Integer, Void> {

    /**
     * Holds the edition id of the last doInBackground run, which onPostExecute uses when reloading
     * the list fragment.
     */
    private int id;

    private boolean debug = true;

    String TAG = "PdfTask";

	Context context = null;
    /**
     * 1 means an empty token, and 2 means a server error, a missing length or an I/O failure. It
     * is read only on the UI thread after doInBackground finishes.
     */
    int err = 0;
	private final ProgressBar progressBar;

    String iddevice = "";

    /**
     * This constructor leaves context null and iddevice empty, so setContext must be called before
     * execute.
     */
    public PdfTask(ProgressBar progress) {
        this.progressBar = progress;

        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The bar is shown only when connected is true.
     */
    public PdfTask(ProgressBar progress, Context c, boolean connected){
        context = c;
        Database db = new Database(context);
        db.open();
        iddevice = db.getUDID();
        db.close();

        this.progressBar = progress;

        if (connected) progressBar.setVisibility(View.VISIBLE);
    }

    public void setContext(Context c){
        context = c;
        Database db = new Database(context);
        db.open();
        iddevice = db.getUDID();
        db.close();
    }

    @Override
    protected void onPostExecute(Void result) {

        if (debug) {Log.d(TAG, " - Funzione: onPostExecute");}
        Toast t = null;
        switch (err) {
            case 0:
                break;
            case 1:
                t = Toast.makeText(context, "Accesso negato", Toast.LENGTH_LONG);
                t.show();
                break;
            case 2:
                t = Toast.makeText(context, "Impossibile scaricare il file. Riprovare pi\u00f9 tardi.", Toast.LENGTH_LONG);
                t.show();
            default:
                break;
        }

        // The list reload is given the edition id set in doInBackground, while the grid reload
        // takes no id.
        if (SeedGridFragment.getAdapter() != null) {
            if (debug) {Log.d(TAG, "Reload grid...");}
            SeedGridFragment.reload();
        }
        else if (SeedListFragment.getAdapter() != null) {
            if (debug) {Log.d(TAG, "Reload lista...");}
            SeedListFragment.reload(this.id);
        }


        if (debug) {Log.d("EdizioniAdapter", "Download done by PdfTask.");}
        // The archive adapter is refreshed apart from the fragment branch above, so both views can
        // pick up the new path.
        ArchivioAdapter ad = ArchivioActivity.getAdapter();
        if (ad != null) {
            Log.d(TAG,"adapter not null");
            ad.reloadData();
            Log.d(TAG,"adapter ok");
            ad.notifyDataSetChanged();
            Log.d(TAG,"adapter notify");
        }
        else {
            Log.d(TAG,"adapter is null");
        }
    }

    @Override
    protected Void doInBackground(Edizione... e) {

        if (debug) {Log.d(TAG, " - Funzione: doInBackground.");}

       	Edizione o = e[0];

        int n = o.getId();
        this.id = n;
        String nome = n+".pdf";

        InputStream is;
        HttpURLConnection ucon = null;

        // Estraggo la path della cartella per salvare il PDF
        File dirPDF = new File("data/data/" + context.getPackageName() + "/edizioni/" + o.getAnno() + "/" + o.getNumero());

        // Se il percorso non esiste lo creo
        if (!dirPDF.exists()) {
            // If creation fails, opening the FileOutputStream below throws, and the outer catch
            // turns that into err 2.
            dirPDF.mkdirs();
            if (debug) {Log.d(TAG, "Directory creata: " + dirPDF);}
        }

        // Estraggo la path del PDF
        String pdf = "data/data/" + context.getPackageName() + "/edizioni/" + o.getAnno() + "/" + o.getNumero() + "/" + nome;

        try {

            ServerInterface server = new ServerInterface();
            // Unlike AuthTask and MiniTask, this request sends the edition id as the third
            // argument.
            AuthResponse response = server.authRequest(context,iddevice, n+"");

            String pwdtString = response.getPwdt();

            if (response.isError()) err = 2;
            else if (!response.isError() && pwdtString.equals("")) err = 1;

            else if (!pwdtString.equals("")) {

                // Autenticazione avvenuta correttamente

                long pwdt = Long.parseLong(pwdtString);

                Crypto crypto = new Crypto(context);
                String pwdtc = crypto.codifica(iddevice,pwdt);

                String PATH = "data/data/" + context.getPackageName() + "/";
                String folder = "edizioni/"+o.getAnno()+"/"+o.getNumero();
                String fileName = nome;

                SeedApplication application = (SeedApplication) context.getApplicationContext();
                String url_temp = application.getUrlGetPDF().trim();
                // The device id and the encoded token are sent as the query parameters i and p.
                String urlRequestPdf = url_temp + "?i=" + iddevice + "&p=" + pwdtc;

                if (debug) {Log.d(TAG, "urlRequestPDF() -> url: " + url_temp);}

                ucon = (HttpURLConnection) new URL(urlRequestPdf).openConnection();
                is = ucon.getInputStream();

                int length = ucon.getContentLength();

                // getContentLength returns -1 when the length is unknown, so an unknown or zero
                // length is treated as a failed download with err 2.
                if (length > 0) {

                    // The buffer is about one percent of the file, capped at 8192 bytes. For
                    // example, 500000 bytes gives 5000, while 2000000 gives 20000, which the cap
                    // cuts to 8192.
                    int buffersize = (int) Math.ceil(length/100.0);
                    byte[] dati = new byte[Math.min(buffersize, 8192)];
                    int downloaded = 0;

                    if (debug) {Log.d(TAG, "Inizio download di: " + nome);}

                    File file = new File(PATH+folder+"/"+fileName);
                    FileOutputStream fos = new FileOutputStream(file);

                    try {
                        while(downloaded < length){

                            // Each read asks for no more than what remains, so the loop stops
                            // exactly at length even if the server sends extra bytes.
                            int read = is.read(dati, 0, Math.min(dati.length, length-downloaded));

                            // Stream terminato prima della lunghezza dichiarata
                            if (read < 0) throw new IOException("Download interrotto");

                            fos.write(dati, 0, read);
                            downloaded = downloaded + read;
                            // Multiplying as a long before dividing avoids int overflow on files
                            // above about 21 MB. For example, 5000 of 500000 bytes publishes 1.
                            this.publishProgress((int) ((downloaded*100L)/length));
                        }
                    } catch (IOException ioe) {
                        fos.close();
                        file.delete();
                        throw ioe;
                    }

                    fos.close();

                    if (debug) {Log.d(TAG, "Download completato");}

                    // A database failure is only logged and leaves err unchanged, so the file
                    // stays on disk and the closing request still runs.
                    try {   // Registro il percorso del PDF nel database
                        Database db = new Database(context);
                        db.open();
                        db.updatePDF(o.getId(), pdf);
                        db.close();
                        if (debug) {Log.d(TAG, "Database aggiornato");}
                    } catch (Exception ex) {
                        Log.d(TAG, "Eccezione updatePDF: " + ex.getMessage());
                    }

                    // Richiedo il secondo token, utile per la chiusura del download sul server.
                    // As with the first token, an error counts as -1 and an empty token as 0.
                    AuthResponse chiusura = server.authRequest(context,iddevice, n+"");
                    long p = chiusura.isError() ? -1 : chiusura.getPwdt().equals("") ? 0 : Long.parseLong(chiusura.getPwdt());

                    // Any other value goes through Crypto.codifica like the first token and is
                    // passed to closeDownload. The saved file and path stay whatever err is set to
                    // here.
                    if (p==0) err = 1;
                    else if (p==-1) err = 2;
                    else {

                        String pc = crypto.codifica(iddevice,p);
                        server.closeDownload(context, iddevice, pc);
                    }
                }
                else {
                    if (debug) {Log.d(TAG, "InputStream length = -1");}
                    err = 2;
                }
            }

        } catch (IOException ex) {
            Log.d(TAG, "IOException: " + ex);
            err = 2;
        } finally {
            // Closes the PDF's stream and connection, whether the download ended or failed.
            if (ucon != null) ucon.disconnect();
        }

        return null;
    }

	@Override
    protected void onProgressUpdate(Integer... progress) {
    	progressBar.setProgress(progress[0]);
    }	
}
