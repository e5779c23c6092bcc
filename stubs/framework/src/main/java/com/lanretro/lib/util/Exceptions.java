// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.util;

/**
 * Stand-in for the framework's exception helpers.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * @return each throwable of the cause chain as "class: message", joined by " caused by "
     */
    public static String details(final Throwable e) {
        final StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t != e) {
                sb.append(" caused by ");
            }
            sb.append(t.getClass().getName()).append(": ").append(t.getMessage());
        }
        return sb.toString();
    }

    /**
     * @return the message, or the class's simple name when there is none
     */
    public static String friendlyMessage(final Exception e) {
        return Strings.isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
    }
}
