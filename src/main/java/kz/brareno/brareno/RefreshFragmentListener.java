/*
 * Lets the activity tell the fragment shown after a back-stack change to restore itself.
 */
package kz.brareno.brareno;

public interface RefreshFragmentListener {
    void restore();
}
