/*
 * Delivery address model filled by Gson. It is Serializable so an Intent extra can carry it, and
 * toString joins its text parts for display.
 */
package kz.brareno.brareno.account.address;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import kz.brareno.brareno.helpers.UtilitiesHelper;

/**
 * A delivery address of the user. It travels between screens as a Serializable extra.
 */
public final class Address implements Serializable {
    /**
     * id has no setter and keeps the value read from JSON.
     */
    private int id;
    private String fio;
    private String phone;
    private String address;
    /**
     * Gson maps cityId to the JSON key city_id. cityId can be set but has no getter here, and
     * toString leaves it out.
     */
    @SerializedName("city_id")
    private int cityId;
    private String region;
    @SerializedName("postal_code")
    private String postalCode;

    public int getId() {
        return id;
    }

    public String getFio() {
        return fio;
    }

    public void setFio(String fio) {
        this.fio = fio;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * The filled parts joined by the delimiter: name, phone, address, region, postal code.
     */
    @NonNull
    public String toString(@NonNull Context ctx, @NonNull String delimiter) {
        // ctx is not used. The parts go to concat in this order: name, phone, address, region,
        // postal code.
        return UtilitiesHelper.concat(delimiter, fio, phone, address, region, postalCode);
    }
}
