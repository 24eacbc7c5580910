/*
 * Shows a labelled spinner of sort choices, saves the chosen position in preferences and sends a
 * local broadcast on each selection. The saved position is both where the spinner starts and where
 * it writes, and getActiveSort turns that same stored position back into a field and direction
 * pair that other classes can read. The nested enum and listener interface are types a host can
 * use to track and drive showing or hiding the filter.
 */
package kz.brareno.brareno;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;

public final class ToolbarFilterFragment extends Fragment {

    public static ToolbarFilterFragment newInstance() {
        return new ToolbarFilterFragment();
    }

    public ToolbarFilterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_toolbar_filter, container, false);

        final View sort = view.findViewById(R.id.sort);
        // The sort view is an included block with its own title and spinner children, so
        // setupFilterSort looks them up inside it rather than in the whole layout.
        setupFilterSort(sort);

        return view;
    }

    private void setupFilterSort(@NonNull View view) {
        final TextView label = view.findViewById(R.id.title);
        label.setText(R.string.sort);

        // Only the position is stored, so the order of entries in R.array.sort must match the
        // cases 0 to 3 in getActiveSort.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sort, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        final Spinner spinner = view.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        // Restores the saved position so the spinner shows the last choice when the fragment is
        // rebuilt.
        spinner.setSelection(PreferencesHelper.getSortIndex(getActivity()));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The preference is written before the broadcast, so a receiver that calls
                    // getActiveSort on ACTION_SORT_CHANGED already reads the new position.
                    PreferencesHelper.setSortIndex(getActivity(), position);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(Constants.ACTION_SORT_CHANGED));
                } catch (Exception e) {
                    ExceptionHelper.displayException(getActivity(), e);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @NonNull
    public static Pair<String, String> getActiveSort(@NonNull Context ctx) {
        // Maps the stored position to a (field, direction) pair, for example 3 gives ("price",
        // "desc"); any position outside 0 to 3 falls back to name ascending, the same as 0.
        switch (PreferencesHelper.getSortIndex(ctx)) {
            case 0: return new Pair<>("name", "asc");
            case 1: return new Pair<>("name", "desc");
            case 2: return new Pair<>("price", "asc");
            case 3: return new Pair<>("price", "desc");
            default: return new Pair<>("name", "asc");
        }
    }

    public enum ToolbarFilterState {
        UNKNOWN, OPENED, CLOSED
    }

    /**
     * A host implements these to show or hide the filter, and each action has an overload that
     * takes whether to animate.
     */
    public interface ToolbarFilterListener {
        void showToolbarFilter(boolean isAnimation);
        void showToolbarFilter();
        void hideToolbarFilter(boolean isAnimation);
        void hideToolbarFilter();
    }
}
