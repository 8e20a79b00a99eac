package scheduling

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler

import storage.EventStore

/** Schedules an upload for each transport with stored events (TaskDispatcher's default kind). */
class Rescheduler(@JvmField val store: EventStore, @JvmField val scheduler: WorkScheduler)
