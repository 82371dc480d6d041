package com.jalranor.powtv_mobile.util

import android.database.SQLException
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * Isole les cas d'erreur qu'une lecture de [Flow] doit transformer en valeur de repli.
 *
 * Les cas recoverables (I/O, SQL) retournent `true` pour qu'un opérateur `catch` les absorbe.
 * Les cancellations coopératives, arrêts VM et erreurs de liaison restent donc propagés.
 */
fun Throwable.isRecoverableFlowFailure(): Boolean = when (this) {
    is CancellationException -> false
    is VirtualMachineError -> false
    is LinkageError -> false
    is IOException -> true
    is SQLException -> true
    else -> false
}

/**
 * Remplace une erreur d'I/O ou SQL par l'émission de [fallback].
 *
 * Les autres erreurs sont relancées telles quelles.
 */
fun <T> Flow<T>.catchToFallback(fallback: T, tag: String = "FlowSafe"): Flow<T> =
    catch { error ->
        if (!error.isRecoverableFlowFailure()) throw error

        Log.w(tag, "Flow error avalée → repli : ${error.message}")
        // catch only sees upstream errors, and the upstream flow has ended by then, so the
        // fallback is the last value emitted.
        emit(fallback)
    }
