/*
 * Robolectric tests that drive the main screen as a user would: they type into the four input
 * fields, drag the two seek bars, click labels and menu items, and then read back the
 * cost-per-passenger text, the field errors and the focus. Each test starts a fresh activity
 * through start(), which fills the controller and activity fields that every view helper reads, so
 * start() must run before any helper is used. Some tests seed the default SharedPreferences before
 * starting, or between pause and resume, to check tax, rounding and range settings.
 */
package com.valretro.kasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by start() and used later to save state or to pause and resume the same activity
     * instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Uses the same default preferences file that the activity reads, so values committed here are
     * seen on its next start or resume.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the activity that the manifest's launcher intent names. */
    @SuppressWarnings("unchecked")
    private MainActivity start() throws Exception {
        // Resolving the class from the launch intent, rather than naming MainActivity, also checks
        // that the manifest declares it as the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valretro.kasp");
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the layout exists and the first price
        // is already computed when this returns.
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
        return activity;
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private SeekBar bar(int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each setText fires the field's watcher, so the price is recomputed four times, once per
     * field, and only the last result is asserted.
     */
    private void enter(String dist, String cons, String pass, String fuel) {
        field(R.id.distance).setText(dist);
        field(R.id.consumption).setText(cons);
        field(R.id.passengers).setText(pass);
        field(R.id.fuelPrice).setText(fuel);
    }

    /**
     * Calls the listener registered on the bar around setProgress to copy a real touch: start
     * tracking, move, stop tracking.
     */
    private void drag(int barId, int progress) {
        SeekBar bar = bar(barId);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void startShowsUnitsResourceDefaultsBarsAndPrice() throws Exception {
        start();
        assertEquals(" (km)", text(R.id.unitsDistance));
        assertEquals(" (l/100km)", text(R.id.unitsConsumption));
        assertEquals(" (€/l)", text(R.id.unitsFuelPrice));
        assertEquals("100", text(R.id.distance));
        assertEquals("7", text(R.id.consumption));
        assertEquals("2", text(R.id.passengers));
        assertEquals("1.5", text(R.id.fuelPrice));
        // Progress is the value's share of the range: (7 - 3) / (15 - 3) * 100 = 33.3, truncated
        // to 33; for passengers (2 - 1) / 7 * 100 = 14.3, giving 14.
        assertEquals(33, bar(R.id.seekConsumption).getProgress()); // 7 in 3..15
        assertEquals(14, bar(R.id.seekPassengers).getProgress()); // 2 in 1..8
        // 100 km * 7 l/100km = 7 l, times 1.5 €/l = 10.50 €, split over 2 passengers = 5.25 €.
        assertEquals("5.25€", text(R.id.price));
    }

    @Test
    public void eachEditRecomputesTheCostPerPassenger() throws Exception {
        start();
        enter("200", "6.5", "2", "1.5");
        // 200 * 6.5 / 100 = 13 l, * 1.5 = 19.50 €, / 2 = 9.75 €.
        assertEquals("9.75€", text(R.id.price));
        // A comma decimal separator is accepted: 19.5 l * 1.5 / 2 = 14.625, shown with two
        // decimals as 14.63.
        field(R.id.distance).setText("300,0");
        assertEquals("14.63€", text(R.id.price));
    }

    @Test
    public void badDistanceOrFuelPriceTakesTheFocusAndKeepsThePrice() throws Exception {
        start();
        field(R.id.fuelPrice).setText("");
        assertEquals("Wrong input", field(R.id.fuelPrice).getError().toString());
        assertTrue(field(R.id.fuelPrice).hasFocus());
        assertEquals("5.25€", text(R.id.price));

        field(R.id.fuelPrice).setText("1.5");
        // An unparsable distance moves the focus but sets no error text, unlike an empty fuel
        // price; either way the last valid price stays.
        field(R.id.distance).setText("abc");
        assertNull(field(R.id.distance).getError());
        assertTrue(field(R.id.distance).hasFocus());
        assertEquals("5.25€", text(R.id.price));
    }

    @Test
    public void badConsumptionOrPassengersShowTheErrorWithoutTheFocus() throws Exception {
        start();
        View focused = activity.getCurrentFocus();
        field(R.id.passengers).setText("0");
        assertEquals("Wrong input", field(R.id.passengers).getError().toString());
        assertSame(focused, activity.getCurrentFocus());

        field(R.id.passengers).setText("2");
        // The emptied consumption shows no error at once; the error only appears once the distance
        // edit triggers another computation.
        field(R.id.consumption).setText("");
        assertNull(field(R.id.consumption).getError());
        field(R.id.distance).setText("200");
        assertEquals("Wrong input", field(R.id.consumption).getError().toString());
        assertEquals("5.25€", text(R.id.price));
    }

    @Test
    public void barsAndFieldsMirrorEachOther() throws Exception {
        start();
        // Halfway along 3..15 gives 3 + 0.5 * 12 = 9.0; halfway along 1..8 gives 1 + 3.5, shown as
        // 4.
        drag(R.id.seekConsumption, 50);
        assertEquals("9.0", text(R.id.consumption));
        drag(R.id.seekPassengers, 50);
        assertEquals("4", text(R.id.passengers));

        field(R.id.consumption).setText("12");
        // (12 - 3) / 12 * 100 = 75; 40 lies above the range and is clamped to 100, and 0
        // passengers below it to 0.
        assertEquals(75, bar(R.id.seekConsumption).getProgress());
        field(R.id.consumption).setText("40");
        assertEquals(100, bar(R.id.seekConsumption).getProgress());
        field(R.id.passengers).setText("0");
        assertEquals(0, bar(R.id.seekPassengers).getProgress());
    }

    @Test
    public void taxIsAddedWhenOn() throws Exception {
        prefs().edit().putBoolean("pref_key_tax", true).putInt("pref_key_tax_val", 20).commit();
        start();
        enter("200", "6.5", "2", "1.5");
        // 9.75 € plus 20 % tax = 11.70 €.
        assertEquals("11.70€", text(R.id.price));
    }

    @Test
    public void roundingGoesToTheChosenStepUpOrToTheNearest() throws Exception {
        prefs().edit().putBoolean("pref_key_round", true).putInt("pref_key_round_val", 0)
                .putBoolean("pref_key_round_type", true).commit();
        start();
        // 100 km at 12.31 l/100km and 1 €/l for one passenger gives 12.31 €, which rounds up to
        // 12.35 and to the nearest to 12.30.
        enter("100", "12.31", "1", "1");
        assertEquals("12.35€", text(R.id.price));

        prefs().edit().putBoolean("pref_key_round_type", false).commit();
        // calculate() is called directly because changing preferences alone does not recompute the
        // price.
        activity.calculate();
        assertEquals("12.30€", text(R.id.price));

        prefs().edit().putInt("pref_key_round_val", 4).commit();
        activity.calculate();
        // With step index 4 the same 12.31 € rounds to the nearest 12.00 €.
        assertEquals("12.00€", text(R.id.price));
    }

    @Test
    public void labelsGiveTheirFieldTheFocus() throws Exception {
        start();
        int[][] labelAndField = {
            {R.id.labelFuelPrice, R.id.fuelPrice}, {R.id.labelPassengers, R.id.passengers},
            {R.id.labelConsumption, R.id.consumption}, {R.id.labelDistance, R.id.distance}};
        // Each label click must move the focus to its own field.
        for (int[] pair : labelAndField) {
            activity.findViewById(pair[0]).performClick();
            assertTrue(activity.findViewById(pair[1]).hasFocus());
        }
    }

    @Test
    public void theSumIsKeptAcrossRecreation() throws Exception {
        start();
        enter("200", "6.5", "2", "1.5");
        Bundle state = new Bundle();
        // Saving state must store the current price under STATE_SUM.
        controller.saveInstanceState(state);
        assertEquals(9.75f, state.getFloat(MainActivity.STATE_SUM), 0.001f);

        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).create(state).get();
        // The restored value is read by reflection from the private field sum, since the recreated
        // activity is only created and shows nothing yet.
        Field sum = MainActivity.class.getDeclaredField("sum");
        sum.setAccessible(true);
        assertEquals(9.75f, sum.getFloat(recreated), 0.001f);
    }

    @Test
    public void settingsItemOpensSettingsAndChangesApplyOnReturn() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        // Preferences change while paused so that onResume must reapply them, as after returning
        // from the settings screen.
        controller.pause();
        prefs().edit().putBoolean("pref_key_tax", true).putInt("pref_key_tax_val", 20)
                .putString("pref_key_defval_cons_max", "23").commit();
        controller.resume();
        // 5.25 € plus 20 % tax = 6.30 €; with max 23 the bar becomes (7 - 3) / 20 * 100 = 20.
        assertEquals("6.30€", text(R.id.price));
        assertEquals(20, bar(R.id.seekConsumption).getProgress()); // 7 in 3..23

        field(R.id.passengers).setText("");
        field(R.id.consumption).setText("6,5");
        controller.pause().resume();
        // 6.5 in 3..23 is 3.5 / 20 * 100 = 17.5, truncated to 17; the empty passengers field
        // leaves its bar at 0.
        assertEquals(17, bar(R.id.seekConsumption).getProgress()); // 6.5 in 3..23
        assertEquals(0, bar(R.id.seekPassengers).getProgress());
    }
}
