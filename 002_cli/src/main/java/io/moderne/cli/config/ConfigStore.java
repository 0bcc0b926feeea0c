/*
 * Static helpers resolve and read settings files and are shared with ConfigCommand and the clone
 * tests. current() turns tenant.properties into a Tenant and fails with a CommandException and a
 * hint when the file is missing.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;

import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import lombok.SneakyThrows;

import org.openrewrite.internal.lang.Nullable;

/**
 * The user's own settings, in files under ~/.moderne/cli. The current tenant is read from
 * tenant.properties, whose keys are named as Tenant's fields.
 */
public class ConfigStore {

    public static Path userSettings(String fileName) {
        // user.home is read on each call, so tests that set it redirect every later lookup into
        // their temp directory.
        return Paths.get(System.getProperty("user.home"), ".moderne", "cli", fileName);
    }

    @SneakyThrows
    public static Properties load(Path file) {
        Properties properties = new Properties();
        // A missing file gives empty Properties, so callers can add keys and store them as a new
        // file.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    public Current current() {
        Path file = userSettings("tenant.properties");
        if (!Files.exists(file)) {
            throw new CommandException("No tenant is configured: " + file + " does not exist.",
                    "Write the tenant's host, apiHost and apiToken into " + file);
        }
        Properties p = load(file);
        // An absent host or apiHost becomes a null URL, apiToken may be null, and an absent
        // skipSsl parses as false.
        return new Current(new Tenant(url(p.getProperty("host")), url(p.getProperty("apiHost")),
                p.getProperty("apiToken"), Boolean.parseBoolean(p.getProperty("skipSsl"))));
    }

    @Nullable
    @SneakyThrows
    private static URL url(@Nullable String url) {
        return url == null ? null : URI.create(url).toURL();
    }

    public static class Current {
        private final Tenant value;

        Current(Tenant value) {
            this.value = value;
        }

        public Tenant value() {
            return value;
        }
    }
}
