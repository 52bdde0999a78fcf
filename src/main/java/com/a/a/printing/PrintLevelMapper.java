package com.a.a.printing;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.Level;

public class PrintLevelMapper {
    /**
     * Levels 5000 and 10000 share one result. Any other value, including higher ones, throws
     * rather than being clamped to the nearest level.
     */
    public static int getPrintLevel(ILoggingEvent context) {
        int level;
        Level level2 = context.getLevel();
        switch (level2.levelInt) {
            case 5000: 
            case 10000:
                level = 7;
                break;
            case 20000:
                level = 6;
                break;
            case 30000: 
                level = 4;
                break;
            case 40000:
                level = 3;
                break;
            default:
                throw new IllegalArgumentException(new StringBuilder().append("Level ").append(level2).append(" is not a valid level for a printing method").toString());
        }
        return level;
    }
}
