/*
 * Reformats an EditText as the user types so its digits read as an amount with two decimals.
 * Separators are stripped, the digit string is read as hundredths and printed back without
 * grouping. onTextChanged records whether the edit deleted text and handles a typed trailing comma
 * or point. afterTextChanged then reparses and rewrites the field. With the fill flag, a 9 is
 * appended after the amount and cut again on the next edit.
 */
package com.dorvano.myfuellog2.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formatta l'input come importo con due decimali (es. 123456789 in 1234567,89)
 */

public class NumberTextWatcherForThousand implements TextWatcher {

    private EditText et;
    private NumberFormat nf;
    private char charVirgola;
    private boolean riempiCon9 = false;
    /**
     * Written in onTextChanged and read in afterTextChanged: true when the edit removed more
     * characters than it inserted.
     */
    private boolean cancellato = false;


    public NumberTextWatcherForThousand(EditText et, boolean riempi) {
        this.et = et;
        nf = NumberFormat.getNumberInstance(Locale.getDefault());
        nf.setGroupingUsed(false);
        nf.setMinimumFractionDigits(2);
        charVirgola = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    riempiCon9 = riempi;

    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        System.out.println("onText before " + arg0 + " start=" + arg1 + " count=" + arg2 + " after=" + arg3);

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        System.out.println("onText " + s + " start=" + start + " before=" + before + " count=" + count);
        cancellato = before > count;
        // A typed separator is dropped, plus the character before it when the fill flag is on.
        // Leading zeros and separators are then removed and the locale separator is appended: with
        // the flag off, "0129," becomes "129" plus the separator.
        if (s.toString().endsWith(",") || s.toString().endsWith(".")) {
            et.removeTextChangedListener(this);
            System.out.println("onT pulisci " + s );
            String tt = s.toString();
            tt = tt.substring(0, tt.length() - 1);
            if (riempiCon9 && tt.length() > 0) tt = tt.substring(0, tt.length() - 1);
            tt = tt.replaceAll("^0*", "");
            tt = tt.replaceAll("[$,.]", "");
            tt += charVirgola;
            et.setText(tt);
            et.setSelection(tt.length());
        }

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (et == null)
            return;

        String inputString = editable.toString();
        System.out.println("INputStrin1 = " + inputString );
        // The listener is detached so the setText and append below do not call it again. It is
        // reattached at the end whether or not parsing failed.
        et.removeTextChangedListener(this);
        try {

            inputString = inputString.replaceAll("[$,.]", "");

            System.out.println("INputString = " + inputString );
            if (riempiCon9 && inputString.length() > 2) {
                // Unless the edit was a deletion, a 9 just before the last digit is taken as the
                // appended 9 and cut, so "123495" becomes "12345". If nothing was cut, the last
                // digit is dropped instead.
                String tt = cancellato ? inputString : inputString.replaceAll("9(.)$", "$1");
                if (tt.equals(inputString)) {
                    tt = inputString.replaceAll(".$", "");
                }
                inputString = tt;

            }
            System.out.println("INputStrinx = " + inputString );
            // The digits are read as hundredths, so "12345" becomes 123.45. An empty string
            // throws, and the catch leaves the field as typed.
            BigDecimal parsed = new BigDecimal(inputString).setScale(2,
                    BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100),
                    BigDecimal.ROUND_FLOOR);
            // Two decimals are always printed: 1200 shows as 12.00 (with the locale separator).
            String formatted = nf.format(parsed);
            et.setText(formatted);
            et.setSelection(formatted.length());
            if (riempiCon9 && formatted.length() > 2) {
                et.append("9");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        et.addTextChangedListener(this);

    }
}
