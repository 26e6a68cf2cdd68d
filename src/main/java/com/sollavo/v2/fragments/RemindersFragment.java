/*
 * Lists the user's show reminders from RemindersManager and lets each one be removed by swiping,
 * with a snackbar that offers undo. onResume fetches the reminders each time, and setReminders
 * fills the adapter and shows or hides the no-reminders message. A swipe removes the row from the
 * adapter and the reminder from RemindersManager at once. Undo puts the row back through the
 * adapter and schedules the reminder again, so the manager and the list match after either path.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.adapter.SwipeToDeleteCallback;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class RemindersFragment extends BaseFragment implements GenericListAdapter.GenericListListener {

    private RecyclerView _listView;
    private GenericListAdapter _listAdapter;
    TextView noRemindersMessage;
    /**
     * Last list read from RemindersManager. Swipe deletes change only the adapter's copy, not this
     * list.
     */
    private ArrayList<ShowReminderModel> _reminders;
    ItemTouchHelper touchHelper;

    /**
     * Holds only the latest snackbar, and each new swipe replaces it.
     */
    Snackbar undo;

    public RemindersFragment() {
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reminders_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        _listAdapter = new GenericListAdapter(getActivity(), getDrawerItemType(), this);
        _listView = (RecyclerView) view.findViewById(R.id.itemsList);
        _listView.setAdapter(_listAdapter);

        final LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        _listView.setLayoutManager(llm);

        noRemindersMessage = (TextView) view.findViewById(R.id.noItemsTextView);

        // Stays hidden until setReminders decides whether any reminders exist.
        noRemindersMessage.setVisibility(View.INVISIBLE);
        String noRemindersMessageString = LocaleUtils.getInstance().getString(noRemindersMessage.getText());
        noRemindersMessage.setText(noRemindersMessageString);

        // SwipeToDeleteCallback reports the swiped row's position through onDeleteItem.
        touchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(getContext(), new SwipeToDeleteCallback.SwipeListener() {
            @Override
            public void onDeleteItem(int position) {
                Logger.logD(TAG + ": ItemTouchHelper.OnDeleteItem() at position " + String.valueOf(position) + "has been called");
                // The cast assumes every row is a ShowReminderModel. undoRemove later asks the
                // adapter for the removed item back.
                ShowReminderModel deletedItem = (ShowReminderModel) _listAdapter.removeItemAtPosition(position);
                AnalyticsHelper.reminderStateAction(deletedItem.getName(), false);
                // The reminder leaves the manager right away, not when the snackbar closes, so
                // undo has to schedule it again.
                RemindersManager.getInstance().removeReminders(deletedItem.getIdentifier());
                String deleteText = LocaleUtils.getInstance().getString(R.string.item_removed_string);
                undo = Snackbar.make(_listView, deleteText, Snackbar.LENGTH_LONG);
                undo.setAction(
                        LocaleUtils.getInstance().getString(R.string.undo_string),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // If undoRemove returns null, neither the analytics call nor the
                                // rescheduling runs.
                                ShowReminderModel undoedReminderModel = (ShowReminderModel) _listAdapter.undoRemove();
                                if(undoedReminderModel!=null) {
                            AnalyticsHelper.reminderUndoAction(undoedReminderModel.getName());
                            // reschedule the restored reminder
                            RemindersManager.getInstance().scheduleReminder(undoedReminderModel, false);
                        }
                            }
                        }
                );
                undo.show();
            }
        }
        ));
        // Attaching the helper is what lets swipes on the list reach the delete callback.
        touchHelper.attachToRecyclerView(_listView);
    }

    @Override
    public void onItemClick(Model model, int position) {
    }

    @Override
    public void onItemClick(Model model, View sharedView, int position) {

    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.REMINDERS;
    }

    @Override
    public RecyclerView getScrollView() {
        return _listView;
    }

    @Override
    public void searchProcessing(String query) {

    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    public void setParentSearchView(SearchView mSearchView) {

    }

    @Override
    public void refreshPage(ShowModel showModel, SongModel song, boolean fromDeepLink) {

    }

    @Override
    public void showToast(String message) {

    }

    @Override
    public void setPodcastsResult(String showJson) {

    }

    @Override
    public void notifiedModelFetched(String tag, Object rootModelResult) {
    }

    @Override
    public void notifiedModelFetchFailed(String tag, Throwable error) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reminders are read again on each resume, so changes made while this screen was hidden
        // show up.
        ArrayList<ShowReminderModel> updatedReminders = RemindersManager.getInstance().getReminders();
        setReminders(updatedReminders);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setReminders(ArrayList<ShowReminderModel> reminders) {
        _reminders = reminders;

        // For a null or empty list the message is shown and the adapter is emptied. Otherwise the
        // adapter gets a copy, so adapter edits do not alter _reminders.
        if (_reminders != null && !_reminders.isEmpty()) {
            noRemindersMessage.setVisibility(View.INVISIBLE);
            _listAdapter.setItems(new ArrayList<>(reminders));
        } else {
            noRemindersMessage.setVisibility(View.VISIBLE);
            _listAdapter.setItems(new ArrayList<>());
        }
    }
}
