/*
 * Bundles the stop options; by default only clearShow is set.
 */
package com.sollavo.core.player

data class StopParams(
    var clearShow: Boolean = true,
    var stationSwitch: Boolean = false,
    var keepBuffering: Boolean = false,
    var releaseFocus: Boolean = false
)
