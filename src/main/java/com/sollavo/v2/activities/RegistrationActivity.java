/*
 * Builds a RegistrationViewModel over a RegistrationRepository and mirrors its LiveData in the
 * form: which social buttons and the skip button show, whether the sign-up fields show, validation
 * errors, the registration outcome, error messages, the storage permission and the picked picture.
 * Clicks, activity results and permission results all go to the view model. Submitting first
 * validates the fields, and only an empty error map leads on to the e-mail authorisation. A
 * successful registration finishes with RESULT_OK; skipping finishes with RESULT_CANCELED.
 */
package com.sollavo.v2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.models.RegistrationViewModel;
import com.sollavo.v2.presenters.repository.RegistrationRepository;
import com.sollavo.v2.presenters.repository.RegistrationRepository.EmailType;
import com.sollavo.v2.presenters.repository.RegistrationRepository.LoginType;
import com.sollavo.v2.presenters.repository.RegistrationRepository.ValidationResponse;
import com.bralevio.v2.rc.R;

import java.util.Map;

/**
 * Sign in or sign up: with Facebook, Google or Twitter (the buttons the station's features allow)
 * or with e-mail and password (sign-up adds the name and an optional picture). A registration the
 * server accepts ends the screen with RESULT_OK and the app's package in the result.
 */
