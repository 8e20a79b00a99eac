package app.billing

/**
 * Outcome of a purchase flow: Success, Failed, or one of DispatcherHolder's two plain outcomes.
 */
abstract class Result
