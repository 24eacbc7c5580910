/*
 * Activity base that hides the soft keyboard when a touch lands outside the focused text field,
 * then lets the touch proceed normally.
 */
package kz.brareno.brareno;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AutoCloseKeyboardToolbarActivity extends ToolbarAppCompatActivity {
    protected InputMethodManager mIMM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once here and reused for every touch event below.
        mIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();

        if (view != null && view instanceof EditText) {
            int srcCoords[] = new int[2];
            view.getLocationOnScreen(srcCoords);
            // Shifts the raw screen point into the field's parent coordinates so it can be
            // compared with getLeft/getRight; e.g. a field on screen at x=100 with left=20 and a
            // touch at rawX=90 gives x=10, left of 20, so the keyboard hides.
            float x = ev.getRawX() + view.getLeft() - srcCoords[0];
            float y = ev.getRawY() + view.getTop() - srcCoords[1];

            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                mIMM.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Always passed on, so the touch still reaches its target after the keyboard is hidden.
        return super.dispatchTouchEvent(ev);
    }
}
