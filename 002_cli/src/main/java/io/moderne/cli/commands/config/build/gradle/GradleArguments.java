/*
 * Joins the arguments with single spaces, e.g. --no-daemon and -q into "--no-daemon -q", under
 * build.gradle.arguments.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

public class GradleArguments {

    public static class Edit extends ConfigCommand {
        public Edit(List<String> arguments) {
            super("build.gradle.arguments", String.join(" ", arguments));
        }
    }
}
