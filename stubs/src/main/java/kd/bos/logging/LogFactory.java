// Stand-in for the host platform (not the real kd.bos API): loggers writing to stderr.
// Setting: stub.log = off | error | warn | info (lowest level written, default warn).
package kd.bos.logging;

/**
 * getLog names each logger by its class's simple name; each call re-reads the threshold, fills
 * each "{}" with the next argument in turn, and prints a stack trace when the last argument is a
 * Throwable.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static int threshold() {
            switch (System.getProperty("stub.log", "warn")) {
                case "info":
                    return 0;
                case "error":
                    return 2;
                case "off":
                    return 3;
                default:
                    return 1;
            }
        }

        private void write(int level, String msg, Object[] args) {
            if (level < threshold()) {
                return;
            }
            StringBuilder sb = new StringBuilder(new String[]{"INFO", "WARN", "ERROR"}[level]).append(' ').append(name).append(": ");
            String text = String.valueOf(msg);
            int argIndex = 0;
            int pos = 0;
            int at;
            while ((at = text.indexOf("{}", pos)) >= 0 && args != null && argIndex < args.length) {
                sb.append(text, pos, at).append(args[argIndex++]);
                pos = at + 2;
            }
            sb.append(text.substring(pos));
            System.err.println(sb);
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }

        @Override
        public void info(String msg, Object... args) {
            write(0, msg, args);
        }

        @Override
        public void warn(String msg, Object... args) {
            write(1, msg, args);
        }

        @Override
        public void error(String msg, Object... args) {
            write(2, msg, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(2, msg, new Object[]{t});
        }

        @Override
        public void error(Throwable t) {
            write(2, String.valueOf(t), new Object[]{t});
        }
    }
}
