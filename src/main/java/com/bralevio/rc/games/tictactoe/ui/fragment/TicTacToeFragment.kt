/*
 * Runs a tic-tac-toe screen. It binds localized text and click handlers, asks the view model for
 * the palette and field types, then reacts to its LiveData streams. A move comes back as a cell
 * index on userMoveLiveData or aiMoveLiveData. That cell is redrawn and a winner check runs, which
 * either ends the round with a dialog or requests the AI's move. gameTheme is set only by the
 * palette stream, and both the field and the final dialog read it.
 */
package com.bralevio.rc.games.tictactoe.ui.fragment

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.bralevio.rc.games.SollavoGames
import com.bralevio.rc.games.R
import com.bralevio.rc.games.extension.showWinnerDialog
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.viewmodel.TicTacGameViewModel
import com.bralevio.rc.games.tictactoe.ui.adapter.FieldAdapter
import com.bralevio.rc.games.tictactoe.ui.adapter.TypeAdapter
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.utils.Logger

import org.kodein.di.instance

class TicTacToeFragment : Fragment() {

    private lateinit var field: RecyclerView
    private lateinit var startGameBtn: MaterialButton
    private lateinit var testGameBtn: MaterialButton
    private lateinit var typesList: RecyclerView
    private lateinit var fieldTypeTitle: TextView
    private lateinit var choosePlayerTitle: TextView
    private lateinit var processMessage: TextView
    private lateinit var noughtPlayer: Chip
    private lateinit var crossPlayer: Chip
    private lateinit var chipGroup: ChipGroup

    /**
     * Assigned only in the mainColorLiveData observer. The startGameLiveData observer and
     * showFinalDialog read it, so using them before the palette arrives throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gameTheme: GameTheme

    private val viewModel: TicTacGameViewModel by SollavoGames.di.instance()

    companion object {

        fun newInstance(): TicTacToeFragment {
            return TicTacToeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.game_fragment, container, false)
    }

    /**
     * The palette and field-type requests go out before the observers are attached in
     * onActivityCreated. A LiveData delivers the value it already holds when an observer attaches.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view)
        setupUI()

        viewModel.requestColorPalette()
        viewModel.requestFieldTypes()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupObserver()
    }

    /**
     * Does nothing while the field has no FieldAdapter, which is the case until the first
     * startGameLiveData emission. So the call at the end of setupUI has no effect.
     */
    private fun allowFieldClicks(allowed: Boolean) {
        if (field.adapter is FieldAdapter) {
            (field.adapter as FieldAdapter).clickAllowed = allowed
        }
    }

    private fun initUI(view: View) {
        typesList = view.findViewById(R.id.gameTypesList)
        field = view.findViewById(R.id.gameField)
        startGameBtn = view.findViewById(R.id.startGame)
        noughtPlayer = view.findViewById(R.id.nought)
        crossPlayer = view.findViewById(R.id.cross)
        choosePlayerTitle = view.findViewById(R.id.playerTitle)
        chipGroup = view.findViewById(R.id.playerGroup)
        processMessage = view.findViewById(R.id.processMessage)
        testGameBtn = view.findViewById(R.id.testGame)
        fieldTypeTitle = view.findViewById(R.id.game_field_type)
    }

    /**
     * Covers every CrissCrossType. NOTHING and DRAW map to phrases rather than a side's name.
     */
    private fun playerTypeToString(player: CrissCrossType): String = when (player) {
        CrissCrossType.NOTHING -> viewModel.getLocalizedString(R.string.message_winner_nobody)
        CrissCrossType.DRAW -> viewModel.getLocalizedString(R.string.message_winner_friendship)
        CrissCrossType.CROSS -> viewModel.getLocalizedString(R.string.cross_title)
        CrissCrossType.NOUGHT -> viewModel.getLocalizedString(R.string.nought_title)
    }

