package com.bralevio.rc.games.gameoffifteen.data.type

/**
 * The direction the empty cell moves; the tile on that side slides into it.
 */
enum class MoveType {
    MOVE_UP,
    MOVE_DOWN,
    MOVE_LEFT,
    MOVE_RIGHT
}
