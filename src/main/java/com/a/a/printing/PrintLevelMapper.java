package com.a.a.printing;

import com.app.core.event.PrintContext;
import com.app.core.logging.PrintLevel;

public class PrintLevelMapper {
    /**
     * Levels 5000 and 10000 share one result. Any other value, including higher ones, throws
     * rather than being clamped to the nearest level.
     */
    public static int getPrintLevel(PrintContext context) {
        int level;
        PrintLevel level2 = context.getLevel();
        switch (level2.value) {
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
