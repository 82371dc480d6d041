package com.jalranor.powtv_mobile.data.subtitle

/** API OpenSubtitles (api/v1) ; ses points d'accès viennent avec SubtitleRepository. */
interface OpenSubtitlesApiService
