/*
 * Gson type token that keeps List<TmdbMovie>'s element type through runtime erasure.
 */
package com.jalranor.powtv_mobile.data.repository

import com.google.gson.reflect.TypeToken
import com.jalranor.powtv_mobile.data.model.TmdbMovie

class NowPlayingMoviesType : TypeToken<List<TmdbMovie>>()
