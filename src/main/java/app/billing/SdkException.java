/*
 * Checked base type for SDK errors; subclasses supply only a message.
 */
package app.billing;

public abstract class SdkException extends Exception {
    public SdkException(String str) {
        super(str);
    }
}
