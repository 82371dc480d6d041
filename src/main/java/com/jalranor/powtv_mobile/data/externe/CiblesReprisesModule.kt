package com.jalranor.powtv_mobile.data.externe

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.Multibinds

/** Déclare l'ensemble des cibles de reprises ; chaque plateforme y ajoute les siennes. */
@Module
@InstallIn(SingletonComponent::class)
abstract class CiblesReprisesModule {
    @Multibinds
    abstract fun cibles(): Set<CibleReprises>
}