    private fun setupObserver() {

        viewModel.fieldTypeLiveData.observe(viewLifecycleOwner) { types ->
            typesList.adapter = TypeAdapter(types, TypeSelectListener(viewModel))
        }

        // rowCount becomes the grid's span count, so a rowCount of 3 lays the cells out three per
        // row. Scrolling is switched off in both directions.
        viewModel.startGameLiveData.observe(viewLifecycleOwner) { result ->
            val rowCount = result.first.rowCount

            field.layoutManager =
                object : GridLayoutManager(context, rowCount, RecyclerView.VERTICAL, false) {
                    override fun canScrollVertically() = false

                    override fun canScrollHorizontally() = false
                }

            val color = ContextCompat.getColor(requireContext(), gameTheme.obtainFieldColor())

            field.adapter = FieldAdapter(
                result.first,
                result.second,
                color,
                FieldClickListener(viewModel)
            )
            // The answer comes back through finishGameLiveData.
            viewModel.checkGameFinished()
        }

        // When finished is true, the type list and field clicks are locked, the start button shows
        // and both side chips are enabled. When false, each of these is inverted.
        viewModel.finishGameLiveData.observe(viewLifecycleOwner) { finished ->
            typesList.isEnabled = !finished
            allowFieldClicks(!finished)
            startGameBtn.visibility = if (finished) View.VISIBLE else View.INVISIBLE
            crossPlayer.isEnabled = finished
            noughtPlayer.isEnabled = finished
        }

        // Only the changed cell is redrawn. The user may click again, and the winner check runs on
        // the new board.
        viewModel.aiMoveLiveData.observe(viewLifecycleOwner) { aiMove ->
            field.adapter?.notifyItemChanged(aiMove)
            allowFieldClicks(true)
            viewModel.checkWinner()
        }

        viewModel.userMoveLiveData.observe(viewLifecycleOwner) { userMove ->
            if (userMove != null && userMove == -1) {
                Toast.makeText(context, "Can not make this movement", Toast.LENGTH_LONG).show()
            } else {
                // Clicks stay off until the AI move arrives through aiMoveLiveData.
                field.adapter?.notifyItemChanged(userMove!!)
                allowFieldClicks(false)

                viewModel.checkWinner()
            }
        }

        viewModel.winnerLiveData.observe(viewLifecycleOwner) { winner ->
            processMessage.visibility = View.GONE
            // Any result other than NOTHING, including DRAW, ends the round. For example, CROSS
            // formats winner_string with the cross title, the field is locked, and the chips and
            // start button return. NOTHING means play continues, so the AI is asked to move.
            if (winner != CrissCrossType.NOTHING) {
                val message = String.format(
                    viewModel.getLocalizedString(R.string.winner_string),
                    playerTypeToString(winner)
                )

                showFinalDialog(message)
                allowFieldClicks(false)
                typesList.isEnabled = false
                startGameBtn.isVisible = true
                crossPlayer.isEnabled = true
                noughtPlayer.isEnabled = true
            } else viewModel.makeAiMove()
        }

        viewModel.aiMovementLiveData.observe(viewLifecycleOwner) {
            processMessage.isVisible = true
        }

        viewModel.mainColorLiveData.observe(viewLifecycleOwner) { theme ->
            Logger.logD("colorize screen into main app color")
            gameTheme = theme

            val fieldColor = ContextCompat.getColor(requireContext(), theme.obtainFieldColor())
            val backgroundColor = ContextCompat.getColor(requireContext(), theme.obtainBackgroundColor())

            // gameTheme is already assigned at this point, which the startGameLiveData observer
            // needs when it builds a field.
            viewModel.drawField()

            // The first matching state wins: unchecked chips get backgroundColor, and checked
            // chips that are not pressed get fieldColor. A checked and pressed chip matches
            // neither entry and falls back to the list's default color.
            val chipStateList = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(-android.R.attr.state_pressed)
                ),
                intArrayOf(
                    backgroundColor,
                    fieldColor
                )
            )

