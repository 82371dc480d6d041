/*
 * A category from an Xtream panel; both fields default to empty strings when absent.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class XtreamCategory(
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = "",
)
