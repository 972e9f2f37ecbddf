package com.dorbefen.locationmanager.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;

import org.slf4j.LoggerFactory;

// The settings store's logger: an SLF4J logger backed by logback, with a rolling log file under java.io.tmpdir.
public class TSLog {
    /**
     * setLogLevel and setMaxHistory cast this to logback's Logger, so with any other SLF4J binding
     * they throw ClassCastException.
     */
    public static final org.slf4j.Logger logger = LoggerFactory.getLogger(TSLog.class);
    private static final String LINE = "+----------------------------------------------------------------\n";
    private static RollingFileAppender<ILoggingEvent> fileAppender;

    /**
     * Only builds the prefixed text; nothing is logged here.
     */
    public static String warn(String message) {
        return "[warning] " + message;
    }

    public static String error(String message) {
        return "[error] " + message;
    }

    // The title line of a boxed block.
    public static String header(String title) {
        // For an empty title this gives a newline, the rule, "| " and a newline, then the rule
        // again.
        return "\n" + LINE + boxRow(title) + LINE;
    }

    // A text row of a boxed block.
    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    // 0 off, 1 error, 2 warning, 3 info, 4 debug, 5 and above the most verbose.
    public static void setLogLevel(int level) {
        // Out-of-range levels are clamped: -3 gives OFF and 9 gives TRACE.
        Level[] levels = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
        ((Logger) logger).setLevel(levels[Math.max(0, Math.min(level, levels.length - 1))]);
    }

    // Keeps the given number of days of rolled log files, from this call on.
    public static void setMaxHistory(int days) {
        Logger target = (Logger) logger;
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        String directory = System.getProperty("java.io.tmpdir");
        // Detach and stop the earlier appender first, or each call would add one more and every
        // line would be written again.
        if (fileAppender != null) {
            target.detachAppender(fileAppender);
            fileAppender.stop();
        }
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(context);
        appender.setFile(new File(directory, "settings.log").getPath());
        TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
        policy.setContext(context);
        policy.setParent(appender);
        policy.setFileNamePattern(new File(directory, "settings.%d{yyyy-MM-dd}.log").getPath());
        policy.setMaxHistory(days);
        // Logback parts do nothing until started, so each is started before the appender takes it,
        // and the appender before it is attached.
        policy.start();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d %-5level %msg%n");
        encoder.start();
        appender.setRollingPolicy(policy);
        appender.setEncoder(encoder);
        appender.start();
        target.addAppender(appender);
        fileAppender = appender;
    }
}
