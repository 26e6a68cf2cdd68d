/*
 * Immutable value pairing a GameType with image and title resource ids.
 */
package com.sollavo.v2.game.`object`

import com.bralevio.rc.games.GameType

data class GameObject(val gameType: GameType, val gameImageRes: Int, val gameTitleRes: Int)
