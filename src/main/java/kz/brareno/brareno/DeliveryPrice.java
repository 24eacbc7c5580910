/*
 * Delivery fee data filled by Gson from the delivery_price and delivery_price_max keys;
 * EndMenuFragment treats the maximum as the cart total below which the fee applies.
 */
package kz.brareno.brareno;

import com.google.gson.annotations.SerializedName;

public final class DeliveryPrice {
    @SerializedName("delivery_price")
    private float deliveryPrice;
    @SerializedName("delivery_price_max")
    private float deliveryPriceMax;

    public float getDeliveryPrice() {
        return deliveryPrice;
    }

    public void setDeliveryPrice(float deliveryPrice) {
        this.deliveryPrice = deliveryPrice;
    }

    public float getMaxDeliveryPrice() {
        return deliveryPriceMax;
    }

    public void setMaxDeliveryPrice(float deliveryPriceMax) {
        this.deliveryPriceMax = deliveryPriceMax;
    }
}
