// Stand-in for FirebaseUI Database (see SnapshotParser): a RecyclerView adapter over the children
// of a query. While listening it follows the query's data; new children at the end are announced
// as insertions, any other change as a change of the whole list.
package com.firebase.ui.database;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a query's children as list rows: startListening attaches one value listener, each snapshot
 * replaces the parsed items and their keys, and stopListening detaches it and empties the list.
 */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final FirebaseRecyclerOptions<T> options;
    private final List<String> keys = new ArrayList<>();
    private final List<T> items = new ArrayList<>();
    private boolean listening;

    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            List<String> newKeys = new ArrayList<>();
            List<T> newItems = new ArrayList<>();
            for (DataSnapshot child : snapshot.getChildren()) {
                newKeys.add(child.getKey());
                newItems.add(options.parser.parseSnapshot(child));
            }
            boolean appended = newKeys.size() > keys.size() && newKeys.subList(0, keys.size()).equals(keys);
            int oldSize = keys.size();
            keys.clear();
            keys.addAll(newKeys);
            items.clear();
            items.addAll(newItems);
            if (appended) {
                notifyItemRangeInserted(oldSize, newKeys.size() - oldSize);
            } else {
                notifyDataSetChanged();
            }
        }

        // A cancelled query is dropped silently here, unlike FirebaseUI, whose adapter passes the
        // error to its overridable onError.
        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
            options.query.addValueEventListener(listener);
        }
    }

    public void stopListening() {
        if (listening) {
            listening = false;
            options.query.removeEventListener(listener);
            keys.clear();
            items.clear();
            notifyDataSetChanged();
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);
}
