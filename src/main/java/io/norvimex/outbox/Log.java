/*
 * Holds static logging over an SLF4J logger named by LOG_TAG. init sets a minimum level and a
 * bitmask of contexts, and log writes a line only when its context bits overlap the mask and its
 * level is at or above the minimum. Until init is called both values are 0, so no line passes the
 * context test.
 */
package io.norvimex.outbox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Log {
    public static final String LOG_TAG = "NORVIMEX";

    public static final int LVL_VERBOSE = 1;
    public static final int LVL_DEBUG = 2;
    public static final int LVL_INFO = 3;
    public static final int LVL_WARN = 4;
    public static final int LVL_ERROR = 5;

    /**
     * Sets every bit but the sign bit, so it overlaps every CTX value.
     */
    public static final int CTX_ALL = 0x7fffffff;
    public static final int CTX_UNDEFINED = 1;
    public static final int CTX_LOCAL = 1 << 3;
    public static final int CTX_REMOTE = 1 << 1;
    public static final int CTX_NETWORK = 1 << 2;
    public static final int CTX_TRANSPORT = 1 << 4;

    private static Logger logger = null;
    private static int level;
    private static int contexts;

    static {
        if (logger == null) {
            logger = LoggerFactory.getLogger(LOG_TAG);
        }
    }

    public static void init(int level, int contexts) {
        Log.level = level;
        Log.contexts = contexts;
    }

    public static void log(int level, int contexts, String format, Object... args) {
       Log.log(level, contexts, String.format(format, args));
    }

    public static void log(int level, int contexts, String line) {
        // Example: after init(LVL_INFO, CTX_NETWORK | CTX_LOCAL), giving a mask of 12, a LVL_DEBUG
        // line is dropped because 3 > 2, and a LVL_WARN line with CTX_TRANSPORT is dropped because
        // 12 & 16 is 0.
        if (0 < (Log.contexts & contexts) && Log.level <= level) {
            switch (level) {
                case LVL_DEBUG:
                    logger.debug(line);
                    break;

                case LVL_INFO:
                    logger.info(line);
                    break;

                case LVL_WARN:
                    logger.warn(line);
                    break;

                case LVL_ERROR:
                    logger.error(line);
                    break;

                // LVL_VERBOSE and any level without its own case go to trace.
                default:
                    logger.trace(line);
                    break;
            }
        }
    }

    public static String cut(String line) {
        return cut(0, line);
    }

    public static String cut(int length, String line) {
        // A length of 0 means the default of 150, and a line shorter than the limit is returned
        // whole, so cut(10, "abc") gives "abc".
        if (length == 0) {
            length = 150;
        }

        length = Math.min(length, line.length());
        return line.substring(0, length);
    }
}
