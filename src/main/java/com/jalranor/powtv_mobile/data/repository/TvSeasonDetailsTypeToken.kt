/*
 * TypeToken subclass that lets Gson read or write TmdbSeasonDetails.
 */
package com.jalranor.powtv_mobile.data.repository

import com.google.gson.reflect.TypeToken
import com.jalranor.powtv_mobile.data.model.TmdbSeasonDetails

internal class TvSeasonDetailsTypeToken : TypeToken<TmdbSeasonDetails>()
