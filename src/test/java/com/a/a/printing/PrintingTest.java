/*
 * Tests two logging helpers: PrintLevelMapper turns a logback event's level into a number, and
 * StatusListenerInstaller reads the logback.statusListenerClass system property and attaches that
 * listener to a LoggerContext. The installer tests share that JVM-wide property, so each sets it
 * just before the call and an after-each hook clears it.
 */
package com.a.a.printing;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.status.OnConsoleStatusListener;
import ch.qos.logback.core.status.StatusListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PrintingTest {

    /**
     * Builds a bare event that carries only the level, so the mapper's result depends on nothing
     * else.
     */
    private static int map(Level level) {
        LoggingEvent event = new LoggingEvent();
        event.setLevel(level);
        return PrintLevelMapper.getPrintLevel(event);
    }

    @Test
    void mapsEachLevelAndRefusesTheOthers() {
        assertEquals(7, map(Level.TRACE));
        assertEquals(7, map(Level.DEBUG));
        assertEquals(6, map(Level.INFO));
        assertEquals(4, map(Level.WARN));
        assertEquals(3, map(Level.ERROR));
        // A level other than these five, such as OFF, must throw, and the message must name the
        // level.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> map(Level.OFF));
        assertTrue(e.getMessage().contains("OFF"));
    }

    @AfterEach
    void clearProperty() {
        // Without this, a value set by one test would leak into later tests in the same JVM.
        System.clearProperty("logback.statusListenerClass");
    }

    @Test
    void installsAndStartsTheConfiguredListener() {
        LoggerContext context = new LoggerContext();
        System.setProperty("logback.statusListenerClass", OnConsoleStatusListener.class.getName());
        StatusListenerInstaller.installConfiguredListener(context);
        // A fresh context starts with no listeners, so index 0 is the one just installed.
        StatusListener listener = context.getStatusManager().getCopyOfStatusListenerList().get(0);
        assertTrue(listener instanceof OnConsoleStatusListener);
        assertTrue(((OnConsoleStatusListener) listener).isStarted());
        assertSame(context, ((OnConsoleStatusListener) listener).getContext());
    }

    @Test
    void skipsAClassThatCannotBeMadeAndAnEmptyProperty() {
        LoggerContext context = new LoggerContext();
        // Covers a class name that cannot be loaded and an empty value in one context; neither may
        // throw or add a listener.
        System.setProperty("logback.statusListenerClass", "no.such.Listener");
        StatusListenerInstaller.installConfiguredListener(context);
        System.setProperty("logback.statusListenerClass", "");
        StatusListenerInstaller.installConfiguredListener(context);
        assertTrue(context.getStatusManager().getCopyOfStatusListenerList().isEmpty());
    }
}
