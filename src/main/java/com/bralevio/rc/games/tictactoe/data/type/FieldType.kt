package com.bralevio.rc.games.tictactoe.data.type

import com.bralevio.rc.games.R

/**
 * Board variants. The row count is the side length, and the count to win is the number of marks
 * needed in a row.
 */
sealed class FieldType {

    abstract fun getImageSource(): Int
    abstract fun getRowCount(): Int
    abstract fun getPaddingSource(): Int
    abstract fun getCountToWin(): Int

    val typesCount = 4

    open var selected: Boolean = false

    //ClassicField 3x3

    object ClassicField : FieldType() {
        private var classicSelected = true

        /**
         * Backed by its own field, which defaults to true, so the classic board starts selected.
         * Objects are singletons, so this flag is shared app-wide.
         */
        override var selected: Boolean
            get() {
                return classicSelected
            }
            set(value) {
                classicSelected = value
            }

        override fun getPaddingSource(): Int {
            return R.dimen.game_cell_padding_large
        }

        override fun getImageSource(): Int {
            return R.drawable.ic_field
        }

        override fun getRowCount(): Int {
            return 3
        }

        override fun getCountToWin(): Int {
            return 3
        }
    }

    object MediumField : FieldType() {
        override fun getPaddingSource(): Int {
            return R.dimen.game_cell_padding_large
        }

        override fun getImageSource(): Int {
            return R.drawable.ic_field_medium
        }

        /**
         * A 5x5 board that needs 4 in a row.
         */
        override fun getRowCount(): Int {
            return 5
        }

        override fun getCountToWin(): Int {
            return 4
        }
    }

    object LargeField : FieldType() {
        override fun getPaddingSource(): Int {
            return R.dimen.game_cell_padding_large
        }

        override fun getImageSource(): Int {
            return R.drawable.ic_field_large
        }

        /**
         * A 7x7 board that also needs only 4 in a row.
         */
        override fun getRowCount(): Int {
            return 7
        }

        override fun getCountToWin(): Int {
            return 4
        }

    }

    /**
     * Size and win length come from the caller and are used as given. It reuses the classic field
     * image.
     */
    class UnlimitedField(private val fieldSize: Int, private val winCount: Int) : FieldType() {
        override fun getImageSource(): Int {
            return R.drawable.ic_field

        }

        override fun getRowCount(): Int {
            return fieldSize
        }

        override fun getPaddingSource(): Int {
            return R.dimen.game_cell_padding_unlimited
        }

        override fun getCountToWin(): Int {
            return winCount
        }
    }

}
