/*
 * Holds the app-wide settings read from the bundled asset "settimanale.properties": a
 * founding-year number, two label templates and a set of URL strings. Each field starts as 0 or an
 * empty string and keeps that value until loadUrls copies in the matching property or a setter
 * overwrites it, so loadUrls has to run before the getters give configured values. decodeLabel
 * turns a label template into display text by replacing pipe-delimited placeholders with values
 * from an Edizione.
 */
package it.cyrolia.albatramonto;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import it.cyrolia.albatramonto.classi.Edizione;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SeedApplication extends Application {
    private String TAG = "SeedApplication";
    /**
     * Stays 0 when the properties file has no annoFondazione key or when loadUrls is never called.
     */
    private int annoFondazione = 0;
    private String labelItemUp = "";
    private String labelItemDown = "";
    private String urlBase = "";
    private String urlHomeReload = "";
    private String urlHome = "";
    private String urlGetUdid = "";
    private String urlGetAuth = "";
    private String urlGetElenco = "";
    private String urlGetPDF = "";
    private String urlVerifyEmail = "";
    private String urlCloseDownload = "";
    private String urlToArticolo = "";

    public int getAnnoFondazione() {
        return this.annoFondazione;
    }

    public void setAnnoFondazione(int annoFondazione) {
        this.annoFondazione = annoFondazione;
    }

    public String getLabelItemUp() {
        return this.labelItemUp;
    }

    public void setLabelItemUp(String labelItemUp) {
        this.labelItemUp = labelItemUp;
    }

    public String getLabelItemDown() {
        return this.labelItemDown;
    }

    public void setLabelItemDown(String labelItemDown) {
        this.labelItemDown = labelItemDown;
    }

    public String getUrlBase() {
        return this.urlBase;
    }

    public void setUrlBase(String urlBase) {
        this.urlBase = urlBase;
    }

    public String getUrlHomeReload() {
        return this.urlHomeReload;
    }

    public void setUrlHomeReload(String urlHomeReload) {
        this.urlHomeReload = urlHomeReload;
    }

    public String getUrlHome() {
        return this.urlHome;
    }

    public void setUrlHome(String urlHome) {
        this.urlHome = urlHome;
    }

    public String getUrlGetUdid() {
        return this.urlGetUdid;
    }

    public void setUrlGetUdid(String urlGetUdid) {
        this.urlGetUdid = urlGetUdid;
    }

    public String getUrlGetAuth() {
        return this.urlGetAuth;
    }

    public void setUrlGetAuth(String urlGetAuth) {
        this.urlGetAuth = urlGetAuth;
    }

    public String getUrlGetElenco() {
        return this.urlGetElenco;
    }

    public void setUrlGetElenco(String urlGetElenco) {
        this.urlGetElenco = urlGetElenco;
    }

    public String getUrlGetPDF() {
        return this.urlGetPDF;
    }

    public void setUrlGetPDF(String urlGetPDF) {
        this.urlGetPDF = urlGetPDF;
    }

    public String getUrlVerifyEmail() {
        return this.urlVerifyEmail;
    }

    public void setUrlVerifyEmail(String urlVerifyEmail) {
        this.urlVerifyEmail = urlVerifyEmail;
    }

    public String getUrlCloseDownload() {
        return this.urlCloseDownload;
    }

    public void setUrlCloseDownload(String urlCloseDownload) {
        this.urlCloseDownload = urlCloseDownload;
    }

    public String getUrlToArticolo() {
        return this.urlToArticolo;
    }

    public void setUrlToArticolo(String urlToArticolo) {
        this.urlToArticolo = urlToArticolo;
    }

    /**
     * Reads the whole properties file, then walks every entry and copies each value whose key
     * exactly matches a field name into that field. Keys that match no field are logged and
     * otherwise ignored. It returns true once the file is read, even if some expected keys were
     * absent; those fields keep their earlier values.
     */
    public boolean loadUrls() {
        Resources res = getResources();
        AssetManager asset = res.getAssets();
        try {
            // Opening or parsing the asset can throw IOException, which the catch turns into a
            // false result with no field changed.
            InputStream raw = asset.open("settimanale.properties");
            Properties properties = new Properties();
            properties.load(raw);
            raw.close();
            Log.d(this.TAG, "The properties are now loaded");
            Set<Map.Entry<Object, Object>> key_values = properties.entrySet();
            Iterator<Map.Entry<Object, Object>> i_key_values = key_values.iterator();
            while (i_key_values.hasNext()) {
                Map.Entry<Object, Object> key_value = i_key_values.next();
                // Properties.load keeps only the last value for a repeated key, so each field gets
                // at most one assignment per call.
                String k = key_value.getKey().toString();
                String v = key_value.getValue().toString();
                Log.d(this.TAG, k + " = " + v);
                if (k.equals("annoFondazione")) {
                    // A non-numeric value throws NumberFormatException. That is not an
                    // IOException, so it leaves this method instead of producing false, and the
                    // fields not yet reached keep their old values.
                    this.annoFondazione = Integer.parseInt(v);
                }
                if (k.equals("labelItemUp")) {
                    this.labelItemUp = v;
                }
                if (k.equals("labelItemDown")) {
                    this.labelItemDown = v;
                }
                if (k.equals("urlBase")) {
                    this.urlBase = v;
                }
                if (k.equals("urlHomeReload")) {
                    this.urlHomeReload = v;
                }
                if (k.equals("urlHome")) {
                    this.urlHome = v;
                }
                if (k.equals("urlGetUdid")) {
                    this.urlGetUdid = v;
                }
                if (k.equals("urlGetAuth")) {
                    this.urlGetAuth = v;
                }
                if (k.equals("urlGetElenco")) {
                    this.urlGetElenco = v;
                }
                if (k.equals("urlGetPDF")) {
                    this.urlGetPDF = v;
                }
                if (k.equals("urlVerifyEmail")) {
                    this.urlVerifyEmail = v;
                }
                if (k.equals("urlCloseDownload")) {
                    this.urlCloseDownload = v;
                }
                if (k.equals("urlToArticolo")) {
                    this.urlToArticolo = v;
                }
            }
            return true;
        } catch (IOException ioe) {
            Log.e(this.TAG, "Failed to open microlog property file");
            ioe.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces |data|, |anno|, |numero|, |mese| and |Mese| in the label with values from the
     * edition and returns the result. A placeholder that is absent is simply not replaced. For
     * example, "|numero|/|anno|" with numero 12 and anno 40 becomes "12/40".
     */
    public String decodeLabel(String label, Edizione o) {
        // Both formatters use the device's default locale, so the month name follows the system
        // language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String sData = sdf.format(o.getData().getTime());
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM");
        String nomeMese = sdf2.format(o.getData().getTime());
        // String.replace matches case-sensitively, so replacing |mese| here leaves any |Mese| in
        // place for the capitalised replacement below.
        String testo = label.replace("|data|", sData)
                .replace("|anno|", "" + o.getAnno())
                .replace("|numero|", "" + o.getNumero())
                .replace("|mese|", nomeMese);
        // Capitalises only the first character of the month name, so a month formatted as "marzo"
        // becomes "Marzo".
        String nomeMeseFirstUpper = nomeMese.substring(0, 1).toUpperCase() + nomeMese.substring(1);
        return testo.replace("|Mese|", nomeMeseFirstUpper);
    }
}
