package app.billing

/**
 * Outcome of a purchase flow: Success, Failed, or one of SimpleOutcome's two plain outcomes.
 */
abstract class Result
