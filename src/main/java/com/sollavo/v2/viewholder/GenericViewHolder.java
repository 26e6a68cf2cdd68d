package com.sollavo.v2.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder of the list adapters built on RecyclerViewAdapterBase. Holders that show a model
 * override onBindView; the adapter hands each row its item and whether it is the last one.
 */
public class GenericViewHolder<T> extends RecyclerView.ViewHolder {

    public GenericViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void onBindView(T item, boolean isFeatured) {
    }
}
