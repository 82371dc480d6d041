package com.jalranor.powtv_mobile.data.trakt

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Cola persistente de escrituras a Trakt hechas sin conexion ; [TraktRepository] las envia en
 * orden en la siguiente sincronizacion.
 */
@Singleton
class TraktOutboxRepository @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences("trakt_outbox", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val tipo = object : TypeToken<List<TraktOutboxEntry>>() {}.type

    @Synchronized
    fun pending(): List<TraktOutboxEntry> =
        prefs.getString(CLAVE, null)?.let { gson.fromJson<List<TraktOutboxEntry>>(it, tipo) }.orEmpty()

    /**
     * Una accion reemplaza la pendiente del mismo par (ella misma o la que la deshace) sobre el
     * mismo contenido : solo cuenta la ultima intencion.
     */
    @Synchronized
    fun add(entry: TraktOutboxEntry) {
        guardar(pending().filterNot {
            it.action.ordinal / 2 == entry.action.ordinal / 2 &&
                it.copy(action = entry.action) == entry
        } + entry)
    }

    @Synchronized
    fun remove(entry: TraktOutboxEntry) = guardar(pending() - entry)

    @Synchronized
    fun clear() = guardar(emptyList())

    private fun guardar(lista: List<TraktOutboxEntry>) {
        prefs.edit().putString(CLAVE, gson.toJson(lista)).apply()
    }

    private companion object {
        const val CLAVE = "entries"
    }
}
