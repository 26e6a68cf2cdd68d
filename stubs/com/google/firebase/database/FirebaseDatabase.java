// Stand-in for the Firebase Realtime Database (firebase-database is not served by any package
// registry): a small working store in this process. It keeps a tree of values (the chat keeps one
// node of messages per station), writes plain objects as maps of their getters, and tells every
// listener whose location changed, on the main thread, as the real client does. While offline
// (goOffline) the events are held and delivered on goOnline.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Runnable> held = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean online = true;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public synchronized void goOffline() {
        online = false;
    }

    public synchronized void goOnline() {
        online = true;
        for (Runnable event : held) {
            mainHandler.post(event);
        }
        held.clear();
    }

    synchronized void addListener(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        registrations.add(registration);
        deliver(registration);
    }

    synchronized void removeListener(ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener) {
                registration.removed = true;
                registrations.remove(registration);
            }
        }
    }

    /**
     * Sets (or, with null, deletes) the value at the path, then tells the listeners above and
     * below it.
     */
    synchronized void write(List<String> path, Object value) {
        Map<String, Object> node = root;
        for (int i = 0; i < path.size() - 1; i++) {
            Object child = node.get(path.get(i));
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                node.put(path.get(i), child);
            }
            //noinspection unchecked
            node = (Map<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            node.remove(last);
        } else {
            node.put(last, value);
        }
        pruneEmpty(root);
        for (Registration registration : new ArrayList<>(registrations)) {
            if (related(registration.query.path, path)) {
                deliver(registration);
            }
        }
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static boolean pruneEmpty(Map<String, Object> node) {
        for (Object key : new ArrayList<>(node.keySet())) {
            Object child = node.get(key);
            //noinspection unchecked
            if (child instanceof Map && pruneEmpty((Map<String, Object>) child)) {
                node.remove(key);
            }
        }
        return node.isEmpty();
    }

    private static boolean related(List<String> a, List<String> b) {
        int common = Math.min(a.size(), b.size());
        return a.subList(0, common).equals(b.subList(0, common));
    }

    /**
     * Sends the query's current data to the listener unless it is what the listener saw last.
     */
    private void deliver(final Registration registration) {
        final DataSnapshot snapshot = registration.query.snapshot();
        String content = String.valueOf(snapshot.getValue());
        if (registration.delivered && content.equals(registration.lastContent)) {
            return;
        }
        registration.delivered = true;
        registration.lastContent = content;
        if (registration.once) {
            registrations.remove(registration);
        }
        Runnable event = new Runnable() {
            @Override
            public void run() {
                if (!registration.removed || registration.once) {
                    registration.listener.onDataChange(snapshot);
                }
            }
        };
        if (online) {
            mainHandler.post(event);
        } else {
            held.add(event);
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean delivered, removed;
        String lastContent;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
