/*
 * Three event counts as reported by the engine.
 */
package guru.core.analytics.data.db.model

data class EventStatistic(val all: Int, val deleted: Int, val uploaded: Int)
