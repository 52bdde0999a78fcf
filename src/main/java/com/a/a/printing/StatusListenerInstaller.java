/*
 * Installs a logback status listener named by the logback.statusListenerClass system property. A
 * non-empty name is instantiated against the context, and a failure prints a stack trace and
 * installs nothing. A created listener gets the context, is started if it has a life cycle, and is
 * then added to the context's status manager.
 */
package com.a.a.printing;

import ch.qos.logback.core.spi.ContextAware;
import ch.qos.logback.core.spi.LifeCycle;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.StatusListener;
import ch.qos.logback.core.util.OptionHelper;

public class StatusListenerInstaller {
    private static void addStatusListener(LoggerContext context, StatusListener listener) {
        if (listener == null) {
            return;
        }
        if (listener instanceof ContextAware) {
            ((ContextAware)listener).setContext(context);
        }
        // The context is set before start so the listener already has it when it starts.
        if (listener instanceof LifeCycle) {
            ((LifeCycle)listener).start();
        }
        context.getStatusManager().add(listener);
    }

    private static void installListener(LoggerContext context, String className) {
        addStatusListener(context, StatusListenerInstaller.instantiateListener(context, className));
    }

    private static StatusListener instantiateListener(LoggerContext context, String className) {
        StatusListener statusListener;
        try {
            // The class must implement StatusListener; any instantiation failure leads to null,
            // which addStatusListener ignores.
            statusListener = (StatusListener)OptionHelper.instantiateByClassName(className, StatusListener.class, context);
        }
        catch (Exception e) {
            e.printStackTrace();
            statusListener = null;
        }
        return statusListener;
    }

    static void installConfiguredListener(LoggerContext context) {
        String className = OptionHelper.getSystemProperty("logback.statusListenerClass");
        // Nothing is installed when OptionHelper.isEmpty reports the property empty.
        if (!OptionHelper.isEmpty(className)) {
            StatusListenerInstaller.installListener(context, className);
        }
    }
}
