/*
 * Callbacks a hosted screen uses to ask its activity to set the title and add or replace
 * fragments.
 */
package kz.brareno.brareno;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public interface ActivityCommunication {
    void setTitle(final String title);

    void addFragment(@NonNull final Fragment fragment);

    void replaceFragment(@NonNull final Fragment fragment);
}
