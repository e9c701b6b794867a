/*
 * Robolectric tests for the WidgetUno home-screen widget: each test places the widget through the
 * shadow AppWidgetManager, clicks one of its buttons and checks where the click leads. In the test
 * that does not set the pro flag in default preferences, the widget shows its pro-only badge, and
 * a click gives a toast and starts no activity. With the flag set, the refuel, expense and trip
 * buttons each reach WidgetRifornimento, which shows a dialog fragment or hands on to
 * InserisciTappa. The Launcher shadow makes provider-wide updates reach the widget views the tests
 * read. The flag must be set before widget() creates the widget, and the started-activity queue is
 * drained before each click.
 */
package com.dorvano.myfuellog2.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.rifornimenti.DialogRifornimento;
import com.dorvano.myfuellog2.rifornimenti.WidgetRifornimento;
import com.dorvano.myfuellog2.spese.DialogSpese;
import com.dorvano.myfuellog2.viaggi.InserisciTappa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget's three buttons, which only a pro user may use. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetUnoTest.Launcher.class)
public class WidgetUnoTest {

    /** The launcher's side: an update for the provider reaches each of its widgets, as the system service does. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the provider-wide update to every widget id the shadow holds for that
            // provider, so the views returned by getViewFor follow it.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void nonProUserGetsTheProOnlyAnswer() {
        Host.startProviders();
        View widget = widget();
        assertNotNull(((ImageView) widget.findViewById(R.id.pro_only)).getDrawable());
        // Drains activities started during setup, so the null check below sees only what the click
        // started.
        svuota();
        widget.findViewById(R.id.bottoneRif).performClick();
        Host.idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enable_cloud_sync_sub), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void proUserReachesTheRefuelDialog() {
        Host.throughIntroWithCar();
        // Set before widget(), because createWidget runs the provider's first update, and the
        // pro_only assertion below depends on that update having seen the flag.
        pro();
        View widget = widget();
        assertNull(((ImageView) widget.findViewById(R.id.pro_only)).getDrawable());
        WidgetRifornimento finestra = premi(widget, R.id.bottoneRif);
        assertEquals("RIF", finestra.getIntent().getStringExtra("TIPO"));
        assertTrue(finestra.getSupportFragmentManager().findFragmentByTag("fragment_rifornimento_widget") instanceof DialogRifornimento);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void proUserExpenseAndTripButtons() {
        Host.throughIntroWithCar();
        pro();
        View widget = widget();
        // The expense button opens the same activity, which shows DialogSpese instead of the
        // refuel dialog.
        WidgetRifornimento spesa = premi(widget, R.id.bottoneMan);
        assertTrue(spesa.getSupportFragmentManager().findFragmentByTag("dialog_spese_widget") instanceof DialogSpese);

        WidgetRifornimento viaggio = premi(widget, R.id.bottoneFlag);
        assertTrue(viaggio.isFinishing());
        Intent tappa = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InserisciTappa.class.getName(), tappa.getComponent().getClassName());
        // getIntExtra's default of 0 means a missing extra also fails this check.
        assertEquals(101, tappa.getIntExtra("TIPO_TAPPA", 0));
    }

    // ---- helpers

    /** The purchase flag MainActivity stores once the purchase is acknowledged. */
    private static void pro() {
        // apply() updates the in-memory preferences at once, so the provider sees the flag without
        // waiting for the disk write.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("com.dorvano.myfuellog2.broadcast.VEDI", 1).apply();
    }

    /** Places the widget on the home screen (the launcher asks the provider for its first update). */
    private static View widget() {
        ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        return awm.getViewFor(awm.createWidget(WidgetUno.class, R.layout.widget_uno));
    }

    private static void svuota() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /**
     * Drains the queue, clicks, idles and asserts that Host.nextActivity found a
     * WidgetRifornimento, so any other outcome fails the calling test.
     */
    private static WidgetRifornimento premi(View widget, int bottone) {
        svuota();
        widget.findViewById(bottone).performClick();
        Host.idle();
        WidgetRifornimento w = Host.nextActivity(WidgetRifornimento.class);
        assertNotNull(w);
        return w;
    }
}
