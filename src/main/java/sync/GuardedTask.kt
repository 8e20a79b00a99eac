package sync

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

typealias GuardedTask = SynchronizationGuard.CriticalSection<Any?>
