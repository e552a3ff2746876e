package com.ixnenex.droidutils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The throwable's toString followed by its full stack trace, causes included.
     */
    public static String getDetails(Throwable e) {
        if (e == null)
            return "null";
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
