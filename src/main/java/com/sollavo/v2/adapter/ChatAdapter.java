/*
 * Shows chat messages from a Firebase query in a RecyclerView and styles each one by who wrote it:
 * the local user, the current station, or anyone else. getItemViewType sorts each message into one
 * of those three types, onCreateViewHolder picks a layout from the type, and the holder keeps the
 * type to choose bubble drawables and text colors. When binding, the holder looks at the items at
 * position - 1 and position + 1. From them it decides whether the bubble ends a run of messages by
 * one author, and whether to show the avatar and the author's name.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatAdapter extends FirebaseRecyclerAdapter<ChatMessage, ChatAdapter.MessageViewHolder> {

  /**
   * These three values need only differ from each other. They serve both as RecyclerView view
   * types and as keys for the style switches in the holder.
   */
  private static final int OWNER_IDENTIFIER = 148;
  private static final int SENDER_IDENTIFIER = 0;
  private static final int WORLD_IDENTIFIER = 1;

  public ChatAdapter(@NonNull FirebaseRecyclerOptions options) {
    super(options);
  }

  @Override
  public int getItemViewType(int position) {
    ChatMessage msg = getItem(position);
    String senderName = PreferenceSettings.getInstance().getUserName();
    // The station comparison is case-insensitive because both sides are lowercased. A message
    // whose getUser() returns null would throw here.
    String addresserName =  msg.getUser().toLowerCase();

    // The user-name check is case-sensitive and is tested first, so a message whose author matches
    // both the user name and the station name is styled as the user's own.
    boolean hasSenderId = TextUtils.equals(senderName, msg.getUser());
    boolean isOwner = TextUtils.equals(addresserName, SollavoDataStore.getInstance().getCurrentStationName().toLowerCase());

    if (hasSenderId) {
      return SENDER_IDENTIFIER;
    } else if (isOwner) {
      return OWNER_IDENTIFIER;
    } else {
      return WORLD_IDENTIFIER;
    }
  }

  @Override
  protected void onBindViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull ChatMessage model) {
    holder.onBind(model, position);
  }

  @NonNull
  @Override
  public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Only the user's own messages get a separate layout. Station and other messages share
    // message_layout and differ only in the bubble and colors chosen at bind time.
    int messageView = viewType == SENDER_IDENTIFIER ? R.layout.my_message_layout : R.layout.message_layout;
    View view = LayoutInflater.from(parent.getContext()).inflate(messageView, parent, false);
    return new MessageViewHolder(view, viewType);
  }

  class MessageViewHolder extends RecyclerView.ViewHolder {
    TextView message;
    TextView userName;
    TextView time;
    ImageView avatar;
    /**
     * Fixed at creation. RecyclerView reuses a holder only for the same view type, so this stays
     * correct across rebinds.
     */
    int senderType;
    ViewGroup textHolder;

    MessageViewHolder(View itemView, int type) {
      super(itemView);
      message = itemView.findViewById(R.id.message_text);
      userName = itemView.findViewById(R.id.user_name);
      time = itemView.findViewById(R.id.message_time);
      avatar = itemView.findViewById(R.id.avatar);
      textHolder = itemView.findViewById(R.id.textHolder);
      senderType = type;
    }

    /**
     * Looks up a drawable by resource name in the app package. getIdentifier returns 0 for an
     * unknown name, and getDrawable(0) then throws Resources.NotFoundException.
     */
    private Drawable findDrawableByName(Context context, String icon) {
      Resources res = context.getResources();
      int resId = res
          .getIdentifier(icon, "drawable", context.getPackageName());

      return res.getDrawable(resId);
    }

    /**
     * isFinal picks the bubble variant for the last message in a run by one author. Each of the
     * three types has its own pair of drawables.
     */
    private int getBubbleSourceForType(int type, boolean isFinal) {
      switch (type) {
        case SENDER_IDENTIFIER:
          return isFinal ? R.drawable.bubble_background_sender_final : R.drawable.bubble_background_sender;
        case OWNER_IDENTIFIER:
          return isFinal ? R.drawable.bubble_background_owner_final : R.drawable.bubble_background_owner;
        default:
          return isFinal ? R.drawable.bubble_background_final : R.drawable.bubble_background;
      }
    }

    private int getUserNameColorForType(int type) {
      switch (type) {
        case SENDER_IDENTIFIER:
          return ContextCompat.getColor(itemView.getContext(), R.color.skip_button_bg_color);
        case OWNER_IDENTIFIER:
          return ContextCompat.getColor(itemView.getContext(), R.color.ad_button_text_color);
        default:
          return ContextCompat.getColor(itemView.getContext(), R.color.secondaryColor);
      }
    }
    private int getMessageColorForType(int type) {
      switch (type) {
        case SENDER_IDENTIFIER:
          return ContextCompat.getColor(itemView.getContext(), R.color.error_retry_text_color);
        case OWNER_IDENTIFIER:
          return ContextCompat.getColor(itemView.getContext(), R.color.ad_button_text_color);
        default:
          return ContextCompat.getColor(itemView.getContext(), R.color.black);
      }
    }
    private int getTimeColorForType(int type) {
      switch (type) {
        case SENDER_IDENTIFIER:
          return ContextCompat.getColor(itemView.getContext(), R.color.chat_sender_time_color);
        case OWNER_IDENTIFIER:
          return ContextCompat.getColor(itemView.getContext(), R.color.ad_button_text_color);
        default:
          return ContextCompat.getColor(itemView.getContext(), R.color.chat_remote_time_color);
      }
    }

    /**
     * Despite its name, curMessage holds the following item (position + 1) and stays null at the
     * last index; prevMessage stays null at index 0. Example: binding position 0 of 3 items gives
     * next = item 1 and prev = null.
     */
    void onBind(ChatMessage chatMessage, int position) {
      int crIndex = position + 1;
      ChatMessage curMessage = null;
      ChatMessage prevMessage = null;
      int dataSize = getItemCount();
      if (crIndex < dataSize) {
        curMessage = getItem(crIndex);
      }
      int pIndex = position - 1;
      if (pIndex >= 0) {
        prevMessage = getItem(pIndex);
      }

      boolean userSender = senderType == SENDER_IDENTIFIER;

      // If the next message has the same author, this one continues a run and gets the non-final
      // bubble. Its avatar is hidden for the user's own messages and for any item after the first.
      // Otherwise the bubble is final and the avatar is shown.
      if ((curMessage != null) && TextUtils.equals(chatMessage.getUser(), curMessage.getUser())) {
        textHolder.setBackgroundResource(getBubbleSourceForType(senderType, false));
        avatar.setVisibility(userSender || prevMessage != null ? View.INVISIBLE : View.VISIBLE);
      } else {
        textHolder.setBackgroundResource(getBubbleSourceForType(senderType, true));
        avatar.setVisibility(View.VISIBLE);
      }

      int userNameTextColor = getUserNameColorForType(senderType);
      int messageTextColor = getMessageColorForType(senderType);
      int timeColor = getTimeColorForType(senderType);

      userName.setTextColor(userNameTextColor);
      message.setTextColor(messageTextColor);
      time.setTextColor(timeColor);

      // When there is a previous item, the avatar visibility set above is replaced. The avatar
      // shows only on other people's messages that end a run. Example: authors A, A, B; binding
      // position 1 finds next = B, so isEndOfList is true, and prev = A, so the name is hidden.
      if (prevMessage != null) {
        boolean isEndOfList = !((curMessage != null) && TextUtils.equals(chatMessage.getUser(), curMessage.getUser()));

        int avatarVisibility = userSender || !isEndOfList ? View.INVISIBLE : View.VISIBLE;

        // Hide user name label if the previous message is from the same author
        if (TextUtils.equals(chatMessage.getUser(), prevMessage.getUser())) {
          avatar.setVisibility(avatarVisibility);
          userName.setVisibility(View.GONE);
        } else {
          userName.setVisibility(userSender ? View.GONE : View.VISIBLE);
          avatar.setVisibility(avatarVisibility);
        }
      } else {
        // The first item always shows the author name, except on the user's own messages. Its
        // avatar keeps the visibility chosen above.
        userName.setVisibility(userSender ? View.GONE : View.VISIBLE);
      }
      message.setText(chatMessage.getMessage());
      userName.setText(chatMessage.getUser());

      // getTime() is turned into a Date and shown as 24-hour HH:mm in the device's default time
      // zone, without the date. A new formatter is built on every bind.
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
      String locTime = sdf.format(new Date(chatMessage.getTime()));
      this.time.setText(locTime);
      // Every author gets the same default avatar image.
      avatar.setImageResource(R.drawable.default_avatar);

    }
  }
}
