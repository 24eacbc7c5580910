package kz.brareno.brareno.contacts;

import com.google.gson.annotations.SerializedName;

/**
 * The shop's contacts as the server sends them; PreferencesHelper keeps them as JSON.
 */
public final class Contacts {
    @SerializedName("delivery_text")
    private String deliveryText;
    private String phone1;
    private String phone2;
    private String email1;

    public String getDeliveryText() {
        return deliveryText;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getEmail1() {
        return email1;
    }
}
