/*
 * Stores the version string unchanged as the repository's java.version setting.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.commands.config.ConfigCommand;

public class Version {

    public static class Edit extends ConfigCommand {
        public Edit(String version) {
            super("java.version", version);
        }
    }
}
