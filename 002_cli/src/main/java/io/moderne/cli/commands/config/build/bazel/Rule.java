/*
 * Stores the given rule as build.bazel.rule through ConfigCommand, per repository or per user.
 */
package io.moderne.cli.commands.config.build.bazel;

import io.moderne.cli.commands.config.ConfigCommand;

public class Rule {

    public static class Edit extends ConfigCommand {
        public Edit(String rule) {
            super("build.bazel.rule", rule);
        }
    }
}
