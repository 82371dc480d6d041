/*
 * Gson type token that keeps the full TmdbSuggestionsFilm type for deserialization.
 */
package com.jalranor.powtv_mobile.data.repository

import com.google.gson.reflect.TypeToken
import com.jalranor.powtv_mobile.data.model.TmdbSuggestionsFilm

class SuggestionsFilmTypeToken : TypeToken<TmdbSuggestionsFilm>()