            // Uses the same state order as chipStateList with the two colors swapped, so text and
            // icon contrast with the chip fill in both matched states.
            val chipTextStateList = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(-android.R.attr.state_pressed)
                ),
                intArrayOf(
                    fieldColor,
                    backgroundColor
                )
            )

            // Both matched states use fieldColor, so the stroke keeps that color whether or not
            // the chip is checked.
            val chipStatesStateList = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(-android.R.attr.state_pressed)
                ),
                intArrayOf(
                    fieldColor,
                    fieldColor
                )
            )

            // density converts dp to pixels. At a density of 3.0, the 2 dp stroke below is 6 px.
            val dp = resources.displayMetrics.density

            crossPlayer.chipStrokeWidth = 2 * dp
            noughtPlayer.chipStrokeWidth = 2 * dp

            crossPlayer.chipIconTint = chipTextStateList
            noughtPlayer.chipIconTint = chipTextStateList

            crossPlayer.setTextColor(chipTextStateList)
            noughtPlayer.setTextColor(chipTextStateList)

            crossPlayer.chipStrokeColor = chipStatesStateList
            noughtPlayer.chipStrokeColor = chipStatesStateList

            noughtPlayer.chipBackgroundColor = chipStateList
            crossPlayer.chipBackgroundColor = chipStateList
        }

        viewModel.startLiveData.observe(viewLifecycleOwner) { allowed ->
            allowFieldClicks(allowed)
        }
    }

    /**
     * Resolves a theme attribute, following references. For a color attribute, the returned data
     * is the ARGB value.
     */
    @ColorInt
    private fun getAttributeValue(@AttrRes attributeId: Int): Int {
        val typedValue = TypedValue()
        requireContext().theme.resolveAttribute(attributeId, typedValue, true)
        return typedValue.data
    }

    private fun setupUI() {
        startGameBtn.text = viewModel.getLocalizedString(R.string.start_title)
        noughtPlayer.text = viewModel.getLocalizedString(R.string.nought_title)
        crossPlayer.text = viewModel.getLocalizedString(R.string.cross_title)
        choosePlayerTitle.text = viewModel.getLocalizedString(R.string.choose_player_title)
        processMessage.text = viewModel.getLocalizedString(R.string.ai_in_process_message)

        // Taken from the theme attribute, because gameTheme is not yet set when setupUI runs.
        val color = getAttributeValue(R.attr.gameSecondaryColor)

        fieldTypeTitle.setTextColor(color)

        startGameBtn.setOnClickListener {
            startNewGame()
        }

        testGameBtn.setOnClickListener {
            startNewGame()
        }

        crossPlayer.setOnClickListener {
            viewModel.selectPlayer(CrissCrossType.CROSS)
        }

        noughtPlayer.setOnClickListener {
            viewModel.selectPlayer(CrissCrossType.NOUGHT)
        }

        allowFieldClicks(false)
        typesList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    }

    /**
     * Skipped when the fragment has no context. Only the positive button starts a new round; other
     * action types do nothing here.
     */
    private fun showFinalDialog(title: String) {
        context?.also {
            val style = gameTheme.requestDialogStyle()

            AlertDialog.Builder(it, style).showWinnerDialog(
                title = title,
                positiveTitle = viewModel.getLocalizedString(R.string.winner_dialog_positive),
                negativeTitle = viewModel.getLocalizedString(R.string.winner_dialog_negative),
            ) { actionType ->
                if (actionType == DialogInterface.BUTTON_POSITIVE) {
                    startNewGame()
                }
            }
        }
    }

    /**
     * Shared by the start and test buttons and the dialog's positive button. The side chips are
     * disabled so the side cannot change mid-round. They come back through finishGameLiveData or a
     * winner result.
     */
    private fun startNewGame() {
        viewModel.startGame()

        startGameBtn.visibility = View.INVISIBLE
        noughtPlayer.isEnabled = false
        crossPlayer.isEnabled = false
    }
}
