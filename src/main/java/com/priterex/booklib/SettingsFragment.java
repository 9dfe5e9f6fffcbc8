/*
 * Shows the settings screen from R.xml.settings and keeps the six font preferences' summaries in
 * step with the values GlobalApp reports. Update writes each summary and redraws title and summary
 * in the program font or the text font. It runs once on create and again after each preference
 * change. The change listener is registered only while the fragment is resumed, between onResume
 * and onPause.
 */
package com.priterex.booklib;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Fragment for Settings menu
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    //When create this fragment
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
        //Change All
        Update();
    }

    //Update
    void Update()
    {
        // The program category uses App.GetFont() and the text category below uses
        // App.GetTextFont(); both categories and all six keys must exist in R.xml.settings, since
        // findPreference returns null otherwise and the next call fails.
        GlobalApp App = (GlobalApp) getActivity().getApplication();
        Typeface CurFont = App.GetFont();
        PreferenceCategory ProgCat = (PreferenceCategory) findPreference("pref_prog_font");
        Preference p = ProgCat.findPreference("pref_prog_fontface");
        // The summary is set before conversion so the font span covers the new text.
        p.setSummary(App.GetFarFontName(App.GetProgFontIdx()));
        convertPreferenceToUseCustomFont(p, CurFont);
        p = ProgCat.findPreference("pref_prog_fontsize");
        p.setSummary(App.GetSizeName());
        convertPreferenceToUseCustomFont(p, CurFont);
        p = ProgCat.findPreference("pref_prog_fontweight");
        p.setSummary(App.GetFarProgFontBoldName());
        convertPreferenceToUseCustomFont(p, CurFont);

        CurFont = App.GetTextFont();
        PreferenceCategory TextCat = (PreferenceCategory) findPreference("pref_text_font");
        p = TextCat.findPreference("pref_text_fontface");
        p.setSummary(App.GetFarFontName(App.GetTextFontIdx()));
        convertPreferenceToUseCustomFont(p, CurFont);
        p = TextCat.findPreference("pref_text_fontsize");
        p.setSummary(App.GetTextSizeName());
        convertPreferenceToUseCustomFont(p, CurFont);
        p = TextCat.findPreference("pref_text_fontweight");
        p.setSummary(App.GetFarTextFontBoldName());
        convertPreferenceToUseCustomFont(p, CurFont);
    }

    //On Preference Changed
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        GlobalApp App = (GlobalApp) getActivity().getApplication();
        // Sets only the changed key's plain summary; the Update call below then rebuilds all six
        // with their fonts, and it runs for any key.
        if (key.equals("pref_prog_fontface"))
            findPreference(key).setSummary(App.GetFarFontName(App.GetProgFontIdx()));
        if (key.equals("pref_prog_fontsize"))
            findPreference(key).setSummary(App.GetSizeName());
        if (key.equals("pref_prog_fontweight"))
            findPreference(key).setSummary(App.GetFarProgFontBoldName());
        if (key.equals("pref_text_fontface"))
            findPreference(key).setSummary(App.GetFarFontName(App.GetTextFontIdx()));
        if (key.equals("pref_text_fontsize"))
            findPreference(key).setSummary(App.GetTextSizeName());
        if (key.equals("pref_text_fontweight"))
            findPreference(key).setSummary(App.GetFarTextFontBoldName());

        Update();
    }

    //Initialize listener
    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with onPause, so change events arrive only while the fragment is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    //Unregister
    @Override
    public void onPause(){
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    // This section converts the labels in the preference to the custom font
    private void convertPreferenceToUseCustomFont(Preference p, Typeface typeFace)
    {
        // One span instance serves title and summary; its family name has no effect because the
        // overrides below set the typeface directly.
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("", typeFace);

        if(p.getTitle() != null)
        {
            // toString() drops earlier spans, so repeated Update calls replace the font span
            // rather than stacking them.
            SpannableStringBuilder ss = new SpannableStringBuilder(p.getTitle().toString());
            ss.setSpan(customTypefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE); p.setTitle(ss);
        }
        if(p.getSummary() != null)
        {
            SpannableStringBuilder ss = new SpannableStringBuilder(p.getSummary().toString());
            ss.setSpan(customTypefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            p.setSummary(ss);
        }
    }

    // This class allows the custom font to replace the one used in the program in the list view.
    private static class CustomTypefaceSpan extends TypefaceSpan
    {
        /**
         * Typeface applied in place of any family lookup.
         */
        private final Typeface newType;

        public CustomTypefaceSpan(String family, Typeface type)
        {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            applyCustomTypeFace(ds, newType);
        }

        /**
         * Measuring uses the same face as drawing, so the measured width matches the drawn text.
         */
        @Override
        public void updateMeasureState(TextPaint paint)
        {
            applyCustomTypeFace(paint, newType);
        }

        private static void applyCustomTypeFace(Paint paint, Typeface tf)
        {
            Typeface old = paint.getTypeface();
            int oldStyle = 0;
            // A paint without a typeface counts as plain style 0.
            if (old == null)
                oldStyle = 0;
            else
                oldStyle = old.getStyle();

            // Styles the old face had but the new one lacks are faked: old BOLD_ITALIC (3) with a
            // NORMAL face (0) gives 3, so fake bold and a -0.25 skew; with a BOLD face, 3 & ~1 =
            // 2, so only the skew.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0)
                paint.setFakeBoldText(true);
            if ((fake & Typeface.ITALIC) != 0)
                paint.setTextSkewX(-0.25f);

            paint.setTypeface(tf);
        }
    }
}
