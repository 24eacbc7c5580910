/*
 * An Order extended with the array of Cart line items that make up the order.
 */
package kz.brareno.brareno.account.order;

import kz.brareno.brareno.cart.Cart;

public final class OrderDetail extends Order {
    private Cart[] products;

    public Cart[] getProducts() {
        return products;
    }

    public void setProducts(final Cart[] products) {
        this.products = products;
    }
}
