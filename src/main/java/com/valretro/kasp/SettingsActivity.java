/*
 * Runs the app's settings screen: onCreate loads the preference layout, registers the activity as
 * listener on the default shared preferences and writes a summary under each entry from its stored
 * value or a resource default. Each later change reaches onSharedPreferenceChanged, which uses
 * checkVal to replace unusable text with "1", keeps min < max and min ≤ val ≤ max for the CONS
 * (float) and PASS (int) triples, and redraws the summaries, including the combined lines built by
 * setConsSumm and setPassSumm. Corrections are committed back into the same preferences, so each
 * one raises a further change call for the rewritten key. onDestroy removes the listener that
 * onCreate registered.
 */
package com.valretro.kasp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Serves as its own change listener, so summaries follow every commit to the default preferences
 * while the activity is registered.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys of stored values; findPreference looks up layout entries by these same strings.
	 */
	public static final String KEY_PREF_TAX = "pref_key_tax";
	public static final String KEY_PREF_TAX_VAL = "pref_key_tax_val";
	public static final String KEY_PREF_ROUND = "pref_key_round";
	public static final String KEY_PREF_ROUND_TYPE = "pref_key_round_type";
	public static final String KEY_PREF_ROUND_VAL = "pref_key_round_val";
	public static final String KEY_PREF_DEFVAL_DIST= "pref_key_defval_dist";
	public static final String KEY_PREF_DEFVAL_FUEL= "pref_key_defval_fuel";
	/**
	 * The CONS and PASS keys without a suffix name parent entries whose summaries combine their
	 * MIN, MAX and VAL values; nothing is stored under them in this code.
	 */
	public static final String KEY_PREF_DEFVAL_CONS = "pref_key_defval_cons_screen";
	public static final String KEY_PREF_DEFVAL_CONS_MIN = "pref_key_defval_cons_min";
	public static final String KEY_PREF_DEFVAL_CONS_MAX = "pref_key_defval_cons_max";
	public static final String KEY_PREF_DEFVAL_CONS_VAL = "pref_key_defval_cons_val";
	public static final String KEY_PREF_DEFVAL_PASS = "pref_key_defval_pass_screen";
	public static final String KEY_PREF_DEFVAL_PASS_MIN = "pref_key_defval_pass_min";
	public static final String KEY_PREF_DEFVAL_PASS_MAX = "pref_key_defval_pass_max";
	public static final String KEY_PREF_DEFVAL_PASS_VAL = "pref_key_defval_pass_val";

	/**
	 * Set in onCreate; setConsSumm and setPassSumm read this field rather than the listener's
	 * argument.
	 */
	private SharedPreferences prefs;
	/**
	 * Default resource strings, kept so the listener can parse a sibling key that has never been
	 * stored.
	 */
	private String defvalDist;
    private String defvalFuel;
    private String defvalConsMin;
    private String defvalConsMax;
    private String defvalConsVal;
    private String defvalPassMin;
	private String defvalPassMax;
	private String defvalPassVal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// From here on, each commit to these preferences calls onSharedPreferenceChanged on this
		// activity, until onDestroy unregisters it.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		Preference taxPref = findPreference(KEY_PREF_TAX_VAL);
		// The tax default arrives as resource text and is parsed because the tax value is stored
		// and read as an int.
		int defTaxVal = Integer.parseInt(this.getResources().getString(R.integer.default_pref_tax_val));		
		// The summary is the number followed by the suffix resource, e.g. a stored 15 gives "15"
		// plus that suffix.
		taxPref.setSummary(String.valueOf(prefs.getInt(KEY_PREF_TAX_VAL, defTaxVal)) + this.getResources().getString(R.string.pref_tax_val_summ_suffix));		
		
		Preference roundValPref = findPreference(KEY_PREF_ROUND_VAL);
		int defRoundVal = Integer.parseInt(this.getResources().getString(R.integer.default_pref_round_val));
		String summPrefix = this.getResources().getString(R.string.pref_round_val_summ_prefix);
		String currency = this.getResources().getString(R.string.units_currency);
		// The summary is the prefix, the text RoundPreference.getTextValue gives for the stored
		// int, and the currency resource, joined by spaces.
		roundValPref.setSummary(summPrefix + " " + RoundPreference.getTextValue(prefs.getInt(KEY_PREF_ROUND_VAL, defRoundVal)) + " " + currency);

		Preference defValDistPref = findPreference(KEY_PREF_DEFVAL_DIST);
        // DIST and FUEL summaries show the stored text as it is, without parsing.
        defvalDist = this.getResources().getString(R.integer.default_pref_defval_dist);
        String summ = this.getResources().getString(R.string.pref_defval_summ);
		defValDistPref.setSummary(summ + " " + prefs.getString(KEY_PREF_DEFVAL_DIST, defvalDist));

		Preference defValFuelPref = findPreference(KEY_PREF_DEFVAL_FUEL);
		defvalFuel = this.getResources().getString(R.string.default_pref_defval_fuel);
		defValFuelPref.setSummary(summ + " " + prefs.getString(KEY_PREF_DEFVAL_FUEL, defvalFuel));

        defvalConsMin = this.getResources().getString(R.integer.default_pref_defval_cons_min);
        defvalConsMax = this.getResources().getString(R.integer.default_pref_defval_cons_max);
        defvalConsVal = this.getResources().getString(R.integer.default_pref_defval_cons_val);

        // Nulls make every unset key fall back to its default resource.
        setConsSumm(null, null, null);

		Preference defValConsMinPref = findPreference(KEY_PREF_DEFVAL_CONS_MIN);
		// Parsing to float normalises the text, so a stored "3" shows as 3.0.
		float cons = Float.parseFloat(prefs.getString(KEY_PREF_DEFVAL_CONS_MIN, defvalConsMin));
		defValConsMinPref.setSummary(summ + " " + cons);

		Preference defValConsMaxPref = findPreference(KEY_PREF_DEFVAL_CONS_MAX);
		cons = Float.parseFloat(prefs.getString(KEY_PREF_DEFVAL_CONS_MAX, defvalConsMax));
		defValConsMaxPref.setSummary(summ + " " + cons);

		Preference defValConsValPref = findPreference(KEY_PREF_DEFVAL_CONS_VAL);
		cons = Float.parseFloat(prefs.getString(KEY_PREF_DEFVAL_CONS_VAL, defvalConsVal));
		defValConsValPref.setSummary(summ + " " + cons);

        defvalPassMin = this.getResources().getString(R.integer.default_pref_defval_pass_min);
        defvalPassMax = this.getResources().getString(R.integer.default_pref_defval_pass_max);
        defvalPassVal = this.getResources().getString(R.integer.default_pref_defval_pass_val);

        setPassSumm(null, null, null);

		Preference defValPassMinPref = findPreference(KEY_PREF_DEFVAL_PASS_MIN);
		// PASS values are parsed as int, so they are expected to be whole-number text.
		int pass = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_MIN, defvalPassMin));
		defValPassMinPref.setSummary(summ + " " + pass);

		Preference defValPassMaxPref = findPreference(KEY_PREF_DEFVAL_PASS_MAX);
		pass = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_MAX, defvalPassMax));
		defValPassMaxPref.setSummary(summ + " " + pass);

		Preference defValPassValPref = findPreference(KEY_PREF_DEFVAL_PASS_VAL);
		pass = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_VAL, defvalPassVal));
		defValPassValPref.setSummary(summ + " " + pass);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so the activity stops receiving changes once it is
		// gone, while prefs itself lives on.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Branches by key; a key not listed here, such as KEY_PREF_TAX or KEY_PREF_ROUND_TYPE,
		// changes no summary.
		if (key.equals(KEY_PREF_TAX_VAL)) {
			Preference taxPref = findPreference(key);
			// 0 is only a fallback; after a write the key is present.
			taxPref.setSummary(String.valueOf(prefs.getInt(key, 0)) + this.getResources().getString(R.string.pref_tax_val_summ_suffix));
		} else if (key.equals(KEY_PREF_ROUND_VAL)) {
			Preference roundPref = findPreference(KEY_PREF_ROUND_VAL);
			String summPrefix = this.getResources().getString(R.string.pref_round_val_summ_prefix);
			String currency = this.getResources().getString(R.string.units_currency);
			roundPref.setSummary(summPrefix + " " + RoundPreference.getTextValue(prefs.getInt(key, 0)) + " " + currency);
        } else if (key.equals(KEY_PREF_DEFVAL_DIST)) {
            // The result is unused here; the call matters because invalid text is rewritten to "1"
            // before the summary reads the key again.
            checkVal(prefs, key);
            Preference defValDistPref = findPreference(KEY_PREF_DEFVAL_DIST);
            String summ = this.getResources().getString(R.string.pref_defval_summ);
            defValDistPref.setSummary(summ + " " + prefs.getString(key, ""));
        } else if (key.equals(KEY_PREF_DEFVAL_FUEL)) {
            checkVal(prefs, key);
            Preference defValFuelPref = findPreference(KEY_PREF_DEFVAL_FUEL);
            String summ = this.getResources().getString(R.string.pref_defval_summ);
            defValFuelPref.setSummary(summ + " " + prefs.getString(key, ""));
        } else if (key.equals(KEY_PREF_DEFVAL_CONS_MIN)) {
            String result = checkVal(prefs, key);
            float min = Float.parseFloat(result);
            float max = Float.parseFloat(prefs.getString(KEY_PREF_DEFVAL_CONS_MAX, defvalConsMax));
            float val = Float.parseFloat(prefs.getString(KEY_PREF_DEFVAL_CONS_VAL, defvalConsVal));
            // Example: min 5.0 with max 4.0 resets min to 0.1, and the val check below then
            // compares against 0.1, not 5.0.
            if (min >= max) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_min_input));
                SharedPreferences.Editor editor = prefs.edit();
                min = 0.1f;
                editor.putString(key, String.valueOf(min));
                editor.commit();
            }
            // Raising val to min keeps min ≤ val; e.g. min 2.0 with val 1.5 stores val "2.0".
            if (min > val) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_val_input));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_PREF_DEFVAL_CONS_VAL, String.valueOf(min));
                editor.commit();
            }

            Preference defValConsMinPref = findPreference(key);
            // Re-read from prefs so the summary shows the corrected min when the check above
            // replaced it.
            min = Float.parseFloat(prefs.getString(key, ""));
            String summ = this.getResources().getString(R.string.pref_defval_summ);
            defValConsMinPref.setSummary(summ + " " + min);

            setConsSumm(prefs.getString(key, ""), null, null);
        } else if (key.equals(KEY_PREF_DEFVAL_CONS_MAX)) {
            float min = Float.parseFloat(prefs.getString(KEY_PREF_DEFVAL_CONS_MIN, defvalConsMin));
            // Unlike the MIN branch, the summary below is written before the checks, from the text
            // as entered; a corrected max reaches the summary through the change call its commit
            // raises for this key.
            float max = Float.parseFloat(checkVal(prefs, key));

            Preference defValConsMaxPref = findPreference(key);
            String summ = this.getResources().getString(R.string.pref_defval_summ);
            defValConsMaxPref.setSummary(summ + " " + Float.parseFloat(prefs.getString(key, "")));

            if (min >= max) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_min_input));
                SharedPreferences.Editor editor = prefs.edit();
                // Example: min 2.5 and entered max 2.0 give max 3.5; a val of 4.0 then exceeds it
                // and is lowered to "3.5" below.
                max = min + 1;
                editor.putString(key, String.valueOf(max));
                editor.commit();
            }
            // Compared with the possibly corrected max, so val follows the new bound.
            if (max < Float.parseFloat(prefs.getString(KEY_PREF_DEFVAL_CONS_VAL, defvalConsVal))) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_val_input));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_PREF_DEFVAL_CONS_VAL, String.valueOf(max));
                editor.commit();
            }
            setConsSumm(null, prefs.getString(key, ""), null);
        } else if (key.equals(KEY_PREF_DEFVAL_CONS_VAL)) {
            float min = Float.parseFloat(prefs.getString(KEY_PREF_DEFVAL_CONS_MIN, defvalConsMin));
            float max = Float.parseFloat(prefs.getString(KEY_PREF_DEFVAL_CONS_MAX, defvalConsMax));
            float val = Float.parseFloat(checkVal(prefs, key));

            Preference defValConsValPref = findPreference(key);
            String summ = this.getResources().getString(R.string.pref_defval_summ);
            defValConsValPref.setSummary(summ + " " + Float.parseFloat(prefs.getString(key, "")));

            // Both checks test the val as entered; e.g. min 2.0, max 8.0 and val 9.0 store "8.0".
            // Both can fire only when min > max, and then the max write is the last.
            if (min > val) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_val_input));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, String.valueOf(min));
                editor.commit();
            }
            if (max < val) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_val_input));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, String.valueOf(max));
                editor.commit();
            }
            setConsSumm(null, null, prefs.getString(key, ""));
        } else if (key.equals(KEY_PREF_DEFVAL_PASS_MIN)) {
            String str = checkVal(prefs, key);
            int min = Integer.parseInt(str);
            int max = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_MAX, defvalPassMax));
            // A min at or above max is reset to "1". min follows it so the val check uses the new
            // min.
            if (min >= max) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_min_input));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, "1");
                editor.commit();
                min = 1;
            }
            // val is read after the min reset so the check uses min 1 when a reset happened; e.g.
            // min 4 with max 3 gives min 1, and a val of 0 is then raised to "1".
            int val = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_VAL, defvalPassVal));
            if (min > val) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_val_input));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_PREF_DEFVAL_PASS_VAL, String.valueOf(min));
                editor.commit();
            }

            Preference defValPassMinPref = findPreference(key);
            min = Integer.parseInt(prefs.getString(key, ""));
            String summ = this.getResources().getString(R.string.pref_defval_summ);
            defValPassMinPref.setSummary(summ + " " + min);

            setPassSumm(prefs.getString(key, ""), null, null);
        } else if (key.equals(KEY_PREF_DEFVAL_PASS_MAX)) {
            int min = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_MIN, defvalPassMin));
            // The summary below shows the entered max; a corrected max is shown after its commit
            // raises another change call.
            int max = Integer.parseInt(checkVal(prefs, key));

            Preference defValPassMaxPref = findPreference(key);
            String summ = this.getResources().getString(R.string.pref_defval_summ);
            defValPassMaxPref.setSummary(summ + " " + Integer.parseInt(prefs.getString(key, "")));

            if (min >= max) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_min_input));
                SharedPreferences.Editor editor = prefs.edit();
                // Example: min 3 and entered max 3 fail min < max, so max becomes 4 and is
                // committed; a val of 5 is then lowered to "4".
                max = min + 1;
                editor.putString(key, String.valueOf(max));
                editor.commit();
            }
            if (max < Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_VAL, defvalPassVal))) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_val_input));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_PREF_DEFVAL_PASS_VAL, String.valueOf(max));
                editor.commit();
            }
            setPassSumm(null, prefs.getString(key, ""), null);
        } else if (key.equals(KEY_PREF_DEFVAL_PASS_VAL)) {
            int min = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_MIN, defvalPassMin));
            int max = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_MAX, defvalPassMax));
            // Same pattern as the CONS VAL branch with ints: min 1, max 4 and val 6 store "4".
            int val = Integer.parseInt(checkVal(prefs, key));

            Preference defValPassValPref = findPreference(key);
            String summ = this.getResources().getString(R.string.pref_defval_summ);
            defValPassValPref.setSummary(summ + " " + Integer.parseInt(prefs.getString(key, "")));

            if (min > val) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_val_input));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, String.valueOf(min));
                editor.commit();
            }
            if (max < val) {
                ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_val_input));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, String.valueOf(max));
                editor.commit();
            }
            setPassSumm(null, null, prefs.getString(key, ""));
        }
	}

    /**
     * Accepts text of 1 to 7 characters that Float.parseFloat reads as a non-zero number; e.g.
     * "2.5" passes, "0" fails as zero, "abc" fails to parse and "12345678" is too long. null fails
     * too: the first test flags it, and Float.parseFloat(null) throws, leaving parsed false.
     */
    private boolean isStringOk(String str) {
        boolean invalid = false;
        if (str == null || str.equals("") || str.length() > 7) invalid = true;
        boolean parsed = false;
        float value = 0;
        try {
            value = Float.parseFloat(str);
            parsed = true;
        } catch (Exception e) {
        }
        // Zero counts only once the text parsed, so "-0" and "0.0" fail as well.
        if (parsed && value == 0) invalid = true;
        if (!invalid && parsed) {
            return true;
        } else {
            return false;
        }
    }

    // Replaces an invalid stored value with "1" and returns the value in effect
    private String checkVal(SharedPreferences prefs, String key) {
        // An unset key reads as "", which fails the check and is then stored as "1".
        String value = prefs.getString(key, "");
        if (!isStringOk(value)) {
            ToastBuilder.showToast(this, this.getResources().getString(R.string.wrong_input));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, "1");
            // This commit raises a further change call for the same key, which then passes the
            // check with "1".
            editor.commit();
            return "1";
        }
        // Read again after the check; the fallback "error" is not reached because the key held the
        // value that just passed.
        return prefs.getString(key, "error");
    }

    /**
     * Builds one line of three resource fragments with the numbers between them, e.g. summ1 2.0
     * summ2 8.0 summ3 5.0; fallbacks apply only to keys not yet stored.
     */
    private void setConsSumm(String minVal, String maxVal, String valVal) {
        // Each lookup falls back to the value passed for it, or else to its default resource
        String minDef = minVal == null ? getResources().getString(R.integer.default_pref_defval_cons_min) : minVal;
        String maxDef = maxVal == null ? getResources().getString(R.integer.default_pref_defval_cons_max) : maxVal;
        String valDef = valVal == null ? getResources().getString(R.integer.default_pref_defval_cons_val) : valVal;

        Preference defValConsPref = findPreference(KEY_PREF_DEFVAL_CONS);
        String summ = this.getResources().getString(R.string.pref_defval_summ1);
        String summ2 = this.getResources().getString(R.string.pref_defval_summ2);
        String summ3 = this.getResources().getString(R.string.pref_defval_summ3);

        // Parsed as double, so the line shows normalised numbers, e.g. a stored "3" as 3.0.
        double min = Double.parseDouble(prefs.getString(KEY_PREF_DEFVAL_CONS_MIN, minDef));
        double max = Double.parseDouble(prefs.getString(KEY_PREF_DEFVAL_CONS_MAX, maxDef));
        double val = Double.parseDouble(prefs.getString(KEY_PREF_DEFVAL_CONS_VAL, valDef));

        defValConsPref.setSummary(summ + " " + min + " " + summ2 + " " + max + " " + summ3 + " " + val);
    }

    /**
     * Same layout as setConsSumm with int parsing, so a stored "3" shows as 3.
     */
    private void setPassSumm(String minVal, String maxVal, String valVal) {
        // Each lookup falls back to the value passed for it, or else to its default resource
        String minDef = minVal == null ? getResources().getString(R.integer.default_pref_defval_pass_min) : minVal;
        String maxDef = maxVal == null ? getResources().getString(R.integer.default_pref_defval_pass_max) : maxVal;
        String valDef = valVal == null ? getResources().getString(R.integer.default_pref_defval_pass_val) : valVal;

        Preference defValPassPref = findPreference(KEY_PREF_DEFVAL_PASS);
        String summ = this.getResources().getString(R.string.pref_defval_summ1);
        String summ2 = this.getResources().getString(R.string.pref_defval_summ2);
        String summ3 = this.getResources().getString(R.string.pref_defval_summ3);

        int min = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_MIN, minDef));
        int max = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_MAX, maxDef));
        int val = Integer.parseInt(prefs.getString(KEY_PREF_DEFVAL_PASS_VAL, valDef));

        defValPassPref.setSummary(summ + " " + min + " " + summ2 + " " + max + " " + summ3 + " " + val);
    }

}
