/*
 * Spinner whose selection listener is fired only from setSelection, so code that selects an item
 * programmatically, even the item already selected, always gets a callback.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class MySpinner extends AppCompatSpinner {

    AdapterView.OnItemSelectedListener listener;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        if (position == getSelectedItemPosition() && listener != null) {
            // The position check runs after the super call; the listener gets a null parent and
            // view and an id of 0.
            listener.onItemSelected(null, null, position, 0);
        }
    }

    /**
     * The listener is kept here and never passed to super, so the base spinner's own selection
     * events never reach it.
     */
    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
