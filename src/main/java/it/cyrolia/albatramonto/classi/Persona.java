/*
 * Immutable value whose three fields are set once by the constructor and only read afterwards, so
 * a changed subscriber means building a new Persona.
 */
package it.cyrolia.albatramonto.classi;

/**
 * The subscriber linked to this device, as the server's email check returns it and the config
 * table stores it.
 */
public class Persona {

    private String nome;
    private String cognome;
    private String email;

    public Persona(String nome, String cognome, String email) {
        this.nome = nome;
        this.cognome = cognome;
        this.email = email;
    }

    public String getNome() {
        return nome;
    }

    public String getCognome() {
        return cognome;
    }

    public String getEmail() {
        return email;
    }

}
