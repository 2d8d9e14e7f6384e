/*
 * Application subclass that runs two steps at startup. It stores the application context in a
 * static field for code that has no Context of its own, and it attaches a file appender to the
 * logback root logger, writing to the app's private files directory. getEnvironment lazily parses
 * the build's environment name from a string resource into the Environment enum. It therefore
 * works only after onCreate has set the context.
 */
package com.zalsavia.inetnowsync;

import android.app.Application;
import android.content.Context;

import java.io.File;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.FileAppender;

import org.slf4j.LoggerFactory;

/**
 * The application: gives the rest of the app its context and the build's environment, and sends
 * the app's log to files/logfile.txt, which SendLogService gathers.
 */
public class App extends Application {
    enum Environment { DEV, SQA, STG, PROD }

    private static Context context;
    private static Environment environment;

    static Context getContext() {
        return context;
    }

    /**
     * Read once from the string resource app_environment.
     */
    static Environment getEnvironment() {
        if (environment == null) {
            // Enum.valueOf throws IllegalArgumentException if the resource text is not exactly one
            // of DEV, SQA, STG or PROD.
            environment = Environment.valueOf(context.getString(R.string.app_environment));
        }
        return environment;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before anything calls getContext or getEnvironment, since both read this field.
        context = getApplicationContext();
        startFileLog(new File(getFilesDir(), "logfile.txt"));
    }

    private static void startFileLog(File file) {
        // This cast holds only while logback is the SLF4J binding; with any other binding it
        // throws ClassCastException.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{0} - %msg%n");
        encoder.start();

        FileAppender<ch.qos.logback.classic.spi.ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(loggerContext);
        appender.setName("logfile");
        appender.setFile(file.getAbsolutePath());
        appender.setEncoder(encoder);
        appender.start();

        Logger root = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // Any appender already named logfile is detached and stopped first, so running
        // startFileLog again does not write every line twice.
        ch.qos.logback.core.Appender<ch.qos.logback.classic.spi.ILoggingEvent> previous = root.getAppender("logfile");
        if (previous != null) {
            root.detachAppender(previous);
            previous.stop();
        }
        root.addAppender(appender);
    }
}
