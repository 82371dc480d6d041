/*
 * Suspends the caller until the given job finishes, ignoring its outcome.
 */
package com.jalranor.powtv_mobile.data.repository

import kotlinx.coroutines.Job

suspend fun prechauffageSeulRapide(job: Job): Unit {
    job.join()
}
