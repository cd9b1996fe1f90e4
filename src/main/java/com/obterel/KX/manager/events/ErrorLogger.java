package com.obterel.KX.manager.events;

import com.obterel.KX.manager.main.Global;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * log and warn store entries through EventManager; writeLog only writes to the application log.
 */
public class ErrorLogger {

    // For severe errors

    public static void warn(Class<?> clazz, String format, Object... arg) {
        // EL_WARN builds a warning entry; any level other than EL_ERROR does the same.
        _log(KEEvent.EL_WARN, clazz, format, arg);
    }

    public static void log(Class<?> clazz, String format, Object... arg) {
        _log(KEEvent.EL_ERROR, clazz, format, arg);
    }

    private static void _log(int level, Class<?> clazz, String format, Object... arg) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, arg);

        LogInfo logItem;
        // EL_ERROR builds a severe-error entry, which doLog writes at error level.
        if (level == KEEvent.EL_ERROR)
            logItem = KEEvent.newSevereError(ft.getMessage());
        else
            logItem = KEEvent.newWarnError(ft.getMessage());

        // The event manager must exist already; the entry is stored, posted as a LogEvent and
        // written out.
        Global.getEventManager().doLog(logItem, clazz);
    }

    public static void log(Object o, String format, Object... args) {
        log(o.getClass(), format, args);
    }

    // slightly normal errors

    public static void writeLog(Class<?> clazz, String format, Object... arg) {
        // Not stored or posted; this only writes to the logger named after clazz.
        Logger log = LoggerFactory.getLogger(clazz);
        log.error(format, arg);
    }

    public static void writeLog(Object o, String format, Object... args) {
        writeLog(o.getClass(), format, args);
    }

}
