/*
 * Base of every API call: subclasses supply a request type, optional args and a factory for the
 * reply model. getRequestParams builds the JSON body once and caches it. send() posts that body on
 * a pooled worker thread and moves every outcome back to the main thread. HTTP and I/O failures go
 * straight to the handler's onFailure. A received body is handed to ModelRequestAsyncHandler,
 * whose listener forwards success or refusal to the handler. Because the body is cached,
 * re-sending the same object repeats the same clientId and station; copyFresh gives a new request
 * whose body is built again.
 */
package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.asynctasks.ModelRequestAsyncHandler;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call of the app's JSON API: POST <base>/api with {request, clientId, applet, platform,
 * appVersion, args}. The call runs on a worker thread; ModelRequestAsyncHandler reads the reply
 * and the handler hears of it on the main thread. Without a handler the request is
 * fire-and-forget.
 */
public abstract class ModelRequest {

    private static final String API_PATH = "/api";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One OkHttpClient is shared by every request, so connections are pooled across calls.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * The cached pool grows a thread whenever all threads are busy and reuses idle ones. Each
     * send() is one task on it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Set by subclasses such as ShowsRequest and read back through getSourceValue.
     */
    protected String _sourceValue;
    /**
     * Filled on the first call to getRequestParams and never rebuilt. Later changes to the client
     * id or the current station do not reach this request object.
     */
    protected JSONObject _params;
    /**
     * Read on the main thread only when a result arrives. With no handler, the outcome is logged
     * on failure and otherwise dropped.
     */
    private ResponseHandler _handler;

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable error, String response);
    }

    /**
     * Every subclass here returns a new instance with the same inputs, so the copy has no cached
     * body and no handler.
     */
    public abstract ModelRequest copyFresh();

    /**
     * Subclasses whose reply carries nothing to keep return null.
     */
    public abstract Model createModel(JSONObject data) throws JSONException;

    protected abstract String getRequestType();

    protected abstract JSONObject getRequestArguments();

    public String getSourceValue() {
        return _sourceValue;
    }

    public ResponseHandler getHandler() {
        return _handler;
    }

    public void setHandler(ResponseHandler handler) {
        _handler = handler;
    }

    /**
     * The request body; args get the current station unless the request names one.
     */
    protected JSONObject getRequestParams() {
        if (_params == null) {
            JSONObject params = new JSONObject();
            try {
                // Before this installation is registered there may be no client model. The
                // clientId is then sent as an empty string.
                ClientModel client = SollavoDataStore.getInstance().getClientModel(false);
                params.put("request", getRequestType());
                params.put("clientId", client != null ? client.getClientId() : "");
                params.put("applet", AppConfigDataStore.getInstance().getAppletID());
                params.put("platform", "android");
                params.put("appVersion", Utils.getVersionName());
                JSONObject args = getRequestArguments();
                if (args == null) {
                    args = new JSONObject();
                }
                // A station named by the subclass wins. CurrentShowRequest("s1") keeps s1, while
                // ChartUsersRequest gets the current station id.
                if (!args.has("stationId")) {
                    args.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
                }
                params.put("args", args);
            } catch (JSONException e) {
                // The params filled before the failure are still cached below and sent as they
                // are.
                Logger.logE("ModelRequest: failed building params", e);
            }
            _params = params;
        }
        return _params;
    }

    public void send(ResponseHandler handler) {
        setHandler(handler);
        send();
    }

    public void send() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so that a failing HTTP status can still pass the reply
                // body to onFailure.
                String content = "";
                // The body is built here, on the worker thread, the first time the request is
                // sent. Values that the arguments read are taken at that moment, not at
                // construction.
                try {
                    Request request = new Request.Builder()
                            .url(SollavoClient.getAbsoluteUrl(API_PATH))
                            .post(RequestBody.create(getRequestParams().toString(), JSON))
                            .build();
                    try (Response response = httpClient.newCall(request).execute()) {
                        // The body is read before the status check so an error page is kept for
                        // the handler. try-with-resources closes the response on both paths.
                        content = response.body() != null ? response.body().string() : "";
                        if (!response.isSuccessful()) {
                            // Turns any non-2xx status into a failure: a 500 gives "HTTP 500",
                            // with the error body passed along as the response.
                            throw new IOException("HTTP " + response.code());
                        }
                    }
                } catch (final IOException e) {
                    Logger.logE("ModelRequest: " + getRequestType() + " failed", e);
                    final String errorContent = content;
                    // The handler is looked up when this runs on the main thread, not when the
                    // failure happens.
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_handler != null) {
                                _handler.onFailure(ModelRequest.this, e, errorContent);
                            }
                        }
                    });
                    // Returning here keeps a failed call from also reaching the parsing step
                    // below.
                    return;
                }
                final String result = content;
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is parsed by ModelRequestAsyncHandler, which is started from
                        // the main thread and reports back through listener.
                        new ModelRequestAsyncHandler(ModelRequest.this, result, listener).execute(result);
                    }
                });
            }
        });
    }

    /**
     * Bridges ModelRequestAsyncHandler to the caller's handler. Each outcome is dropped when no
     * handler is set.
     */
    private final ModelRequestAsyncHandler.RequestResultListener listener = new ModelRequestAsyncHandler.RequestResultListener() {
        @Override
        public void onSuccess(ModelRequest request, Model model) {
            if (_handler != null) {
                _handler.onSuccess(request, model);
            }
        }

        @Override
        public void onFailed(ModelRequest request, String content) {
            if (_handler != null) {
                // A refusal becomes an Exception naming the request type and the reply, and a null
                // reply is passed on as "".
                _handler.onFailure(request, new Exception(getRequestType() + " refused: " + content), content != null ? content : "");
            }
        }

        @Override
        public Model getModel() {
            return null;
        }
    };

    private static void onMainThread(Runnable runnable) {
        // Each call makes a new Handler on the main looper. Posts made from one thread run in the
        // order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
