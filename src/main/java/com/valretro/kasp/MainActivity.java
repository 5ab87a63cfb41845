/*
 * Computes a per-person trip fuel cost from four fields (distance, consumption per 100 length
 * units, passengers and fuel price) and shows it with a currency suffix. Text watchers on the
 * fields call calculate, which checks all four, applies optional tax and rounding from the default
 * shared preferences, and writes the price. The consumption and passengers fields are each
 * mirrored by a 0 to 100 seek bar whose range comes from preferences. The barConsActive and
 * barPassActive flags are set only while the user drags, and they stop the text and the bar from
 * updating each other in a loop. onResume rereads preferences so changes made in the settings
 * screen take effect.
 */
package com.valretro.kasp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    private EditText distance = null;
    private SeekBar barConsumption = null;
    private EditText consumption = null;
    private SeekBar barPassengers = null;
    private EditText passengers = null;
    private EditText fuelPrice = null;
    private TextView price = null;
    /**
     * Fetched in onCreate and again in onResume, so values changed in the settings screen are
     * picked up.
     */
    private SharedPreferences prefs;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, but onResume's calculate overwrites
     * it whenever all inputs are valid.
     */
    private float sum;
    static final String STATE_SUM = "sum";
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch of the consumption bar; while
     * true the bar writes the text field and the text watcher leaves the bar alone.
     */
    private boolean barConsActive = false;
    private boolean barPassActive = false;
    /**
     * Bar ranges in field units, read by initLayout; progress 0 maps to min and progress 100 to
     * max.
     */
    private float barConsMin, barConsMax, barPassMin, barPassMax;


    @Override
    protected void onResume() {
        super.onResume();
        // SettingsActivity, opened from the menu, may have changed ranges, tax or rounding, so the
        // bars are repositioned for the new ranges and the price is redrawn.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initLayout();
        calculate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
        setContentView(R.layout.activity_main);

        TextView tvDistanceUnit = findViewById(R.id.unitsDistance);
        // Units come from string resources; consumption reads as volume per 100 length units,
        // matching the dist / 100 in calculate.
        tvDistanceUnit.setText(" ("+getResources().getString(R.string.units_length)+")");

        TextView tvConsumptionUnit = findViewById(R.id.unitsConsumption);
        tvConsumptionUnit.setText(" ("+getResources().getString(R.string.units_volume)+"/100" + getResources().getString(R.string.units_length)+")");

        TextView tvFuelUnit = findViewById(R.id.unitsFuelPrice);
        tvFuelUnit.setText(" ("+getResources().getString(R.string.units_currency)+"/"+ getResources().getString(R.string.units_volume)+")" );

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            sum = savedInstanceState.getFloat(STATE_SUM);
        } else {
            sum = 0;
        }

        distance = findViewById(R.id.distance);
        barConsumption = findViewById(R.id.seekConsumption);
        consumption = findViewById(R.id.consumption);
        barPassengers = findViewById(R.id.seekPassengers);
        passengers = findViewById(R.id.passengers);
        fuelPrice = findViewById(R.id.fuelPrice);
        price = findViewById(R.id.price);


        // Defaults are set before any watcher is attached, so these setText calls neither
        // recalculate nor move the bars; the preferences are stored as strings and fall back to
        // resources.
        distance.setText(prefs.getString("pref_key_defval_dist", String.valueOf(getResources().getInteger(R.integer.default_pref_defval_dist))));
        consumption.setText(prefs.getString("pref_key_defval_cons_val", String.valueOf(getResources().getInteger(R.integer.default_pref_defval_cons_val))));
        passengers.setText(prefs.getString("pref_key_defval_pass_val", String.valueOf(getResources().getInteger(R.integer.default_pref_defval_pass_val))));
        fuelPrice.setText(prefs.getString("pref_key_defval_fuel", getResources().getString(R.string.default_pref_defval_fuel)));

        consumption.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                float val = 0;
                try {
                    // A decimal comma becomes a dot so "6,5" parses. If parsing fails, val stays 0
                    // and the bar is still moved, which the clamp in getSeekBarProgress pins at the
                    // low end.
                    val = Float.parseFloat(consumption.getText().toString().replace(",", "."));
                    // Reached only when the text parses, so an unparseable entry does not
                    // recalculate from this watcher.
                    calculate();

                } catch (Exception e) {
                }

                // Skipped during a drag, because then the text came from the bar and setting
                // progress back would fight the user's finger.
                if(!barConsActive){
                    int barVal = getSeekBarProgress(barConsMin, barConsMax, val);
                    barConsumption.setProgress(barVal);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        passengers.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                float val = 0;
                try {
                    val = Float.parseFloat(passengers.getText().toString().replace(",", "."));
                    // Passengers parses as a float here, so "2.5" moves the bar, but calculate's
                    // integer check then rejects it.
                    calculate();

                } catch (Exception e) {
                }

                if(!barPassActive){
                    int barVal = getSeekBarProgress(barPassMin, barPassMax, val);
                    barPassengers.setProgress(barVal);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Places both bars from the defaults just set; the bar listeners are attached only
        // afterwards.
        initLayout();

        barConsumption.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                barConsActive = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                barConsActive = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Acts only during a user drag, so setProgress from the watcher or initLayout
                // leaves the text alone. The new text fires the consumption watcher, which
                // recalculates but does not move the bar because the flag is set.
                if(barConsActive) {
                    // %.1f may use the locale's decimal comma, so it becomes a dot; e.g. min 3,
                    // max 15, progress 50 gives "9.0".
                    consumption.setText(String.format("%.1f", getSeekBarVal(barConsMin, barConsMax, progress)).replace(",", "."));
                    // Keeps the cursor at the end so further typing appends.
                    consumption.setSelection(consumption.getText().toString().length());
                }
            }
        });

        barPassengers.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                barPassActive = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                barPassActive = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(barPassActive) {
                    // The cast truncates: with range 1 to 5, k is 25 and progress 60 gives 3.4,
                    // shown as 3.
                    passengers.setText(String.valueOf((int) getSeekBarVal(barPassMin, barPassMax, progress)));
                    passengers.setSelection(passengers.getText().toString().length());
                }
            }
        });

        distance.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Distance and fuel price have no bar, so their watchers only recalculate.
                calculate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        fuelPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                calculate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }

    /**
     * Needs the fields found and prefs set, since it reads both; runs from onCreate and onResume.
     */
    private void initLayout(){
        // Range preferences are strings parsed as floats, so fractional limits work.
        barConsMin = Float.parseFloat(prefs.getString("pref_key_defval_cons_min",String.valueOf(getResources().getInteger(R.integer.default_pref_defval_cons_min))));
        barConsMax = Float.parseFloat(prefs.getString("pref_key_defval_cons_max", String.valueOf(getResources().getInteger(R.integer.default_pref_defval_cons_max))));
        barPassMin = Float.parseFloat(prefs.getString("pref_key_defval_pass_min", String.valueOf(getResources().getInteger(R.integer.default_pref_defval_pass_min))));
        barPassMax = Float.parseFloat(prefs.getString("pref_key_defval_pass_max", String.valueOf(getResources().getInteger(R.integer.default_pref_defval_pass_max))));

        // As in the text watchers, a decimal comma becomes a dot and text that does not parse
        // counts as 0, which getSeekBarProgress pins at the low end.
        float cons = 0, pass = 0;
        try {
            cons = Float.parseFloat(consumption.getText().toString().replace(",", "."));
        } catch (Exception e) {
        }
        try {
            pass = Float.parseFloat(passengers.getText().toString().replace(",", "."));
        } catch (Exception e) {
        }
        int progress = getSeekBarProgress(barConsMin, barConsMax, cons);
        barConsumption.setProgress(progress);
        progress = getSeekBarProgress(barPassMin, barPassMax, pass);
        barPassengers.setProgress(progress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Returning from SettingsActivity runs onResume, which applies the new settings.
        if (id == R.id.action_settings){
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current sum
        savedInstanceState.putFloat(STATE_SUM, sum);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returns null for null, empty, unparseable or zero text, otherwise the parsed number rendered
     * back (e.g. "6,50" gives "6.5"); a null input makes replace throw inside the try, which is
     * caught.
     */
    private String validateFloatString(String input) //validate for not empty, not zero; returns the normalized number
    {
        boolean invalid = false;
        boolean valid = true;
        float output;

        if (input == null || input.equals("")) {
            invalid = true;
        }

        try {
            output = Float.parseFloat(input.replace(",", "."));
        } catch (Exception e) {
            valid = false;
            output = 0;
        }
        if (valid) {
            if (output == 0) {
                invalid = true;
            } else {
                input = String.valueOf(output);
            }
        }

        if (invalid || !valid) {
            input = null; //invalid input is represented as null
        }

        return input;
    }

    /**
     * Same rules as validateFloatString, but with Integer.parseInt and no comma replacement, so
     * "2,0" and "2.5" are rejected along with "0".
     */
    private String validateIntString(String input) //validate for not empty, not zero; returns the normalized number
    {
        boolean invalid = false;
        boolean valid = true;
        int output;

        if (input == null || input.equals("")) {
            invalid = true;
        }

        try {
            output = Integer.parseInt(input);
        } catch (Exception e) {
            valid = false;
            output = 0;
        }
        if (valid) {
            if (output == 0) {
                invalid = true;
            } else {
                input = String.valueOf(output);
            }
        }

        if (invalid || !valid) {
            input = null; //invalid input is represented as null
        }

        return input;
    }

    //round to cents, then to the step selected by the rounding mode (0.05, 0.10, 0.20, 0.50, 1)
    private float round(boolean roundUp, float value, int step){
        // Multiplying by 20, 10, 5, 2 or 1, rounding and dividing back snaps to the step. E.g.
        // 14.625 becomes 14.63; step 1 rounding up gives ceil(146.3) = 147, so 14.7, while
        // rounding to nearest gives 14.6.
        float rounded = (Math.round(value*100))/(float)100;

        if(roundUp){
            // A step outside 0 to 4 matches no case and leaves only the cent rounding.
            switch (step){
                case 0 : rounded = (float) Math.ceil(rounded*20)/20; break;
                case 1 : rounded = (float) Math.ceil(rounded*10)/10; break;
                case 2 : rounded = (float) Math.ceil(rounded*5)/5; break;
                case 3 : rounded = (float) Math.ceil(rounded*2)/2; break;
                case 4 : rounded = (float) Math.ceil(rounded); break;
            }

        } else {
            switch (step){
                case 0 : rounded = (float) Math.round(rounded*20)/20; break;
                case 1 : rounded = (float) Math.round(rounded*10)/10; break;
                case 2 : rounded = (float) Math.round(rounded*5)/5; break;
                case 3 : rounded = (float) Math.round(rounded*2)/2; break;
                case 4 : rounded = (float) Math.round(rounded); break;
            }
        }

        return rounded;
    }

    //calculate price for user input values, validate inputs and handle errors
    public void calculate()
    {
        InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        String distVal;
        float dist = 0;
        String consVal;
        float cons = 0;
        String passVal;
        int pass = 0;
        String fuelVal;
        float fuel = 0;
        // Receives focus and the keyboard on error. Fuel price is checked after distance, so it
        // wins when both are bad; consumption and passengers get error text but no focus.
        View focusView = null;

        distVal = distance.getText().toString(); //get input distance
        boolean allValid = true; //input edittext validation
        if(validateFloatString(distVal) == null){
            focusView = distance;
            allValid = false;

        } else {
            distVal = distVal.replace(",", ".");
            dist = Float.parseFloat(distVal);
        }

        consVal = consumption.getText().toString(); //get input consumption
        if(validateFloatString(consVal) == null){
            consumption.setError(getResources().getString(R.string.wrong_input));
            allValid = false;

        } else {
            consVal = consVal.replace(",", ".");
            cons = Float.parseFloat(consVal);
        }

        passVal = passengers.getText().toString(); //get input passengers
        if(validateIntString(passVal) == null){
            passengers.setError(getResources().getString(R.string.wrong_input));
            allValid = false;

        } else {
            passVal = passVal.replace(",", ".");
            pass = Integer.parseInt(passVal);
        }

        fuelVal = fuelPrice.getText().toString(); //get input fuel price
        if(validateFloatString(fuelVal) == null){
            fuelPrice.setError(getResources().getString(R.string.wrong_input));
            focusView = fuelPrice;
            allValid = false;

        } else {
            fuelVal = fuelVal.replace(",", ".");
            fuel = Float.parseFloat(fuelVal);
        }

        // All four fields are checked before returning, so every bad field is marked at once; the
        // price text keeps its previous value.
        if(!allValid) { //on input validation error
            if (focusView != null) {
                focusView.requestFocus();
                im.showSoftInput(focusView, 0);
            }
            return;
        }

        // Passengers is nonzero after validation. E.g. distance 250, consumption 6.5, price 1.5, 2
        // passengers: 2.5 × 6.5 × 1.5 / 2 = 12.1875.
        sum = (dist / 100)*cons*fuel/pass; //calculate price

        //add tax
        if(prefs.getBoolean("pref_key_tax", getResources().getBoolean(R.bool.default_pref_tax))){
            int tax = prefs.getInt("pref_key_tax_val", getResources().getInteger(R.integer.default_pref_tax_val));
            // Integer percent: with 20, 12.1875 + 2.4375 = 14.625.
            sum = sum + (sum*tax)/100;
        }

        //round sum
        if(prefs.getBoolean("pref_key_round", getResources().getBoolean(R.bool.default_pref_round))){
            int rndMode = prefs.getInt("pref_key_round_val", getResources().getInteger(R.integer.default_pref_round_val));
            // A true round_type rounds up and false rounds to nearest; rndMode is the step index
            // handled by round.
            sum = round(prefs.getBoolean("pref_key_round_type", getResources().getBoolean(R.bool.default_pref_round_up)), sum, rndMode);
        }

        // %.2f follows the default locale, so the separator may be a comma.
        price.setText(String.format("%.2f", sum) + getResources().getString(R.string.units_currency));
    }


    /**
     * These focus helpers take a View, the signature used by click handlers declared in a layout.
     */
    public void focusDistance(View view){
        distance.requestFocus();
    }

    public void focusConsumption(View view){
        consumption.requestFocus();
    }

    public void focusPassengers(View view){
        passengers.requestFocus();
    }

    public void focusFuelPrice(View view){
        fuelPrice.requestFocus();
    }

    /**
     * Inverse of getSeekBarProgress: k is progress steps per unit. With min 3 and max 15, k is
     * 100/12, and progress 50 gives 6 + 3 = 9.
     */
    public float getSeekBarVal(float min, float max, float progress)
    {
        float k = 100/(max-min);
        return progress/k+min;
    }

    /**
     * Maps a value onto 0 to 100 and clamps it. E.g. 9 in 3..15 gives 50, while the 0 used for
     * unparseable text gives a negative result clamped to 0; the int cast truncates toward zero.
     */
    public int getSeekBarProgress(float min, float max, float val)
    {
        float k = 100/(max-min);
        int progress = (int)((val-min) * k);
        if(progress < 0)
            progress = 0;
        if(progress > 100)
            progress = 100;
        return progress;
    }
}
