/*
 * Subclasses call get or fetch with a key and a ModelRequest. fetch marks the key pending and
 * sends the request. When the answer comes, a non-null model is cached, onFetched runs, and that
 * key's listeners are told on the main thread. get returns only what is already cached, so a first
 * call gives null and the model reaches the caller through onModelFetched. The listener map, the
 * pending set, the last-request map and the cache are guarded by the instance lock, while requests
 * and listener calls run outside it.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.SollavoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache of models, each under a notification key, with the listeners of each key. A getter
 * returns what is cached and fetches when nothing is (or when asked to refresh); the result is
 * announced under the key, on the main thread.
 */
public abstract class DataStore {

    public interface ModelsListener {
        void onModelFetched(String key, Object model);

        void onModelFetchFailed(String key, Throwable error);
    }

    /**
     * Listener lists by key. A listener is added at most once per key.
     */
    private final Map<String, List<ModelsListener>> _listeners = new HashMap<>();
    /**
     * The last request made for each key, kept for resend.
     */
    private final Map<String, ModelRequest> _lastRequests = new HashMap<>();
    /**
     * Keys that have a request out. This set is what stops duplicate fetches.
     */
    private final Set<String> _pending = new HashSet<>();
    protected final Map<String, Model> _cache = new HashMap<>();

    protected static SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences("sollavo_data_store", Context.MODE_PRIVATE);
    }

    public synchronized void registerListener(ModelsListener listener, String key) {
        List<ModelsListener> listeners = _listeners.get(key);
        if (listeners == null) {
            listeners = new ArrayList<>();
            _listeners.put(key, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterListener(ModelsListener listener, String key) {
        List<ModelsListener> listeners = _listeners.get(key);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void registerListeners(ModelsListener listener, String... keys) {
        for (String key : keys) {
            registerListener(listener, key);
        }
    }

    public void unregisterListeners(ModelsListener listener, String... keys) {
        for (String key : keys) {
            unregisterListener(listener, key);
        }
    }

    /**
     * Sends again the last request made for key.
     */
    public void resend(String key) {
        ModelRequest last;
        synchronized (this) {
            last = _lastRequests.get(key);
        }
        if (last != null) {
            // Sent as a refresh, so it goes out even while a request for the key is still pending.
            fetch(key, last.copyFresh(), true);
        }
    }

    protected synchronized Model cached(String key) {
        return _cache.get(key);
    }

    /**
     * The cached model of key; fetches it with request when none is cached or on refresh.
     */
    protected Model get(String key, boolean refresh, ModelRequest request) {
        Model model = cached(key);
        // On refresh, the cached model is still returned while the new one is fetched.
        if (model == null || refresh) {
            fetch(key, request, refresh);
        }
        return model;
    }

    /**
     * Sends request for key, unless one is already out and this is no refresh.
     */
    protected void fetch(String key, ModelRequest request, boolean refresh) {
        fetch(key, key, request, refresh);
    }

    /**
     * As fetch, caching under key and announcing under notifyKey.
     */
    protected void fetch(final String key, final String notifyKey, ModelRequest request, boolean refresh) {
        synchronized (this) {
            // Without refresh, a fetch while another is out is dropped: it neither sends nor
            // replaces the last request. A refresh goes out anyway, and whichever answer arrives
            // first clears the pending mark.
            if (!refresh && _pending.contains(key)) {
                return;
            }
            _pending.add(key);
            _lastRequests.put(key, request);
        }
        // The request is sent outside the lock, so a slow send does not hold up other callers of
        // this store.
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                synchronized (DataStore.this) {
                    _pending.remove(key);
                    // A null model is not cached, so the next get fetches again. Listeners still
                    // receive onModelFetched with null.
                    if (model != null) {
                        _cache.put(key, model);
                    }
                }
                // onFetched runs on the thread that delivered the answer, before any listener is
                // told.
                onFetched(key, request, model);
                notifyFetched(notifyKey, model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String response) {
                synchronized (DataStore.this) {
                    _pending.remove(key);
                }
                notifyFailed(notifyKey, error);
            }
        });
    }

    /**
     * Called before the listeners hear of a fetched model.
     */
    protected void onFetched(String key, ModelRequest request, Model model) {
    }

    private synchronized List<ModelsListener> listenersOf(String key) {
        List<ModelsListener> listeners = _listeners.get(key);
        // Returns a copy, so a listener can register or unregister from inside its callback
        // without disturbing the loop.
        return listeners != null ? new ArrayList<>(listeners) : new ArrayList<ModelsListener>();
    }

    protected void notifyFetched(final String key, final Object model) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                for (ModelsListener listener : listenersOf(key)) {
                    listener.onModelFetched(key, model);
                }
            }
        });
    }

    protected void notifyFailed(final String key, final Throwable error) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                for (ModelsListener listener : listenersOf(key)) {
                    listener.onModelFetchFailed(key, error);
                }
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        // On the main thread, listeners are called at once, before notify returns. From any other
        // thread they run later, through a posted Handler message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
