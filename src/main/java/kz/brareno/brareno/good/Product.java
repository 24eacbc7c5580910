/*
 * Catalogue product filled by Gson. images is the only field with a setter, so every other value
 * comes from the JSON, and a missing key leaves a number field at 0 and a text field at null.
 */
package kz.brareno.brareno.good;

import com.google.gson.annotations.SerializedName;

/**
 * A product of the catalogue. Prices are in tenge; increment is the quantity of one unit in the
 * cart (for example 0.5 kg), and a positive multiplier marks an approximate price.
 */
public final class Product {
    private int id;
    private String name;
    private String image;
    /**
     * Holds the list of images, separate from the single image field, and is the only field that
     * can be replaced after parsing.
     */
    private String[] images;
    @SerializedName("short_descriptions")
    private String shortDescriptions;
    private String descriptions;
    @SerializedName("help_text")
    private String helpText;
    private float price;
    /**
     * 0 when the JSON has no old_price.
     */
    @SerializedName("old_price")
    private float oldPrice;
    /**
     * Stays 0 when the key is absent, which per the rule above marks the price as exact.
     */
    private float multiplier;
    /**
     * For example, with increment 0.5 and unit kg, three units in the cart are 1.5 kg.
     */
    private float increment;
    private String unit;
    /**
     * Text exactly as the server sends it; this model does not parse it.
     */
    @SerializedName("sale_color")
    private String saleColor;
    @SerializedName("sale_text")
    private String saleText;
    /**
     * brandId and categoryId are 0 when the JSON lacks them.
     */
    @SerializedName("brand_id")
    private int brandId;
    @SerializedName("category_id")
    private int categoryId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String[] getImages() {
        return images;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public String getShortDescriptions() {
        return shortDescriptions;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public String getHelpText() {
        return helpText;
    }

    public float getPrice() {
        return price;
    }

    public float getOldPrice() {
        return oldPrice;
    }

    public float getMultiplier() {
        return multiplier;
    }

    public float getIncrement() {
        return increment;
    }

    public String getUnit() {
        return unit;
    }

    public String getSaleColor() {
        return saleColor;
    }

    public String getSaleText() {
        return saleText;
    }

    public int getBrandId() {
        return brandId;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
