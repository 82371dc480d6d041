/*
 * Gson type token that keeps the List<TmdbTv> element type at runtime.
 */
package com.jalranor.powtv_mobile.data.repository

import com.google.gson.reflect.TypeToken
import com.jalranor.powtv_mobile.data.model.TmdbTv

class PopularTvTypeToken : TypeToken<List<TmdbTv>>()
