// Stand-in for the platform's logger factory: errors to standard error, info only with -Dhost.log=true.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        boolean info = Boolean.getBoolean("host.log");
        return new Log() {
            @Override
            public void info(String message) {
                if (info) {
                    System.err.println("[" + owner.getSimpleName() + "] " + message);
                }
            }

            @Override
            public void info(String format, Object... args) {
                String message = format;
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                info(message);
            }

            @Override
            public void error(String message) {
                System.err.println("[" + owner.getSimpleName() + "] " + message);
            }

            @Override
            public void error(Throwable error) {
                error(String.valueOf(error));
            }
        };
    }
}
