package kz.brareno.brareno.explore;

/**
 * A promotion shown on the explore screen; its products are listed by stock id.
 */
public final class Stock {
    private int id;
    private String name;
    private String image;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
