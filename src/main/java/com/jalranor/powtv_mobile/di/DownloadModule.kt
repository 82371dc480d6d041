package com.jalranor.powtv_mobile.di

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Installé dans le composant ; DownloadRepository se construit par son constructeur @Inject. */
@Module
@InstallIn(SingletonComponent::class)
object DownloadModule
