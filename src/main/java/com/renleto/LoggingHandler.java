/*
 * Writes each loggable record to standard error as one fixed-width line of level, logger name and
 * message, then prints the stack trace of any attached throwable. Parameters are substituted with
 * MessageFormat only when some are present and the message contains an opening brace. Formatting
 * and output errors go to the handler's ErrorManager instead of reaching the caller. flush and
 * close do nothing.
 */
package com.renleto;

import java.text.MessageFormat;
import java.util.IllegalFormatException;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class LoggingHandler extends Handler {

    /**
     * The level is left-aligned in 8 columns, and the logger name is padded or truncated to
     * exactly 52. Example: level INFO prints as INFO followed by four spaces.
     */
    private static final String format = "%1$-8s %2$-52.52s  %3$s%n";

    @Override
    public synchronized void publish(LogRecord record) {
        if (isLoggable(record)) {
            try {
                System.err.format(format, record.getLevel().getName(), record.getLoggerName(), formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.err);
                }
            } catch (IllegalFormatException e) {
                // A bad format or argument is reported as FORMAT_FAILURE, and any other exception
                // as WRITE_FAILURE, so publish never throws to the logger.
                reportError(null, e, ErrorManager.FORMAT_FAILURE);
            } catch (Exception e) {
                reportError(null, e, ErrorManager.WRITE_FAILURE);
            }
        }
    }

    @Override
    public void flush() {

    }

    @Override
    public void close() {

    }

    /**
     * Example: "Bound {0}" with parameter "port" gives "Bound port". A message without a brace is
     * returned as written even when parameters exist.
     */
    private Object formatMessage(LogRecord record) {
        String message = record.getMessage();
        Object[] parameters = record.getParameters();
        if (parameters == null || parameters.length == 0) {
            return message;
        }
        if (message.indexOf('{') < 0) {
            return message;
        }
        return MessageFormat.format(message, parameters);
    }
}
