// Stand-in for the host platform's logger factory: logs go to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return (message, cause) -> System.err.println(type.getSimpleName() + ": " + message + ": " + cause);
    }
}
