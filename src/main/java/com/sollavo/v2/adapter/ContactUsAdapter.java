/*
 * Shows a list of contact options, each with a logo and a caption, and passes each tap to a
 * listener as the item's ContactType. onBind stores the item's id as the row view's tag, and
 * onClick reads it back, so the id and the click stay tied to whichever item the row shows at the
 * time.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.v2.models.mvp.GetInTouchModel;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class ContactUsAdapter extends RecyclerView.Adapter<ContactUsAdapter.ContactViewHolder> {
    Context context;
    private ArrayList<GetInTouchModel.ContactUsItem> items;
    private ContactItemClickListener clickListener;


    public ContactUsAdapter(Context context, ArrayList<GetInTouchModel.ContactUsItem> items, ContactItemClickListener listener) {
        this.context = context;
        // The list is kept by reference, not copied. Changes the caller makes to it show up on the
        // next bind, but the adapter is not notified of them.
        this.items = items;
        this.clickListener = listener;
    }


    public interface  ContactItemClickListener {
        void onItemClick(GetInTouchModel.ContactType type);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactUsAdapter.ContactViewHolder holder, int position) {
        holder.onBind(position);
    }

    @NonNull
    @Override
    public ContactUsAdapter.ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context passed to the constructor, not the parent's context.
        View itemView = LayoutInflater.from(context).inflate(R.layout.contact_us_button, parent, false);
        return new ContactViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View view;
        private AppCompatImageView contactLogo;
        private AppCompatTextView contactTitle;

        ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            contactLogo = itemView.findViewById(R.id.contact_us_logo);
            contactTitle = itemView.findViewById(R.id.contact_us_title);
        }


        public void onBind(int position) {
            GetInTouchModel.ContactUsItem item = items.get(position);
            contactLogo.setImageResource(item.getImageSource());
            contactTitle.setText(item.getCaption());
            // The tag is rewritten on every bind, so a recycled row reports its current item's id
            // and not the id of an earlier one.
            view.setTag(item.getId());
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The cast assumes the tag set in onBind is a GetInTouchModel.ContactType; any other
            // value throws ClassCastException.
            GetInTouchModel.ContactType type = (GetInTouchModel.ContactType) v.getTag();
            clickListener.onItemClick(type);
        }
    }
}
