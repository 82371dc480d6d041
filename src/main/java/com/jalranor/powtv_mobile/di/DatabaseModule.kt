/*
 * Supplies one app-wide Room AppDatabase, built on the application context under the name
 * AppDatabase.NOM, and derives EpgDao and PlaylistDao from it. The DAO providers carry no scope,
 * so each request calls epgDao() or playlistDao() again on that single database instance.
 */
package com.jalranor.powtv_mobile.di

import android.content.Context
import androidx.room.Room
import com.jalranor.powtv_mobile.data.epg.EpgDao
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, AppDatabase.NOM).build()

    @Provides
    fun provideEpgDao(db: AppDatabase): EpgDao = db.epgDao()

    @Provides
    fun providePlaylistDao(db: AppDatabase): PlaylistDao = db.playlistDao()
}
