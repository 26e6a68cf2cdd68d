package com.clockbyte.admobadapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.v2.viewholder.GenericViewHolder;

/**
 * Base of the app's list adapters: subclasses make the row views and bind them by position; a
 * row gets a plain GenericViewHolder unless the subclass makes its own.
 */
public abstract class RecyclerViewAdapterBase extends RecyclerView.Adapter<GenericViewHolder> {

    protected abstract View onCreateItemView(ViewGroup parent, int viewType);

    protected abstract void onBindView(@NonNull GenericViewHolder holder, int position);

    public abstract Object getItem(int position);

    @NonNull
    @Override
    public GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GenericViewHolder(onCreateItemView(parent, viewType));
    }

    @Override
    public void onBindViewHolder(@NonNull GenericViewHolder holder, int position) {
        onBindView(holder, position);
    }
}
