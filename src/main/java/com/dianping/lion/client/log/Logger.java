/*
 * Logging interface with leveled message methods, where info and warn also take varargs parameters
 * and warn and error can carry a Throwable.
 */
package com.dianping.lion.client.log;

public interface Logger {

    public boolean isDebugEnabled();

    public void debug(String message);

    public void info(String message);

    public void info(String message, Object... params);

    public void warn(String message, Object... params);

    public void warn(String message);

    public void warn(String message, Throwable exception);

    public void error(String message);

    public void error(String message, Throwable exception);
}
