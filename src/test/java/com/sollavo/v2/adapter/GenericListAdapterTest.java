/*
 * Checks that GenericListAdapter picks the view holder for each page type and favorites subtype,
 * binds the item's title into that holder, and passes a tap to its listener. Each check builds a
 * fresh adapter over a one-item list and lays it out in a 480 by 800 RecyclerView so the holder
 * for position 0 exists. The Listener appends item then position to the shared taps list, which
 * check clears before each click.
 */
package com.sollavo.v2.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.viewholder.FeedViewHolder;
import com.sollavo.v2.viewholder.ReminderViewHolder;
import com.sollavo.v2.viewholder.ShowsViewHolder;
import com.sollavo.v2.viewholder.SongsViewHolder;
import com.sollavo.v2.viewholder.VideosHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericListAdapterTest {

    private Activity activity;
    /**
     * Shared by check and Listener; both onItemClick overloads append the same pair, so the
     * asserts accept either one.
     */
    private final List<Object> taps = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test gets a set-up Activity as the context for adapters and lists.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void eachPageTypeShowsItsItemInItsOwnCellAndReportsTaps() throws Exception {
        PostModel post = new PostModel(new JSONObject().put("title", "Weekly podcast"));
        SongModel song = new SongModel(new JSONObject().put("title", "A song").put("artist", "A band"));
        ShowModel show = new ShowModel("Morning show", null, "2026-12-14T08:00:00");
        ShowReminderModel reminder = new ShowReminderModel(show, 0);

        // VIDEOS and RECENTSHOWS share VideosHolder and PLAYLIST and ACTIVITY share
        // FeedViewHolder; the favorites subtype is 0 except for FAVORITES, where song and show
        // select different holders.
        check(PageModel.Type.VIDEOS, 0, post, VideosHolder.class, R.id.cell_title);
        check(PageModel.Type.RECENTSHOWS, 0, post, VideosHolder.class, R.id.cell_title);
        check(PageModel.Type.PLAYLIST, 0, post, FeedViewHolder.class, R.id.feed_card_title);
        check(PageModel.Type.ACTIVITY, 0, post, FeedViewHolder.class, R.id.feed_card_title);
        check(PageModel.Type.FAVORITES, GenericListAdapter.FAVORITE_TYPE_SONG, song, SongsViewHolder.class, R.id.cell_title);
        check(PageModel.Type.FAVORITES, GenericListAdapter.FAVORITE_TYPE_SHOW, show, ShowsViewHolder.class, R.id.cell_title);
        check(PageModel.Type.REMINDERS, 0, reminder, ReminderViewHolder.class, R.id.cell_title);
    }

    private void check(PageModel.Type type, int favoritesType, Model item, Class<?> holderType, int titleId) {
        GenericListAdapter adapter = new GenericListAdapter(activity, new ArrayList<>(Collections.singletonList(item)), type, new Listener());
        adapter.setFavoritesAdapterType(favoritesType);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // RecyclerView creates and binds holders only in a layout pass, so this exact measure and
        // layout is needed before findViewHolderForAdapterPosition(0) returns one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // The page type's name is the failure message, so a wrong holder shows which type chose
        // it.
        assertEquals(type.toString(), holderType, holder.getClass());
        // The expected text comes from the model's own getter: songs by title, shows by name, and
        // any other item read as a post.
        String title = item instanceof SongModel ? ((SongModel) item).getTitle()
                : item instanceof ShowModel ? ((ShowModel) item).getName() : ((PostModel) item).getTitle();
        assertEquals(title, ((TextView) holder.itemView.findViewById(titleId)).getText().toString());

        taps.clear();
        holder.itemView.performClick();
        // One click must give one callback: exactly two entries, the same item object and position
        // 0.
        assertEquals(2, taps.size());
        assertSame(item, taps.get(0));
        assertEquals(0, taps.get(1));
    }

    /**
     * Only the two click callbacks record anything; the toast and podcast-result callbacks do
     * nothing here.
     */
    private class Listener implements GenericListAdapter.GenericListListener {
        @Override
        public void onItemClick(Model item, int position) {
            taps.add(item);
            taps.add(position);
        }

        @Override
        public void onItemClick(Model item, View view, int position) {
            taps.add(item);
            taps.add(position);
        }

        @Override
        public void showToast(String text) {
        }

        @Override
        public void setPodcastsResult(String id) {
        }
    }
}
