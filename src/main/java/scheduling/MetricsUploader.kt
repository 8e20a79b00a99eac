package scheduling

import storage.EventStore

/** Uploads the store's dropped-event metrics; TaskDispatcher kind 10 clears them afterwards. */
class MetricsUploader(@JvmField val store: EventStore)
