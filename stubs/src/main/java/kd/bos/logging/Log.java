// Stand-in for the platform's logger: writes "{}"-formatted lines to standard error.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable e);
}
