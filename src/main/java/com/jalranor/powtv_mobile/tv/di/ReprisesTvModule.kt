package com.jalranor.powtv_mobile.tv.di

import com.jalranor.powtv_mobile.data.externe.CibleReprises
import com.jalranor.powtv_mobile.tv.accueiltv.PublieurWatchNext
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet

/** Ajoute la publication watch-next à l'ensemble des cibles de reprises. */
@Module
abstract class ReprisesTvModule {
    /**
     * Makes PublieurWatchNext one element of the injected Set<CibleReprises> multibinding.
     */
    @Binds
    @IntoSet
    abstract fun watchNext(impl: PublieurWatchNext): CibleReprises
}
