/*
 * Holds the values of one list row, set once by the constructor and read back through getters.
 * There are no setters, so a row never changes after it is built.
 */
package com.example.devlaptop.forfaitsdt;

/**
 * One row of the list: an offer when the code is above 0, an action when it is below.
 */
public class Forfait {
    private int code;
    private int idIcone;
    private String nom;
    private String description;
    private int prix;
    private int validite;

    /**
     * Takes the values in field order and checks none of them, so a null name or description is
     * stored as given.
     */
    public Forfait(int code, int idIcone, String nom, String description, int prix, int validite) {
        this.code = code;
        this.idIcone = idIcone;
        this.nom = nom;
        this.description = description;
        this.prix = prix;
        this.validite = validite;
    }

    public int getCode() {
        return code;
    }

    public int getIdIcone() {
        return idIcone;
    }

    public String getNom() {
        return nom;
    }

    public String getDescription() {
        return description;
    }

    public int getPrix() {
        return prix;
    }

    public int getValidite() {
        return validite;
    }
}
