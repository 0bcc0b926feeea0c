/*
 * Joins the Maven arguments with single spaces and stores them as build.maven.arguments through
 * ConfigCommand.
 */
package io.moderne.cli.commands.config.build.maven;

import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

public class MavenArguments {

    public static class Edit extends ConfigCommand {
        public Edit(List<String> arguments) {
            super("build.maven.arguments", String.join(" ", arguments));
        }
    }
}
