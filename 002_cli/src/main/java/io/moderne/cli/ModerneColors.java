/*
 * Named 24-bit colors; highlight wraps text in the ANSI escape that sets that foreground color,
 * followed by a reset.
 */
package io.moderne.cli;

import org.fusesource.jansi.Ansi;

public enum ModerneColors {
    Grey(0x8c8c8c),
    Blue(0x2f42ff),
    Yellow(0xffc400);

    private final int rgb;

    ModerneColors(int rgb) {
        this.rgb = rgb;
    }

    public int rgb() {
        return rgb;
    }

    public String highlight(String text) {
        return Ansi.ansi().fgRgb(rgb).a(text).reset().toString();
    }
}
