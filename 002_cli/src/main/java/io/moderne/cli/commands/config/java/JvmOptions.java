/*
 * Stores the options, joined by single spaces, as java.jvmOptions; an empty list stores an empty
 * string.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

public class JvmOptions {

    public static class Edit extends ConfigCommand {
        public Edit(List<String> options) {
            super("java.jvmOptions", String.join(" ", options));
        }
    }
}
