package com.jalranor.powtv_mobile.ui.viewmodel

/**
 * Corps de HomeViewModel.rematchTmdb() : recalcule les correspondances TMDB
 * des rangées films et séries non présentes en cache.
 */
internal class RematchTmdbCorps(
    private val trendingCached: Boolean,
    private val viewModel: HomeViewModel,
    private val profileId: String,
    private val featuredCached: Boolean,
    private val seriesCached: Boolean,
    private val featuredTvCached: Boolean
) {
    suspend operator fun invoke() {
        // Blocks run one after another, so series matching starts only after both movie rows
        // finish; a cached row is skipped entirely.
        try {
            // PHASE 1 + 2 : Films trending
            if (!trendingCached) {
                // PHASE 1 : Trame rapide (FAST_BATCH)
                val fast = viewModel.matchMoviesSlice(viewModel.rawTrending.take(viewModel.FAST_BATCH), profileId, viewModel.FAST_BATCH)
                // If no trending movie in the first FAST_BATCH matches, the featured slice fills
                // the row so it is not left blank.
                val fastResult = fast.ifEmpty { viewModel.matchMoviesSlice(viewModel.rawFeatured.take(viewModel.FAST_BATCH), profileId, viewModel.FAST_BATCH) }
                // Early display of the fast pass; the full pass overwrites this value at the end
                // of the block.
                viewModel._tmdbTrendingMovies.value = fastResult
                // PHASE 2 : Trame complète (FULL_LIMIT) — premier non-vide gagne
                val full = viewModel.matchMoviesSlice(viewModel.rawTrending, profileId, viewModel.FULL_LIMIT)
                val fullResult = full.ifEmpty { viewModel.matchMoviesSlice(viewModel.rawFeatured, profileId, viewModel.FULL_LIMIT) }
                // Compléter avec les films featured s'il y a moins de 10 films
                val merged = if (fullResult.size < 10) {
                    // A row under 10 items is padded with featured matches; ones whose localId is
                    // already in fullResult are dropped, and the trending items stay first.
                    fullResult + viewModel.matchMoviesSlice(viewModel.rawFeatured, profileId, viewModel.FULL_LIMIT)
                        .filter { f -> fullResult.none { it.localId == f.localId } }
                } else fullResult
                viewModel._tmdbTrendingMovies.value = merged
                viewModel.saveHeroCache(movies = merged, series = null, profileId = profileId)
                // Mettre à jour le cache mémoire avec les trendingMovies complets
                viewModel.cacheTrending = MatchCache(merged, profileId, System.currentTimeMillis(), viewModel.currentLang)
            }

            // Films featured
            if (!featuredCached) {
                // The fast slice is shown first, then replaced by the full match below.
                viewModel._tmdbFeaturedMovies.value = viewModel.matchMoviesSlice(viewModel.rawFeatured.take(viewModel.FAST_BATCH), profileId, viewModel.FAST_BATCH)
                val feat = viewModel.matchMoviesSlice(viewModel.rawFeatured, profileId, viewModel.FULL_LIMIT)
                viewModel._tmdbFeaturedMovies.value = feat
                viewModel.cacheFeatured = MatchCache(feat, profileId, System.currentTimeMillis(), viewModel.currentLang)
            }

            // PHASE 1 + 2 : Séries trending
            if (!seriesCached) {
                // PHASE 1 : Trame rapide (FAST_BATCH)
                val fast = viewModel.matchSeriesSlice(viewModel.rawTrendingTv.take(viewModel.FAST_BATCH), profileId, viewModel.FAST_BATCH)
                val fastResult = fast.ifEmpty { viewModel.matchSeriesSlice(viewModel.rawFeaturedTv.take(viewModel.FAST_BATCH), profileId, viewModel.FAST_BATCH) }
                viewModel._tmdbTrendingSeries.value = fastResult
                // PHASE 2 : Trame complète (FULL_LIMIT) — premier non-vide gagne
                val full = viewModel.matchSeriesSlice(viewModel.rawTrendingTv, profileId, viewModel.FULL_LIMIT)
                val fullResult = full.ifEmpty { viewModel.matchSeriesSlice(viewModel.rawFeaturedTv, profileId, viewModel.FULL_LIMIT) }
                // Compléter avec les séries featured s'il y a moins de 10 séries
                val merged = if (fullResult.size < 10) {
                    // Same padding rule as films: under 10 series, add featured series not already
                    // present by localId.
                    fullResult + viewModel.matchSeriesSlice(viewModel.rawFeaturedTv, profileId, viewModel.FULL_LIMIT)
                        .filter { f -> fullResult.none { it.localId == f.localId } }
                } else fullResult
                viewModel._tmdbTrendingSeries.value = merged
                viewModel.saveHeroCache(movies = null, series = merged, profileId = profileId)
                // Mettre à jour le cache mémoire avec les trendingSeries complets
                viewModel.cacheSeries = MatchCache(merged, profileId, System.currentTimeMillis(), viewModel.currentLang)
            }

            // Séries featured
            if (!featuredTvCached) {
                viewModel._tmdbFeaturedSeries.value = viewModel.matchSeriesSlice(viewModel.rawFeaturedTv.take(viewModel.FAST_BATCH), profileId, viewModel.FAST_BATCH)
                val feat = viewModel.matchSeriesSlice(viewModel.rawFeaturedTv, profileId, viewModel.FULL_LIMIT)
                viewModel._tmdbFeaturedSeries.value = feat
                viewModel.cacheFeaturedTv = MatchCache(feat, profileId, System.currentTimeMillis(), viewModel.currentLang)
            }

        } finally {
            // Runs even when a match throws or the coroutine is cancelled, so both loading flags
            // are always cleared and the UI cannot stay stuck loading.
            viewModel._tmdbLoading.value = false
            viewModel._tmdbRowsLoading.value = false
        }
    }
}
