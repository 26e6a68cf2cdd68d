/*
 * Stores the sign-in type and email in a private preferences file. isRegistered and the
 * isRegisteredFrom checks only read the stored type, so a user counts as registered from a
 * successful register call until forgetRegistration clears both entries. register builds a JSON
 * body from its arguments and sends it as a RegistrationRequest. Only on success does it write the
 * type and email, before calling the listener. The sign-in screen is opened by class name, through
 * the application context the singleton keeps.
 */
package com.sollavo.core.clients;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.RegistrationRequest;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's sign-in: registers the user with the server and remembers how they signed in.
 */
public class RegistrationManager {

    public interface RegistrationListener {
        void onRegistered(boolean success);
    }

    private static final String TYPE_PREF = "registration_type", EMAIL_PREF = "registration_email";
    private static RegistrationManager instance;
    private static final String REGISTRATION_SCREEN = "com.sollavo.v2.activities.RegistrationActivity";
    private final Context context;
    private final SharedPreferences prefs;

    public static synchronized RegistrationManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds an activity. The
            // context passed on later calls is ignored.
            instance = new RegistrationManager(context.getApplicationContext());
        }
        return instance;
    }

    private RegistrationManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("sollavo_registration", Context.MODE_PRIVATE);
    }

    public boolean isRegistered() {
        // Any stored type counts as registered, even one that none of the four checks below match.
        return prefs.getString(TYPE_PREF, null) != null;
    }

    public boolean isRegisteredFromFacebook() {
        return "facebook".equals(prefs.getString(TYPE_PREF, null));
    }

    public boolean isRegisteredFromTwitter() {
        return "twitter".equals(prefs.getString(TYPE_PREF, null));
    }

    public boolean isRegisteredFromGoogle() {
        return "google".equals(prefs.getString(TYPE_PREF, null));
    }

    public boolean isRegisteredFromEmail() {
        return "email".equals(prefs.getString(TYPE_PREF, null));
    }

    public String getUserEmail() {
        // Returns an empty string, not null, when no email was stored.
        return prefs.getString(EMAIL_PREF, "");
    }

    /**
     * The sign-in screen (RegistrationActivity).
     */
    public Intent getRegistrationIntent() {
        // The activity is named by a string, so a class missing from the app only shows up when
        // the intent is started.
        return new Intent().setClassName(context, REGISTRATION_SCREEN);
    }

    /**
     * Opens the sign-in screen; without an activity it starts in a new task.
     */
    public void showRegistrationForm(Activity activity) {
        if (activity != null) {
            activity.startActivity(getRegistrationIntent());
        } else {
            // On Android, starting an activity from a non-activity context needs
            // FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(getRegistrationIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void forgetRegistration() {
        prefs.edit().remove(TYPE_PREF).remove(EMAIL_PREF).apply();
    }

    public void register(String type, String email, String token, String firstName, String lastName, String picture,
                         RegistrationListener listener) {
        // Sends no accountAction.
        register(type, email, token, firstName, lastName, picture, null, listener);
    }

    /**
     * type: facebook, twitter, google, email or unknown; accountAction: login or register. The
     * user counts as registered once the server accepts.
     */
    public void register(final String type, final String email, String token, String firstName, String lastName,
                         String picture, String accountAction, final RegistrationListener listener) {
        JSONObject args = new JSONObject();
        try {
            args.put("type", type);
            args.put("email", email);
            args.put("token", token);
            args.put("firstName", firstName);
            args.put("lastName", lastName);
            args.put("picture", picture);
            // org.json drops a key whose put value is null, so null arguments are left out of the
            // body instead of being sent as null.
            args.put("accountAction", accountAction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RegistrationRequest(args).send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // type and email are final so the callback can store them. Nothing is saved when
                // the server refuses.
                prefs.edit().putString(TYPE_PREF, type).putString(EMAIL_PREF, email).apply();
                // The listener is called without a null check, so callers must pass one.
                listener.onRegistered(true);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String response) {
                Logger.logE("RegistrationManager: registration refused", error);
                listener.onRegistered(false);
            }
        });
    }
}
