/*
 * Shows a list of the two games, and a tap on one puts that game's fragment into the games_page
 * container and pushes it on the fragment back stack. A back-stack listener hides the list while
 * any game is stacked and shows it again once the stack is empty, so back from a game returns to
 * the list. The toolbar gets the games title and no station spinner.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.rc.games.GameType;
import com.bralevio.rc.games.gameoffifteen.ui.fragment.FifteenGameFragment;
import com.bralevio.rc.games.tictactoe.ui.fragment.TicTacToeFragment;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.GameListAdapter;
import com.sollavo.v2.game.object.GameObject;
import com.bralevio.v2.rc.R;

import java.util.Arrays;

import kotlin.Unit;

/**
 * The games (opened from the game prompt): a list of them, and the chosen one over it; back
 * returns to the list.
 */
public class GamesActivity extends TrackableActivity {
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);
        list = findViewById(R.id.games_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new GameListAdapter(Arrays.asList(
                new GameObject(GameType.TIC_TAC_TOE, R.drawable.ic_field, R.string.game_title_tic_tac_toe),
                new GameObject(GameType.GAME_OF_FIFTEEN, R.drawable.ic_game_fifteen, R.string.game_title_fifteen)),
                type -> {
                    // The adapter's callback is a Kotlin function, so the lambda has to return
                    // Unit.INSTANCE.
                    openGame(type);
                    return Unit.INSTANCE;
                }));
        getSupportFragmentManager().addOnBackStackChangedListener(() -> list.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
        // The listener fires only on later changes, so the visibility is also set once here; when
        // the screen is recreated with a game still on the restored back stack, the count is 1 and
        // the list stays hidden.
        list.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void openGame(GameType type) {
        // Any type other than TIC_TAC_TOE gets the game of fifteen.
        Fragment game = type == GameType.TIC_TAC_TOE ? TicTacToeFragment.Companion.newInstance() : new FifteenGameFragment();
        // Each tap adds one back-stack entry named after the type; back pops it and the listener
        // shows the list again.
        getSupportFragmentManager().beginTransaction().replace(R.id.games_page, game).addToBackStack(type.name()).commit();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.games_title));
    }

    @Override
    public boolean showStationSpinner() {
        return false;
    }

    @Override
    protected RecyclerView getScrollView() {
        return list;
    }
}
