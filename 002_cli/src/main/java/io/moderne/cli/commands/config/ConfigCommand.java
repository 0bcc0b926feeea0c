package io.moderne.cli.commands.config;

import io.moderne.cli.config.ConfigStore;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * Writes one setting for the repository at repositories.local: with save, into the repository's
 * .moderne/config.properties; without it, into the user's repositories.properties, keyed by the
 * repository's absolute path.
 */
public abstract class ConfigCommand {
    public boolean save;

    public RepositoryLevelConfiguration repositories;

    private final String key;

    private final String value;

    protected ConfigCommand(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @SneakyThrows
    public void execute() {
        Path local = repositories.local.toAbsolutePath().normalize();
        Path file = save ? local.resolve(".moderne").resolve("config.properties") : ConfigStore.userSettings("repositories.properties");
        Properties properties = ConfigStore.load(file);
        properties.setProperty(save ? key : local + "." + key, value);
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            properties.store(writer, null);
        }
    }

    public static class RepositoryLevelConfiguration {
        public Path local;
    }
}
