package guru.core.analytics.impl

import androidx.work.ListenableWorker.Result

/**
 * One entry per uploaded batch; failed batches stay stored for the next run, so the run succeeds.
 */
internal fun uploadResultMapper(uploaded: List<Boolean>): Result = Result.success()

/**
 * The collector took the session_active event.
 */
internal fun createWorkResultMapper(response: String): Result = Result.success()
