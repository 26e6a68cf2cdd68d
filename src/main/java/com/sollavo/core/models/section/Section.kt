/*
 * Abstract base for sections that adds a list of supported tile types and a sort order to Model.
 */
package com.sollavo.core.models.section

import android.os.Parcel
import com.sollavo.core.models.Model
import com.sollavo.core.models.TileModel
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

abstract class Section : Model {
    lateinit var supportedTypes: ArrayList<TileModel.Type>
    val arr = IntArray(5)
    var order = 0

    constructor()

    /**
     * Reads the JSON that Model.writeToParcel wrote, through setJSONObject.
     */
    constructor(parcel: Parcel) : super(parcel)

    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json)

    /**
     * The whole JSON text serves as the identifier, so two sections that differ in any key get
     * different identifiers.
     */
    override fun generateIdentifier(): String {
        return _json.toString()
    }
}
