package com.a.a.printing;

import com.app.core.component.ContextAware;
import com.app.core.component.Startable;
import com.app.core.logging.LoggerContext;
import com.app.core.status.StatusListener;
import com.app.core.util.ConfigUtil;

public class StatusListenerInstaller {
    /**
     * The context is set before start and start happens before registration, so the listener is
     * running once it begins receiving statuses. Null from a failed instantiation is skipped.
     */
    private static void addStatusListener(LoggerContext context, StatusListener listener) {
        if (listener == null) {
            return;
        }
        if (listener instanceof ContextAware) {
            ((ContextAware)listener).setContext(context);
        }
        if (listener instanceof Startable) {
            ((Startable)listener).start();
        }
        context.getStatusManager().add(listener);
    }

    private static void installListener(LoggerContext context, String className) {
        addStatusListener(context, StatusListenerInstaller.instantiateListener(context, className));
    }

    /**
     * Failure is printed and returned as null, never thrown.
     */
    private static StatusListener instantiateListener(LoggerContext context, String className) {
        StatusListener statusListener;
        try {
            statusListener = (StatusListener)ConfigUtil.instantiate(className, StatusListener.class, context);
        }
        catch (Exception e) {
            e.printStackTrace();
            statusListener = null;
        }
        return statusListener;
    }

    static void installConfiguredListener(LoggerContext context) {
        String classname = ConfigUtil.getSystemProperty("logback.statusListenerClass");
        // Nothing is installed when ConfigUtil.isEmpty reports the property empty.
        if (!ConfigUtil.isEmpty(classname)) {
            StatusListenerInstaller.installListener(context, classname);
        }
    }
}
