package com.jalranor.powtv_mobile.data.trakt

/** API Trakt (api.trakt.tv) ; ses points d'accès viennent avec [TraktRepository]. */
interface TraktApiService
