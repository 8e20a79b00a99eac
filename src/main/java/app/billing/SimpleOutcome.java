/*
 * Two Result outcomes without data; only identity tells them apart.
 */
package app.billing;

public final class SimpleOutcome extends Result {
    public static final SimpleOutcome CANCELLED = new SimpleOutcome();
    public static final SimpleOutcome PENDING = new SimpleOutcome();
}
