/*
 * Callers move the indent around nested results and count steps before finish; close flushes but
 * leaves the writer open.
 */
package io.moderne.cli.ui;

import java.io.PrintWriter;

/**
 * Progress as plain text lines: each result at the current indent, and a closing count.
 */
public class IndentProgressBar implements AutoCloseable {
    private final PrintWriter out;
    private int max;
    private int current;
    private int indent;

    public IndentProgressBar(PrintWriter out) {
        this.out = out;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public IndentProgressBar step() {
        current++;
        return this;
    }

    public IndentProgressBar indent() {
        indent++;
        return this;
    }

    public IndentProgressBar unindent() {
        // Unindenting below zero makes the next intermediateResult fail, since repeat rejects a
        // negative count.
        indent--;
        return this;
    }

    public void intermediateResult(String text) {
        out.println("  ".repeat(indent) + text);
    }

    public void finish(String message) {
        // E.g. three steps with max 5 and message Cloned print "Cloned (3/5)"; without setMax the
        // max shows as 0.
        out.printf("%s (%d/%d)%n", message, current, max);
    }

    @Override
    public void close() {
        out.flush();
    }
}
