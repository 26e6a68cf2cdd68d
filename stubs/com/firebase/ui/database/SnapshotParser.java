// Stand-in for FirebaseUI Database (its AAR is served, but its POM imports a firebase-bom that no
// registry serves, so Maven cannot take it as a dependency): turns a snapshot into a model.
package com.firebase.ui.database;

import com.google.firebase.database.DataSnapshot;

public interface SnapshotParser<T> {
    T parseSnapshot(DataSnapshot snapshot);
}
