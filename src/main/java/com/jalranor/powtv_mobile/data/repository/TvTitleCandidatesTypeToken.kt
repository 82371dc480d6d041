/*
 * TypeToken subclass that keeps the List<String> element type for Gson at runtime.
 */
package com.jalranor.powtv_mobile.data.repository

import com.google.gson.reflect.TypeToken

internal class TvTitleCandidatesTypeToken : TypeToken<List<String>>()
