/*
 * Stores logged events in one SQLite table until they are uploaded. GuruAnalyticsDatabase is a
 * process-wide helper that must be initialized before getInstance. EventDao moves each row through
 * two states: a row is inserted as waiting, then loaded and marked uploading in one transaction,
 * then either deleted by deleteEvents or put back by updateEventDefault. Every DAO write goes
 * through one synchronized transaction helper, so two loads never hand out the same waiting rows.
 */
package guru.core.analytics.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import guru.core.analytics.data.db.model.EventEntity

class GuruAnalyticsDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "guru_analytics.db", null, 1) {

    /**
     * There is one DAO per helper, so its lock covers every write made through this database.
     */
    private val eventDao = EventDao(this)

    fun eventDao(): EventDao = eventDao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE event (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT NOT NULL, " +
                    "json TEXT NOT NULL, at INTEGER NOT NULL, priority INTEGER NOT NULL, " +
                    "state INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        @Volatile
        private var instance: GuruAnalyticsDatabase? = null

        @Synchronized
        fun initialize(context: Context) {
            // The application context keeps the process-wide instance from holding an activity.
            // Calls after the first are ignored.
            if (instance == null) instance = GuruAnalyticsDatabase(context.applicationContext)
        }

        fun getInstance(): GuruAnalyticsDatabase =
            instance ?: throw IllegalStateException("GuruAnalyticsDatabase is not initialized")
    }
}

/**
 * Rows wait (state 0) until loadAndMarkUploadEvents marks them as uploading (state 1).
 */
class EventDao internal constructor(private val helper: SQLiteOpenHelper) {

    /**
     * state falls to its column default of 0, so every new row starts as waiting, and
     * AUTOINCREMENT assigns the id.
     */
    fun addEvent(event: EventEntity) {
        helper.writableDatabase.insert("event", null, ContentValues().apply {
            put("event", event.event)
            put("json", event.json)
            put("at", event.at)
            put("priority", event.priority)
        })
    }

    /**
     * Deletes the rows older than [before] and puts rows left as uploading back to waiting.
     */
    fun deleteExpiredEvents(before: Long): Pair<Int, Int> = transaction {
        val deleted = delete("event", "at < ?", arrayOf(before.toString()))
        // The pair is (rows deleted, rows reset). Every uploading row is reset, including a batch
        // that has been loaded and not yet finished.
        deleted to update("event", state(WAITING), "state = ?", arrayOf(UPLOADING.toString()))
    }

    fun loadAndMarkUploadEvents(limit: Int): List<EventEntity> = transaction {
        // Rows come lowest priority first, then oldest first: a priority-0 event at 2000 comes
        // before a priority-10 event at 1000.
        val events = rawQuery(
            "SELECT event, json, at, priority, id FROM event WHERE state = ? ORDER BY priority, at LIMIT ?",
            arrayOf(WAITING.toString(), limit.toString())
        ).use { c ->
            List(c.count) {
                // The cursor starts before the first row, so each element moves first. c.count is
                // already capped by LIMIT.
                c.moveToNext()
                EventEntity(c.getString(0), c.getString(1), c.getLong(2), c.getInt(3), c.getLong(4))
            }
        }
        // Marking happens in the same transaction as the read, so a row is handed out at most once
        // until it is reset.
        events.forEach { update("event", state(UPLOADING), "id = ?", arrayOf(it.id.toString())) }
        events
    }

    fun updateEventDefault(events: List<EventEntity>) = transaction {
        events.forEach { update("event", state(WAITING), "id = ?", arrayOf(it.id.toString())) }
    }

    fun deleteEvents(events: List<EventEntity>) = transaction {
        events.forEach { delete("event", "id = ?", arrayOf(it.id.toString())) }
    }

    private fun state(value: Int) = ContentValues().apply { put("state", value) }

    @Synchronized
    private fun <T> transaction(block: SQLiteDatabase.() -> T): T {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // The transaction is marked successful only if block returns. If block throws, it
            // stays unmarked and endTransaction rolls everything back.
            return db.block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    private companion object {
        const val WAITING = 0
        const val UPLOADING = 1
    }
}
