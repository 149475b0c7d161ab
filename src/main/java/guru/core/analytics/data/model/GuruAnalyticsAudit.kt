/*
 * Process-wide counters and flags. Each field is volatile on its own, with no lock across fields,
 * so a reader may see one field updated before another. ServiceLocator's interceptor writes
 * serverIp.
 */
package guru.core.analytics.data.model

/**
 * Counters and flags of this process, read by the session_active and sdk-init events.
 */
object GuruAnalyticsAudit {
    @Volatile var total = 0
    @Volatile var deleted = 0
    @Volatile var uploaded = 0
    @Volatile var sessionTotal = 0
    @Volatile var sessionDeleted = 0
    @Volatile var sessionUploaded = 0
    @Volatile var serverIp = ""
    @Volatile var networkAvailable = false
    @Volatile var uploadReady = false
    @Volatile var engineInitialized = false
    @Volatile var eventDispatcherStarted = false
    @Volatile var fgHelperInitialized = false
}
