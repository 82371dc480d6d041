/*
 * Gives Gson the TmdbPersonneBundle type through a TypeToken subclass.
 */
package com.jalranor.powtv_mobile.data.repository

import com.google.gson.reflect.TypeToken
import com.jalranor.powtv_mobile.data.model.TmdbPersonneBundle

class PersonneTypeToken : TypeToken<TmdbPersonneBundle>()
