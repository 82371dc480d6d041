/*
 * Gson type token that keeps List<String>'s element type, which erasure would otherwise lose.
 */
package com.jalranor.powtv_mobile.data.repository

import com.google.gson.reflect.TypeToken

class MovieTitleCandidatesType : TypeToken<List<String>>()
