/*
 * A plain mutable holder with no validation, so whoever fills it decides what each field holds.
 * The database, the server code and the adapters all pass editions around in this form. Only the
 * name lacks a getter. The id doubles as the edition's date and serves as its key, and the status
 * field is what the list and archive read to decide between download, open and update.
 */
package it.cyrolia.albatramonto.classi;

import java.util.GregorianCalendar;

/**
 * One edition of the magazine as the database, the server interface and the adapters fill and
 * read it. The id is the edition date as yyyyMMdd; status 0 is not downloaded, 1 downloaded and
 * 2 downloaded but reissued by the publisher.
 */
public class Edizione {

    private int id;
    private String nome;
    /**
     * The magazine's own year count, such as 59, and not the calendar year held in data.
     */
    private int anno;
    private int numero;
    private GregorianCalendar data;
    /**
     * Where the thumbnail was saved, and it may be empty.
     */
    private String pathImage;
    /**
     * Local path of the downloaded PDF, which is set when status becomes 1.
     */
    private String pathPdf;
    /**
     * The server's timestamp string for the PDF, held as 14 digits in the tests' data, so a newer
     * value marks a reissue.
     */
    private String dataPdf;
    private int status;
    /**
     * The id of the subscription this edition was listed under.
     */
    private int idAbbonamento;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public int getAnno() {
        return anno;
    }

    public void setAnno(int anno) {
        this.anno = anno;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public GregorianCalendar getData() {
        return data;
    }

    public void setData(GregorianCalendar data) {
        this.data = data;
    }

    public String getPathImage() {
        return pathImage;
    }

    public void setPathImage(String pathImage) {
        this.pathImage = pathImage;
    }

    public String getPathPdf() {
        return pathPdf;
    }

    public void setPathPdf(String pathPdf) {
        this.pathPdf = pathPdf;
    }

    public String getDataPdf() {
        return dataPdf;
    }

    public void setDataPdf(String dataPdf) {
        this.dataPdf = dataPdf;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIdAbbonamento() {
        return idAbbonamento;
    }

    public void setIdAbbonamento(int idAbbonamento) {
        this.idAbbonamento = idAbbonamento;
    }

}