public class RegistrationActivity extends TrackableActivity implements View.OnClickListener {
    /**
     * Created in onCreate and destroyed in onDestroy.
     */
    private RegistrationViewModel viewModel;
    private EditText name, surname, email, password, repeatPassword;
    private ImageView picture;
    private TextView switchType;
    /**
     * Mirrors the last type the e-mail type LiveData delivered; it starts as SIGN_IN and is pushed
     * to the view model at the end of onCreate.
     */
    private EmailType emailType = EmailType.SIGN_IN;
    /**
     * Reset on each picture tap so the storage permission is requested at most once per tap.
     */
    private boolean permissionAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        name = findViewById(R.id.registration_name);
        surname = findViewById(R.id.registration_surname);
        email = findViewById(R.id.registration_email);
        password = findViewById(R.id.registration_password);
        repeatPassword = findViewById(R.id.registration_repeat_password);
        picture = findViewById(R.id.registration_picture);
        switchType = findViewById(R.id.registration_switch_type);
        // All seven clickable views share onClick, which tells them apart by id.
        for (int id : new int[]{R.id.registration_facebook, R.id.registration_google, R.id.registration_twitter,
                R.id.registration_submit, R.id.registration_skip, R.id.registration_switch_type, R.id.registration_picture}) {
            findViewById(id).setOnClickListener(this);
        }
        // Translates every text and hint inside the form before the view model sets any dynamic
        // text.
        localise(findViewById(R.id.registration_form));

        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // Client features may be null and are passed to the repository as they are.
        viewModel = new RegistrationViewModel(new RegistrationRepository(RegistrationManager.getInstance(this), features));
        observe();
        viewModel.setupSocialNetworks(this);
        viewModel.checkForButtonsVisibility();
        // personalised mode needs a signed-in user, so the user can't skip there
        viewModel.setSkipAvailable(features == null || !features.isPersonalizedMode());
        // Pushes the starting type so the observer sets the sign-up fields and the switch text.
        viewModel.changeEmailType(emailType);
    }

    /**
     * Walks the view tree recursively: each TextView, including EditText and Button subclasses,
     * has its text and hint run through LocaleUtils; ViewGroups are descended; any other view is
     * left as is.
     */
    private void localise(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setText(LocaleUtils.getInstance().getString(text.getText()));
            text.setHint(LocaleUtils.getInstance().getString(text.getHint()));
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                localise(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void observe() {
        viewModel.getSocialVisibilityLiveData().observe(this, visible -> {
            // A type missing from the map, or mapped to null, counts as hidden.
            show(R.id.registration_facebook, Boolean.TRUE.equals(visible.get(LoginType.FACEBOOK)));
            show(R.id.registration_google, Boolean.TRUE.equals(visible.get(LoginType.GOOGLE)));
            show(R.id.registration_twitter, Boolean.TRUE.equals(visible.get(LoginType.TWITTER)));
        });
        viewModel.getSkipLiveData().observe(this, available -> show(R.id.registration_skip, available));
        viewModel.getEmailTypeLiveData().observe(this, type -> {
            // Stored so that the switch click toggles relative to the type currently shown.
            emailType = type;
            boolean signUp = type == EmailType.SIGN_UP;
            show(R.id.registration_name, signUp);
            show(R.id.registration_surname, signUp);
            show(R.id.registration_repeat_password, signUp);
            show(R.id.registration_picture, signUp);
            // In sign-up mode the switch offers the existing-account text, otherwise the
            // new-account text.
            switchType.setText(LocaleUtils.getInstance().getString(signUp ? R.string.registration_have_account
                    : R.string.registration_new_account));
        });
        viewModel.getValidationLiveData().observe(this, this::showValidation);
        viewModel.getRegistrationLiveData().observe(this, registered -> {
            if (registered) {
                // The result intent carries only this app's package name.
                setResult(Activity.RESULT_OK, new Intent().setPackage(getPackageName()));
                finish();
            } else {
                Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.registration_failed),
                        Toast.LENGTH_LONG).show();
            }
        });
        viewModel.getErrorUserLiveData().observe(this, error -> Toast.makeText(this, error, Toast.LENGTH_LONG).show());
        // Granted opens the system picker for images under IMAGE_RESULT; not granted asks for
        // READ_EXTERNAL_STORAGE, whose answer comes back through onRequestPermissionsResult to the
        // view model.
        viewModel.getPermissionLiveData().observe(this, granted -> {
            if (granted) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                        RegistrationRepository.IMAGE_RESULT);
            } else if (!permissionAsked) {
                // asked once per picture tap: a refusal ends here
                permissionAsked = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        RegistrationRepository.PERMISSION_REQUEST_CODE);
            }
        });
        viewModel.imageLiveData().observe(this, picture::setImageBitmap);
    }

    private void show(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each field gets its own error, and a field missing from the map gets null, which clears an
     * earlier error.
     */
    private void showValidation(Map<ValidationResponse, String> errors) {
        name.setError(errors.get(ValidationResponse.USER_NAME));
        surname.setError(errors.get(ValidationResponse.USER_SENAME));
        email.setError(errors.get(ValidationResponse.USER_EMAIL));
        password.setError(errors.get(ValidationResponse.USER_PASSWORD));
        repeatPassword.setError(errors.get(ValidationResponse.USER_REPEAT_PASS));
        // An empty map means every field passed, so the authorisation runs only after a clean
        // validation.
        if (errors.isEmpty()) {
            viewModel.makeEmailAuthorization();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.registration_facebook) {
            viewModel.handleFacebookClick(this);
        } else if (id == R.id.registration_google) {
            Intent signIn = viewModel.getGoogleIntent();
            if (signIn != null) {
                startActivityForResult(signIn, RegistrationRepository.RC_SIGN_IN);
            }
        } else if (id == R.id.registration_twitter) {
            viewModel.handleTwitterClick(this);
        } else if (id == R.id.registration_switch_type) {
            // Flips between SIGN_IN and SIGN_UP; the observer then updates emailType and the
            // views.
            viewModel.changeEmailType(emailType == EmailType.SIGN_IN ? EmailType.SIGN_UP : EmailType.SIGN_IN);
        } else if (id == R.id.registration_picture) {
            permissionAsked = false;
            viewModel.checkForReadPermission();
        } else if (id == R.id.registration_submit) {
            // Names and e-mail are trimmed, but both passwords are passed as typed, so their
            // spaces count.
            viewModel.makeValidation(name.getText().toString().trim(), surname.getText().toString().trim(),
                    email.getText().toString().trim(), password.getText().toString(), repeatPassword.getText().toString());
        } else if (id == R.id.registration_skip) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including Google sign-in under RC_SIGN_IN and the picked image, is left to
        // the view model to sort by request code.
        viewModel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        viewModel.handlePermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.registration_title));
    }

    @Override
    public boolean showStationSpinner() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Released before super so the view model stops work while the activity still exists.
        viewModel.destroy();
        super.onDestroy();
    }

    @Override
    protected RecyclerView getScrollView() {
        // No list scrolls on this screen.
        return null;
    }
}
