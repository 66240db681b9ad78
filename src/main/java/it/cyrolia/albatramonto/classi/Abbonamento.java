/*
 * Holds one subscription record: an id and three date values kept as strings, plus a year and
 * start and expiry issue numbers as ints, all read and written through plain getters and setters.
 * BackupDatabase stores only the id and the three dates, parsing each string with
 * Integer.parseInt, and fills back only those four when it reads a row.
 */
package it.cyrolia.albatramonto.classi;

public class Abbonamento {

    /**
     * These stay strings here but must hold decimal integers before insertAbbonamento or
     * updateAbbonamento is called, since both parse them.
     */
    private String id;
    private String datainizio;
    private String datafine;
    private String datafinedownload;

    private int anno;
    private int numeroInizio;
    private int numeroScadenza;

    public Abbonamento() {
        // Empty strings and -1 mark unset values; passing an object still in this state to
        // BackupDatabase's insert or update makes parseInt throw NumberFormatException.
        this.id = ""; this.datainizio = ""; this.datafine = ""; this.datafinedownload = "";
        this.anno = -1;  this.numeroInizio = -1; this.numeroScadenza = -1;
    }

    public Abbonamento(String id, String datainizio, String datafine, String datafinedownload,
                       int anno, int numeroInizio, int numeroScadenza) {
        this.id = id;
        this.datainizio = datainizio;
        this.datafine = datafine;
        this.datafinedownload = datafinedownload;
        this.anno = anno;
        this.numeroInizio = numeroInizio;
        this.numeroScadenza = numeroScadenza;
    }

    public int getAnno() {
        return anno;
    }

    public void setAnno(int anno) {
        this.anno = anno;
    }

    public int getNumeroInizio() {
        return numeroInizio;
    }

    public void setNumeroInizio(int numeroInizio) {
        this.numeroInizio = numeroInizio;
    }

    public int getNumeroScadenza() {
        return numeroScadenza;
    }

    public void setNumeroScadenza(int numeroScadenza) {
        this.numeroScadenza = numeroScadenza;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDatainizio() {
        return datainizio;
    }

    public void setDatainizio(String datainizio) {
        this.datainizio = datainizio;
    }

    public String getDatafine() {
        return datafine;
    }

    public void setDatafine(String datafine) {
        this.datafine = datafine;
    }

    public String getDatafinedownload() {
        return datafinedownload;
    }

    public void setDatafinedownload(String datafinedownload) {
        this.datafinedownload = datafinedownload;
    }

}
