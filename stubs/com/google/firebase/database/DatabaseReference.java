// Stand-in for the Firebase Realtime Database: a location in the store.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Unlike the real client, setValue applies the write and notifies listeners before it returns, and
 * it always completes without error.
 */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static int pushCounter;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : Arrays.asList(pathString.split("/"))) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /**
     * A child with a new key; keys made later sort after earlier ones.
     */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(path, DataSnapshot.toData(value));
        if (listener != null) {
            listener.onComplete(null, this);
        }
    }

    public void removeValue() {
        database.write(path, null);
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
        lastPushTime = now;
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            key.append(PUSH_CHARS.charAt((int) ((now >>> (6 * i)) & 63)));
        }
        for (int i = 3; i >= 0; i--) {
            key.append(PUSH_CHARS.charAt((pushCounter >>> (6 * i)) & 63));
        }
        for (int i = 0; i < 8; i++) {
            key.append(PUSH_CHARS.charAt(RANDOM.nextInt(64)));
        }
        return key.toString();
    }
}
