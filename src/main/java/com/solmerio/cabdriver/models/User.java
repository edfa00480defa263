/*
 * Read-only driver record filled by deserialization: token plus nombre, apellido, email and
 * celular. Pref stores it as JSON, and AppTest takes the token from it.
 */
package com.solmerio.cabdriver.models;

public class User {

    private String token;
    private String nombre;
    private String apellido;
    private String email;
    private String celular;

    public String getToken() {
        return token;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public String getEmail() {
        return email;
    }

    public String getCelular() {
        return celular;
    }
}
