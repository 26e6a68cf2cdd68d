/*
 * Checks the typed e-mail through ReportProblemViewModel and sends the report only when the result
 * is VALID. While a report is on its way, the send button is disabled, a progress bar shows, and a
 * timer drives a "sending" label with a growing row of dots. The server's answer stops the timer,
 * restores the form and shows a toast, and a success closes the screen. The timer is stopped again
 * in onDestroy.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.models.ReportProblemViewModel;
import com.sollavo.v2.presenters.repository.ReportProblemRepository;
import com.bralevio.v2.rc.R;

/**
 * Report a problem (settings): the user's e-mail and message go to the server with the app's log;
 * the e-mail must be valid first.
 */
public class ReportProblemActivity extends TrackableActivity {
    private ReportProblemViewModel viewModel;
    private EditText email, message;
    private Button send;
    private ProgressBar progress;
    private TextView sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem);
        email = findViewById(R.id.report_email);
        message = findViewById(R.id.report_message);
        send = findViewById(R.id.report_send);
        progress = findViewById(R.id.report_progress);
        sending = findViewById(R.id.report_sending);
        // The layout's hint and button strings act as keys that LocaleUtils translates.
        LocaleUtils localeUtils = LocaleUtils.getInstance();
        email.setHint(localeUtils.getString(email.getHint()));
        message.setHint(localeUtils.getString(message.getHint()));
        send.setText(localeUtils.getString(send.getText()));

        viewModel = new ReportProblemViewModel(new ReportProblemRepository(getApplicationContext()));
        viewModel.getEmailLivData().observe(this, result -> {
            if (result == ReportProblemViewModel.MatchEmailResult.VALID) {
                setSending(true);
                viewModel.startTimer();
                viewModel.sendReport(email.getText().toString(), message.getText().toString());
            } else {
                // EMPTY gets the empty-field message; any other result that is not VALID gets the
                // not-valid message.
                email.setError(LocaleUtils.getInstance().getString(result == ReportProblemViewModel.MatchEmailResult.EMPTY
                        ? R.string.email_cant_be_empty : R.string.email_not_valid));
            }
        });
        // Dots cycle from none to three, since count % 4 builds that many NUL chars and each
        // becomes '.'; for example, count 6 gives 6 % 4 = 2, so "..".
        viewModel.getTimeLivData().observe(this, count -> sending.setText(
                LocaleUtils.getInstance().getString(R.string.report_sending) + new String(new char[(int) (count % 4)]).replace('\0', '.')));
        viewModel.getResponseLiveData().observe(this, success -> {
            // Stopped before the form is restored so the label stops updating.
            viewModel.stopTimer();
            setSending(false);
            Toast.makeText(this, LocaleUtils.getInstance().getString(success
                    ? R.string.report_sent_message : R.string.report_failed_message), Toast.LENGTH_LONG).show();
            // On failure the screen stays open with the button enabled again, so the user can
            // retry.
            if (success) {
                finish();
            }
        });
        // The e-mail is trimmed before validation.
        send.setOnClickListener(v -> viewModel.validateEmail(email.getText().toString().trim()));
    }

    private void setSending(boolean isSending) {
        // Disabling the button keeps a second send from starting while one is in progress.
        send.setEnabled(!isSending);
        progress.setVisibility(isSending ? View.VISIBLE : View.GONE);
        sending.setVisibility(isSending ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.report_problem_title));
    }

    @Override
    protected void onDestroy() {
        // Keeps the timer from ticking after the screen is gone.
        viewModel.stopTimer();
        super.onDestroy();
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }
}
