// Stand-in for FirebaseUI Database (see SnapshotParser): what a FirebaseRecyclerAdapter shows.
package com.firebase.ui.database;

import com.google.firebase.database.Query;

/**
 * Carries the query and parser that a FirebaseRecyclerAdapter listens to and applies to each
 * child.
 */
public class FirebaseRecyclerOptions<T> {
    final Query query;
    final SnapshotParser<T> parser;

    private FirebaseRecyclerOptions(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    public static class Builder<T> {
        private Query query;
        private SnapshotParser<T> parser;

        public Builder<T> setQuery(Query query, SnapshotParser<T> parser) {
            this.query = query;
            this.parser = parser;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            return new FirebaseRecyclerOptions<>(query, parser);
        }
    }
}
