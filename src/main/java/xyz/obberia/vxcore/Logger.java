/*
 * Declares a one-method interface that accepts a text message to log.
 */
package xyz.obberia.vxcore;

public interface Logger {
	public void log(String msg);
}
