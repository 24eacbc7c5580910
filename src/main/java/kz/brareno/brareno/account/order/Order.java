package kz.brareno.brareno.account.order;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import kz.brareno.brareno.account.address.Address;

/**
 * An order of the user, as the order history lists it. Status is an OrderStatus code.
 */
public class Order {
    private int id;
    @SerializedName("order_number")
    private int orderNumber;
    @SerializedName("created_at")
    private Date createdAt;
    private int status;
    private String descriptions;
    @SerializedName("delivery_price")
    private float deliveryPrice;
    private float total;
    private Address address;

    public int getId() {
        return id;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getStatus() {
        return status;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public float getDeliveryPrice() {
        return deliveryPrice;
    }

    public float getTotal() {
        return total;
    }

    /**
     * The delivery address, shown as an Address is shown; empty when the order has none.
     */
    @NonNull
    public String toString(@NonNull Context ctx, @NonNull String delimiter) {
        return address != null ? address.toString(ctx, delimiter) : "";
    }
}
