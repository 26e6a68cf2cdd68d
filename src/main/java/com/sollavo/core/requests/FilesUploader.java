/*
 * Uploads one file (an audio record, a profile image or a text report) as a multipart form POST to
 * the upload endpoint, then reports the outcome to a listener. The public send methods turn their
 * input into a request body, store any per-type value on the instance, and call send. send runs on
 * a new background thread. There it reads the client id and station id, builds the form fields
 * that fit the Type, and executes the call. The listener is always called on that worker thread,
 * and no model is ever built from the response.
 */
package com.sollavo.core.requests;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class FilesUploader extends ModelRequest {

    /**
     * Each uploader owns its own OkHttp client, and every upload executes on it synchronously
     * inside the worker thread.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private OnResponseListener listener;
    private Type fileType;
    /**
     * The four fields below are instance state read by the worker thread: clientId and stationId
     * are filled there, while email and userId must be set by the caller before send starts.
     */
    private String clientId;
    private String stationId;
    private String email;
    private String userId;

    private static final String NAME_KEY = "file";
    private static final String TITLE_KEY = "title";
    private static final String USER_EMAIL_KEY = "email";
    private static final String CLIENT_ID_KEY = "userid";
    private static final String STATION_ID_KEY = "stationid";
    private static final String USER_ID_KEY = "user_id";
    private static final String FILE_TYPE_KEY = "type";
    private static final String USER_COMPLAINTS_KEY = "complaintDetails";
    private static final String APP_DETAILS_KEY = "deviceDetails";

    private static final String END_POINT = "/V2UploadFile.ashx";

    public FilesUploader(Type fileType, OnResponseListener listener) {
        this(listener);
        this.fileType = fileType;
    }

    private FilesUploader(OnResponseListener listener) {
        this.listener = listener;
    }

    /**
     * title becomes complaintDetails for REPORT and title for the other types; an empty title adds
     * neither field, as in sendBitmap, which passes "".
     */
    private void send(final String title, final String name, final RequestBody requestBody) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    ClientModel clientModel = SollavoDataStore.getInstance().getClientModel(false);
                    // With no client model the form still carries the field, with an empty value.
                    clientId = (clientModel != null) ? clientModel.getClientId() : "";
                    stationId = SollavoDataStore.getInstance().getCurrentStationId();

                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(CLIENT_ID_KEY, clientId)
                            .addFormDataPart(STATION_ID_KEY, stationId)
                            .addFormDataPart(NAME_KEY, name, requestBody)
                            .addFormDataPart(FILE_TYPE_KEY, fileType.keyType);

                    if (!TextUtils.isEmpty(title)) {
                        if (fileType == Type.REPORT) {
                            builder.addFormDataPart(USER_COMPLAINTS_KEY, title);
                        } else {
                            builder.addFormDataPart(TITLE_KEY, title);
                        }
                    }

                    if (fileType == Type.EMAIL_IMAGE) {
                        builder.addFormDataPart(USER_ID_KEY, userId);
                    } else if (fileType == Type.REPORT){
                        if (!TextUtils.isEmpty(email)) {
                            builder.addFormDataPart(USER_EMAIL_KEY, email);
                        }
                        // deviceDetails carries the inherited request params serialized as a
                        // string; getRequestType feeds keyType into them and getRequestArguments
                        // contributes null.
                        builder.addFormDataPart(APP_DETAILS_KEY, getRequestParams().toString());
                    }

                    RequestBody multipartBody = builder.build();

                    Request request = new Request.Builder()
                            .url(SollavoClient.getAbsoluteUrl(END_POINT))
                            .post(multipartBody)
                            .build();

                    Logger.logD("REPORT_PROBLEM: OkHttp: newCall.execute()");
                    Response response = httpClient.newCall(request).execute();

                    // Only status 200 counts as success, so any other code, even another 2xx, goes
                    // to onFailure after the message and body are logged.
                    if (response.code() == 200) {
                        Logger.logD("REPORT_PROBLEM: Status code 200. OK");
                        listener.onSuccess(response);
                    } else {
                        String responseMessage = response.message();
                        String responseBody = response.body().string();
                        Logger.logD("REPORT_PROBLEM: Failed to send report. Response code: " + response.code() + "\n RESPONSE MESSAGE: " + responseMessage + "\n RESPONSE BODY:" + responseBody);
                        listener.onFailure();
                    }
                } catch (Exception e) {
                    Logger.logD("REPORT_PROBLEM: Failed to send report ERROR: " + e);
                    e.printStackTrace();
                    listener.onFailure();
                }
            }
        }).start();
    }

    /**
     * Reads one column of the first row that the content resolver returns for the uri. It returns
     * "" when the cursor is null, has no rows or the lookup throws, so callers test with
     * TextUtils.isEmpty.
     */
    private String getCursorFieldFromUri(Uri uri, String fieldName) {
        Cursor cursor = null;
        try {
            Context context = SollavoApplication.getAppContext();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                int columnIndex = cursor.getColumnIndexOrThrow(fieldName);
                cursor.moveToFirst();
                String val = cursor.getString(columnIndex);
                cursor.close();
                return val;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Reads the image into memory before send is called, so the stream can be closed right after
     * the background thread starts.
     */
    public void sendBitmap(Uri uri, String userId) throws IOException {
        this.userId = userId;
        Context context = SollavoApplication.getAppContext();
        InputStream iStream = context.getContentResolver().openInputStream(uri);
        if (iStream != null) {
            try {
            // Read to the end: available() and a single read() may see only part of the image
            // (or none of it, for a stream a content provider pipes).
            byte[] inputData = Okio.buffer(Okio.source(iStream)).readByteArray();
            int inputDataBytes = inputData.length;

            String realMimeType = getCursorFieldFromUri(uri, MediaStore.Images.ImageColumns.MIME_TYPE);
            MediaType mediaType = TextUtils.isEmpty(realMimeType)
                    ? fileType.type
                    : MediaType.parse(realMimeType);
            RequestBody requestBody = RequestBody.create(mediaType, inputData, 0, inputDataBytes);
            String name = getCursorFieldFromUri(uri, MediaStore.Images.ImageColumns.DISPLAY_NAME);
            send("", name, requestBody);

            } finally {
                iStream.close();
            }
        }
    }

    /**
     * The file body uses the Type's default media type, for example audio/mpeg for RECORD, and the
     * record title is sent as the title field.
     */
    public void sendRecord(String filePath, String recordTitle) {
        File file = new File(filePath);
        RequestBody requestBody = RequestBody.create(fileType.type, file);
        send(recordTitle, file.getName(), requestBody);
    }

    public void sendReport(String filePath, String email, String text) {
        File file = new File(filePath);
        RequestBody requestBody = RequestBody.create(fileType.type, file);
        // email must be stored before send, because the worker thread reads it when it builds the
        // form.
        this.email = email;
        send(text, file.getName(), requestBody);
    }

    /**
     * An upload cannot be re-created as a fresh request, so this returns null.
     */
    @Override
    public ModelRequest copyFresh() {
        return null;
    }

    /**
     * The response goes to the listener as it came, so no model is built here.
     */
    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return null;
    }

    @Override
    protected String getRequestType() {
        return fileType.keyType;
    }

    @Override
    protected JSONObject getRequestArguments() {
        return null;
    }

    /**
     * Both callbacks arrive on the upload's background thread, not on the caller's thread.
     */
    public interface OnResponseListener {
        void onSuccess(Response result);
        void onFailure();
    }

    /**
     * Each constant pairs the form type value with the default media type used for its file body.
     */
    public enum Type {
        RECORD("shoutout", MediaType.parse("audio/mpeg")),
        EMAIL_IMAGE("profileImage", MediaType.parse("image/*")),
        REPORT("logReport", MediaType.parse("text/plain"));

        MediaType type;
        String keyType;

        Type(String keyType, MediaType type) {
            this.keyType = keyType;
            this.type = type;
        }
    }
}
