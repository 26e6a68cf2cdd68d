/*
 * Builds a section from JSON. setJSONObject reads the order, title, scroll flag, items per row,
 * and comma-separated tile types and list names. Sections sort by ascending order, and CREATOR
 * rebuilds a section from a Parcel through the parcel constructor.
 */
package com.sollavo.core.models.section

import android.os.Parcel
import android.os.Parcelable
import com.sollavo.core.models.TileModel
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class SectionModel : Section, Comparable<SectionModel> {
    lateinit var title: String
    var scroll = false
    var itemsPerRow = 0
    lateinit var supportedCollections: ArrayList<String>


    constructor() : super()

    @Throws(JSONException::class)
    constructor(json : JSONObject):super(json){}
    constructor(parcel: Parcel) : super(parcel)

    @Throws(JSONException::class)
    override fun setJSONObject(jsonObject: JSONObject?) {
        super.setJSONObject(jsonObject)
        if (jsonObject != null) {
            order = jsonObject.optInt(ORDER_KEY)
            title = jsonObject.optString(TITLE_KEY)
            scroll = jsonObject.optBoolean(SCROLL_KEY)
            itemsPerRow = jsonObject.optInt(ITEMS_PER_ROW_KEY)
            val typesString: CharSequence = jsonObject.optString(TYPES_KEY)
            // With "types" missing or empty, the section supports no type.
            supportedTypes = ArrayList()
            if (typesString.length > 0) {
                // Segments are not trimmed, so "a, b" passes "a" and " b" to typeForString.
                val types = typesString.split(",")
                for (typeString in types) {
                    val type = TileModel.Type.typeForString(typeString)
                    supportedTypes.add(type)
                }
            }
            supportedCollections = ArrayList()
            val collectionsString = jsonObject.optString(COLLECTIONS_KEY)
            if (collectionsString.isNotEmpty()) {
                // For "x,y" this yields x and y. Empty segments, as in "x,,y", are kept as empty
                // strings.
                val collections = collectionsString.split(",")
                if (collections.isNotEmpty()) {
                    for (category in collections) {
                        supportedCollections.add(category)

                    }
                }
            }
        }
    }

    /**
     * Orders 3, 1, 2 sort to 1, 2, 3, and equal orders compare as equal.
     */
    override fun compareTo(other: SectionModel) = order.compareTo(other.order)

    companion object CREATOR : Parcelable.Creator<SectionModel> {
        override fun createFromParcel(parcel: Parcel): SectionModel {
            return SectionModel(parcel)
        }

        override fun newArray(size: Int): Array<SectionModel?> {
            return arrayOfNulls(size)
        }

        const val ORDER_KEY = "order"
        const val TITLE_KEY = "title"
        const val SCROLL_KEY = "scroll"
        const val ITEMS_PER_ROW_KEY = "items_per_row"
        const val TYPES_KEY = "types"
        const val COLLECTIONS_KEY = "lists"
    }
}
