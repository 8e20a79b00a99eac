/*
 * Checked error for use before setup, with one shared instance, NOT_CONFIGURED, that callers can
 * throw.
 */
package app.billing;

public final class SdkNotConfiguredException extends SdkException {
    public static final SdkNotConfiguredException NOT_CONFIGURED = new SdkNotConfiguredException("SDK not configured — call ValnofenSDK.configure() first");

    public SdkNotConfiguredException(String str) {
        super(str);
    }
}
