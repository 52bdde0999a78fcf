/*
 * Maps a logback event's level to a print level number: TRACE and DEBUG give 7, INFO gives 6, WARN
 * gives 4 and ERROR gives 3.
 */
package com.a.a.printing;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.Level;

public class PrintLevelMapper {
    public static int getPrintLevel(ILoggingEvent event) {
        int printLevel;
        Level level = event.getLevel();
        switch (level.levelInt) {
            case 5000: 
            case 10000:
                printLevel = 7;
                break;
            case 20000:
                printLevel = 6;
                break;
            case 30000: 
                printLevel = 4;
                break;
            case 40000:
                printLevel = 3;
                break;
            default:
                // Levels without a mapping, such as OFF and ALL, are rejected here.
                throw new IllegalArgumentException("Level " + level + " is not a valid level for a printing method");
        }
        return printLevel;
    }
}
