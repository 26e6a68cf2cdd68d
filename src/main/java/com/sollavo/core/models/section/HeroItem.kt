/*
 * Holds one hero banner entry, either filled from JSON or left at its defaults.
 */
package com.sollavo.core.models.section

import com.sollavo.core.models.TileModel
import org.json.JSONObject

class HeroItem() {
    var relatedTile: TileModel? = null
    var url = ""
    var openList = ""
    var delay = DEFAULT_DELAY
    var title: String? = ""
    var subtitle: String? = ""

    companion object {
        private const val DEFAULT_DELAY = 5
    }

    constructor(json: JSONObject) : this() {
        url = json.optString("hero_url")
        openList = json.optString("list")
        // optInt gives 0 when "delay" is absent, so DEFAULT_DELAY of 5 applies only to the
        // no-argument constructor.
        delay = json.optInt("delay")
        title = json.optString("title", "")
        subtitle = json.optString("subtitle", "")
    }
}
