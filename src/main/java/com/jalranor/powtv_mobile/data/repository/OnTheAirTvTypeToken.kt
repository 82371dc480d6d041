/*
 * Keeps the List<TmdbTv> generic type for Gson despite erasure.
 */
package com.jalranor.powtv_mobile.data.repository

import com.google.gson.reflect.TypeToken
import com.jalranor.powtv_mobile.data.model.TmdbTv

class OnTheAirTvTypeToken : TypeToken<List<TmdbTv>>()
