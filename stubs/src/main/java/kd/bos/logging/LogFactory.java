// Stand-in for the platform's log factory: a logger per class that writes to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e));
                e.printStackTrace(System.err);
            }

            private void write(String level, String message, Object... args) {
                StringBuilder line = new StringBuilder(level).append(' ').append(type.getSimpleName()).append(": ");
                int from = 0;
                for (Object arg : args) {
                    int at = message.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    line.append(message, from, at).append(arg);
                    from = at + 2;
                }
                System.err.println(line.append(message.substring(from)));
            }
        };
    }
}
