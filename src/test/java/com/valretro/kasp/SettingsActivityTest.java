/*
 * Robolectric tests of the settings screen: they store preference values as the dialogs would and
 * read back the stored strings and ints, the summaries and the toasts. The text-preference tests
 * check that invalid defaults are replaced and that the consumption and passenger minimum, maximum
 * and value are kept ordered after each change. The dialog tests open the tax and rounding
 * preferences by tapping their list rows, move the seek bar, press OK or Cancel and check the
 * stored value. The shared activity field is set by open(), which every other helper relies on.
 */
package com.valretro.kasp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private SettingsActivity open() {
        // setup() builds and shows the preference list, so findPreference and getListView work
        // afterwards.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return activity;
    }

    /**
     * getSummary() is assumed non-null; every key checked here has a summary set by the activity.
     */
    private String summary(String key) {
        return activity.findPreference(key).getSummary().toString();
    }

    /** Stores a value as the text preference's dialog does on OK. */
    private void enter(String key, String value) {
        ((EditTextPreference) activity.findPreference(key)).setText(value);
    }

    /** Taps the preference in the settings list and returns the dialog it opens. */
    private AlertDialog tap(String key) {
        // Finds the row whose adapter item is the same preference object as findPreference returns
        // and clicks that row.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        // The click posts work to the main looper; idling it runs that work so the dialog exists
        // before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets the dialog's dismissal and its stored result be processed before
     * the test checks them.
     */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everySummaryShowsItsStoredValue() {
        prefs().edit().putInt("pref_key_tax_val", 15).putInt("pref_key_round_val", 3)
                .putString("pref_key_defval_dist", "250").putString("pref_key_defval_cons_max", "12")
                .putString("pref_key_defval_pass_val", "3").commit();
        open();
        assertEquals("15%", summary("pref_key_tax_val"));
        // Stored step index 3 is shown as a 0,50 € rounding step.
        assertEquals("Round to 0,50 €", summary("pref_key_round_val"));
        assertEquals("Default: 250", summary("pref_key_defval_dist"));
        assertEquals("Default: 1.5", summary("pref_key_defval_fuel"));
        // The maximum is stored as the string "12" but shown as a float, 12.0, while passenger
        // values stay integers.
        assertEquals("Default: 12.0", summary("pref_key_defval_cons_max"));
        assertEquals("Default: 3", summary("pref_key_defval_pass_val"));
        // The consumption group summary combines min, max and value; with only max set here, min
        // 3.0 and value 7.0 are the defaults.
        assertEquals("min 3.0 max 12.0 value 7.0", summary("pref_key_defval_cons_screen"));
        assertEquals("min 1 max 8 value 3", summary("pref_key_defval_pass_screen"));
    }

    @Test
    public void invalidDefaultDistanceOrFuelIsReplacedByOne() {
        open();
        // Empty, zero, non-numeric and overlong entries are each rejected, stored as "1" and
        // announced with a "Wrong input" toast.
        for (String bad : new String[] {"", "0", "abc", "12345678"}) {
            ShadowToast.reset();
            enter("pref_key_defval_dist", bad);
            assertEquals("1", prefs().getString("pref_key_defval_dist", null));
            assertEquals("Wrong input", ShadowToast.getTextOfLatestToast());
        }
        // The fuel price gets the same treatment, and its summary shows the replacement value.
        enter("pref_key_defval_fuel", "x");
        assertEquals("Default: 1", summary("pref_key_defval_fuel"));
    }

    @Test
    public void validDefaultsAreStoredAndStartTheMainScreen() {
        open();
        enter("pref_key_defval_dist", "250");
        enter("pref_key_defval_fuel", "1.8");
        assertEquals("Default: 250", summary("pref_key_defval_dist"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("250", ((TextView) main.findViewById(R.id.distance)).getText().toString());
        assertEquals("1.8", ((TextView) main.findViewById(R.id.fuelPrice)).getText().toString());
        // The main screen reads the new defaults: 250 km * 7 / 100 = 17.5 l, * 1.8 = 31.50 €, / 2
        // = 15.75 €.
        assertEquals("15.75€", ((TextView) main.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void consumptionDefaultsStayOrdered() {
        open();
        enter("pref_key_defval_cons_min", "20"); // at or above max 15: min becomes 0.1
        assertEquals("0.1", prefs().getString("pref_key_defval_cons_min", null));
        assertEquals("The minimum must be below the maximum", ShadowToast.getTextOfLatestToast());

        enter("pref_key_defval_cons_min", "10"); // above value 7: value follows
        assertEquals("10.0", prefs().getString("pref_key_defval_cons_val", null));
        assertEquals("The value must lie between the minimum and the maximum", ShadowToast.getTextOfLatestToast());

        enter("pref_key_defval_cons_max", "5"); // at or below min 10: max becomes min + 1
        assertEquals("11.0", prefs().getString("pref_key_defval_cons_max", null));

        // A value above the maximum 11 is stored as 11.0, and one below the minimum 10 as 10.0.
        enter("pref_key_defval_cons_val", "20");
        assertEquals("11.0", prefs().getString("pref_key_defval_cons_val", null));
        enter("pref_key_defval_cons_val", "2");
        assertEquals("10.0", prefs().getString("pref_key_defval_cons_val", null));

        enter("pref_key_defval_cons_max", "12"); // above value: value stays
        assertEquals("10.0", prefs().getString("pref_key_defval_cons_val", null));
        assertEquals("Default: 10.0", summary("pref_key_defval_cons_min"));
        assertEquals("min 10.0 max 12.0 value 10.0", summary("pref_key_defval_cons_screen"));
    }

    @Test
    public void passengerDefaultsStayOrdered() {
        open();
        enter("pref_key_defval_pass_min", "9"); // at or above max 8: min becomes 1
        assertEquals("1", prefs().getString("pref_key_defval_pass_min", null));

        enter("pref_key_defval_pass_min", "5"); // above value 2: value follows
        assertEquals("5", prefs().getString("pref_key_defval_pass_val", null));

        enter("pref_key_defval_pass_max", "3"); // at or below min 5: max becomes min + 1
        assertEquals("6", prefs().getString("pref_key_defval_pass_max", null));

        // As with consumption, 7 above the maximum 6 becomes 6, and 4 below the minimum 5 becomes
        // 5.
        enter("pref_key_defval_pass_val", "7");
        assertEquals("6", prefs().getString("pref_key_defval_pass_val", null));
        enter("pref_key_defval_pass_val", "4");
        assertEquals("5", prefs().getString("pref_key_defval_pass_val", null));
        assertEquals("min 5 max 6 value 5", summary("pref_key_defval_pass_screen"));
    }

    @Test
    public void taxDialogStoresThePercentageOnOkOnly() {
        open();
        AlertDialog dialog = tap("pref_key_tax_val");
        TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.pref_tax_seekBar);
        // With nothing stored, the dialog starts at 20 %, on a bar that spans 0..25, so 20 / 25 *
        // 100 = 80.
        assertEquals("20%", message.getText().toString());
        assertEquals(80, bar.getProgress()); // 20 of 0..25

        // 42 % of the 25 span is 10.5, shown as 10 %; the label follows the bar before any button
        // is pressed.
        bar.setProgress(42);
        assertEquals("10%", message.getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, prefs().getInt("pref_key_tax_val", -1));
        assertEquals("10%", summary("pref_key_tax_val"));

        dialog = tap("pref_key_tax_val");
        ((SeekBar) dialog.findViewById(R.id.pref_tax_seekBar)).setProgress(100);
        // Cancel leaves the stored 10 unchanged although the bar was moved to 100.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(10, prefs().getInt("pref_key_tax_val", -1));

        // A span of 30 does not divide 100: the bar's end must still be the maximum.
        TaxPreference span30 = new TaxPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.max, "30").build());
        // Builds the dialog view directly, with no dialog or settings list, to check the bar
        // mapping alone.
        View view = span30.onCreateDialogView();
        ((SeekBar) view.findViewById(R.id.pref_tax_seekBar)).setProgress(100);
        // The far end of the bar must give the full 30 %, not a value lost to integer rounding.
        assertEquals("30%", ((TextView) view.findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void roundDialogStoresTheStepIndex() {
        open();
        AlertDialog dialog = tap("pref_key_round_val");
        TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.pref_tax_seekBar);
        // With no stored index, progress 25 shows a 0,10 € step; progress 80 maps to index 3, a
        // 0,50 € step.
        assertEquals("Round to 0,10 €", message.getText().toString());
        assertEquals(25, bar.getProgress());

        bar.setProgress(80);
        assertEquals("Round to 0,50 €", message.getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, prefs().getInt("pref_key_round_val", -1));
        assertEquals("Round to 0,50 €", summary("pref_key_round_val"));

        dialog = tap("pref_key_round_val");
        ((SeekBar) dialog.findViewById(R.id.pref_tax_seekBar)).setProgress(0);
        // Progress 0 stored with OK gives index 0.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog = tap("pref_key_round_val");
        ((SeekBar) dialog.findViewById(R.id.pref_tax_seekBar)).setProgress(100);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Opening the dialog again and pressing OK without moving the bar keeps index 0, so Cancel
        // discarded progress 100 and an untouched bar does not move the stored index.
        press(tap("pref_key_round_val"), DialogInterface.BUTTON_POSITIVE); // untouched
        assertEquals(0, prefs().getInt("pref_key_round_val", -1));
    }
}
