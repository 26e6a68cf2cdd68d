/*
 * Describes each board a game can use: its side length (the board has rowCount squared cells), how
 * many marks in a row win, and the drawable and dimension resource ids used to draw it. The three
 * fixed sizes are singleton objects, so their selected flag is shared across the whole app.
 * UnlimitedField is a class built with any size and win count. ClassicField keeps its own
 * selection state, which starts out true; the other types use the base flag, which starts out
 * false.
 */
package com.bralevio.rc.games.tictactoe.data.type

import com.bralevio.rc.games.R

sealed class FieldType {

    abstract val imageSource: Int
    abstract val rowCount: Int
    abstract val paddingSource: Int
    abstract val countToWin: Int

    val typesCount = 4

    /**
     * Because the objects are singletons, this flag keeps its value between games until
     * handleGameType clears it.
     */
    open var selected: Boolean = false

    //ClassicField 3x3

    object ClassicField : FieldType() {
        /**
         * Starting at true makes the classic board the selected one by default.
         */
        private var classicSelected = true

        override var selected: Boolean
            get() {
                return classicSelected
            }
            set(value) {
                classicSelected = value
            }

        override val paddingSource: Int get() {
            return R.dimen.game_cell_padding_large
        }

        override val imageSource: Int get() {
            return R.drawable.ic_field
        }

        override val rowCount: Int get() {
            return 3
        }

        override val countToWin: Int get() {
            return 3
        }
    }

    object MediumField : FieldType() {
        override val paddingSource: Int get() {
            return R.dimen.game_cell_padding_large
        }

        override val imageSource: Int get() {
            return R.drawable.ic_field_medium
        }

        /**
         * A 5x5 board needs 4 in a row to win.
         */
        override val rowCount: Int get() {
            return 5
        }

        override val countToWin: Int get() {
            return 4
        }
    }

    object LargeField : FieldType() {
        override val paddingSource: Int get() {
            return R.dimen.game_cell_padding_large
        }

        override val imageSource: Int get() {
            return R.drawable.ic_field_large
        }

        /**
         * A 7x7 board of 49 cells still needs only 4 in a row.
         */
        override val rowCount: Int get() {
            return 7
        }

        override val countToWin: Int get() {
            return 4
        }

    }

    /**
     * fieldSize becomes rowCount, so UnlimitedField(6, 5) gives a 36-cell board that needs 5 in a
     * row; it reuses the classic image.
     */
    class UnlimitedField(private val fieldSize: Int, private val winCount: Int) : FieldType() {
        override val imageSource: Int get() {
            return R.drawable.ic_field

        }

        override val rowCount: Int get() {
            return fieldSize
        }

        override val paddingSource: Int get() {
            return R.dimen.game_cell_padding_unlimited
        }

        override val countToWin: Int get() {
            return winCount
        }
    }

}
