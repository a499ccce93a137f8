/*
 * Checked exception whose string code is kept for getCode and also used as its message.
 */
package xyz.obberia.app;

public final class FetchError extends Exception {
    private final String code;

    public FetchError(String code) {
        super(code);
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }
}
