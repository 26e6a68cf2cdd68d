/*
 * Puts a value-text layout into the preference row's widget area and fills its preference_value
 * view with the string last given to setValueText each time the row is bound.
 */
package com.sollavo.v2.view.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.bralevio.v2.rc.R;

/**
 * A preference that shows its current value as text at the row's end.
 */
public class TextPreference extends Preference {

    private String valueText;

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_value_text);
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
        // notifyChanged makes the list rebind the row, which runs onBindViewHolder and shows the
        // new text.
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ((TextView) holder.findViewById(R.id.preference_value)).setText(valueText);
    }
}
