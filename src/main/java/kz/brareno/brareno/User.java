/*
 * Plain Gson model of the user; the JSON names of two fields differ from the Java names.
 */
package kz.brareno.brareno;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as the server sends it; setUser sends it back as the request body.
 */
public final class User {
    /**
     * id has no setter, so it keeps the value read from JSON, or 0 when the JSON has none.
     */
    private int id;
    /**
     * Gson reads and writes this field under the JSON key first_name.
     */
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String email;
    private String phone;

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
