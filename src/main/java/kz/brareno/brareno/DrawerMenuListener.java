/*
 * Lets drawer content ask its host activity to close open drawers.
 */
package kz.brareno.brareno;

public interface DrawerMenuListener {
    void closeDrawers();
}
