/*
 * Checked exception carrying a string code that also serves as its message.
 */
package xyz.obberia.app;

public final class CmdError extends Exception {
    private final String code;

    public CmdError(String code) {
        super(code);
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }
}
