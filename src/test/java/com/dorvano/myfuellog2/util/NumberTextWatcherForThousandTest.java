/*
 * Checks that the thousands text watcher on an EditText reads typed digits as an amount whose last
 * two digits are cents.
 */
package com.dorvano.myfuellog2.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NumberTextWatcherForThousandTest {

    @Test
    public void digitsTypedAreCents() {
        // The US default locale makes the decimal separator a dot, so "12345" must read back as
        // "123.45".
        Locale.setDefault(Locale.US);
        EditText et = new EditText(RuntimeEnvironment.getApplication());
        et.addTextChangedListener(new NumberTextWatcherForThousand(et, false));
        et.setText("12345");
        assertEquals("123.45", et.getText().toString());
    }
}
