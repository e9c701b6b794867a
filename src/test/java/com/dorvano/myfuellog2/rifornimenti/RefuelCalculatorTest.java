/*
 * Robolectric tests of the calculator dialog opened from the new-refuel form on Home. A result
 * typed in another currency or unit must reach the form converted, and an expression that cannot
 * be evaluated must leave the form's field unchanged. Currency conversion is switched on through
 * shared preferences before the form opens, with a single USD rate.
 */
package com.dorvano.myfuellog2.rifornimenti;

import static com.dorvano.myfuellog2.rifornimenti.RifUi.*;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.util.CalculatorDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calculator of the refuel form, with currency and distance conversion. */
@RunWith(RobolectricTestRunner.class)
public class RefuelCalculatorTest {

    /**
     * Home's add button opens the refuel form as a dialog fragment of Home; its view is the form.
     */
    static View newRefuel(MainActivity main) {
        home(main).getView().findViewById(R.id.fab).performClick();
        settle();
        return dialog(home(main)).getView();
    }

    /** Taps the calculator button beside the input labelled label; returns the calculator's view. */
    static View calculatorOf(MainActivity main, View form, String label) {
        // Pairs of an input's TextInputLayout and the calculator button beside it; the layout's
        // hint is what identifies the input by its label.
        int[][] slots = {{R.id.layout_edOdo, R.id.calculator_odo}, {R.id.layout_edQuantita, R.id.calculator_qta},
                {R.id.layout_edImporto, R.id.calculator}, {R.id.layout_edPrezzo, R.id.calculator_price}};
        for (int[] slot : slots) {
            CharSequence hint = ((com.google.android.material.textfield.TextInputLayout) form.findViewById(slot[0])).getHint();
            // Every slot whose hint starts with label gets its button clicked; with no match no
            // calculator opens and the lookup below finds nothing.
            if (hint != null && hint.toString().startsWith(label)) form.findViewById(slot[1]).performClick();
        }
        settle();
        // The calculator is a dialog fragment tagged dialogCalc in Home's child fragment manager.
        CalculatorDialogFragment calc = (CalculatorDialogFragment) home(main).getChildFragmentManager().findFragmentByTag("dialogCalc");
        return calc.getView();
    }

    /**
     * Clicks the buttons in the order given, as a user would type.
     */
    static void keys(View calc, int... ids) {
        for (int id : ids) calc.findViewById(id).performClick();
    }

    @Test
    public void anAmountTypedInDollarsReachesTheFormInEuros() {
        MainActivity main = start();
        // A rate of 1.25 turns an amount in USD into EUR by dividing, as the expected value below
        // shows.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("useCurrency", "y").putString("homeCurrency", "EUR")
                .putString("currency_1", "USD").putString("valuteRates", "[{\"Iso\":\"USD\",\"Rate\":1.25}]").apply();
        View form = newRefuel(main);
        View calc = calculatorOf(main, form, "Amount");

        keys(calc, R.id.btn_2, R.id.btn_0, R.id.btn_multiple, R.id.btn_5);
        calc.findViewById(R.id.valuta1).performClick();                       // USD
        assertEquals("USD", ((TextView) calc.findViewById(R.id.valutaCercata)).getText().toString());
        calc.findViewById(R.id.btn_equal).performClick();
        settle();

        assertEquals("80.0", field(form, "Amount").getText().toString());    // 20*5 = 100 USD / 1.25
    }

    @Test
    public void anUnfinishedExpressionLeavesTheInputAsItWas() {
        MainActivity main = start();
        View form = newRefuel(main);
        field(form, "Quantity").setText("30");
        View calc = calculatorOf(main, form, "Quantity");
        // The field's 30 is loaded into the expression as 30.0.
        assertEquals("30.0", ((TextView) calc.findViewById(R.id.espressione)).getText().toString());

        keys(calc, R.id.btn_plus, R.id.btn_small_bracket, R.id.btn_2);        // 30.0+(2
        // The unclosed bracket already shows *ERR* as the result before equals is pressed.
        assertEquals("*ERR*", ((TextView) calc.findViewById(R.id.risultato)).getText().toString());
        calc.findViewById(R.id.btn_equal).performClick();
        settle();

        // The field keeps the text as typed, 30, not the calculator's 30.0.
        assertEquals("30", field(form, "Quantity").getText().toString());
    }

    @Test
    public void anUnfinishedExpressionInDollarsLeavesTheAmountAsItWas() {
        MainActivity main = start();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("useCurrency", "y").putString("homeCurrency", "EUR")
                .putString("currency_1", "USD").putString("valuteRates", "[{\"Iso\":\"USD\",\"Rate\":1.25}]").apply();
        View form = newRefuel(main);
        field(form, "Amount").setText("30");
        View calc = calculatorOf(main, form, "Amount");
        // USD is chosen before typing, so the failed expression must be neither converted nor
        // written.
        calc.findViewById(R.id.valuta1).performClick();                       // USD
        keys(calc, R.id.btn_plus, R.id.btn_small_bracket, R.id.btn_2);        // 30.0+(2
        assertEquals("*ERR*", ((TextView) calc.findViewById(R.id.risultato)).getText().toString());
        calc.findViewById(R.id.btn_equal).performClick();
        settle();

        assertEquals("30", field(form, "Amount").getText().toString());
    }

    @Test
    public void anOdometerTypedInMilesReachesAKilometreCarRounded() {
        MainActivity main = start();
        View form = newRefuel(main);
        View calc = calculatorOf(main, form, "Odometer");
        keys(calc, R.id.btn_1, R.id.btn_0, R.id.btn_0);
        // For the odometer, valuta1 switches the distance unit instead of a currency.
        calc.findViewById(R.id.valuta1).performClick();                       // the other unit: miles
        // The odometer receives the converted value rounded to a whole number.
        calc.findViewById(R.id.btn_equal).performClick();
        settle();

        assertEquals("161", field(form, "Odometer").getText().toString());   // 100 mi = 160.9 km
    }
}
