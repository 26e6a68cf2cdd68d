package com.sollavo.v2.view;

import android.content.Context;

import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.LocaleUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * A row of the reminders list: the show, and the date and time it will be reminded of.
 */
public class ShowReminderCellView extends ShowCellView {

    public ShowReminderCellView(Context context) {
        super(context);
    }

    public void configure(ShowReminderModel reminder) {
        super.configure(reminder);
        String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                LocaleUtils.getInstance().getLocale()).format(new Date(reminder.getReminderTime()));
        setTexts(title.getText(), when);
    }
}
