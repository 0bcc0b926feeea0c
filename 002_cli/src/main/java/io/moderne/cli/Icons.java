/*
 * A constant holder for the warning symbol; the private constructor blocks instances.
 */
package io.moderne.cli;

public class Icons {
    public static final String WARNING = "⚠";

    private Icons() {
    }
}
