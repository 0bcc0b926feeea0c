/*
 * Runs CloneRepositoryRequest.cloneAll on one request, once with save true and once with save
 * false, and checks the files it should write. git.properties must hold the uri, changeset and
 * branch, and the five build settings must be placed the way ConfigCommand.execute places them.
 */
package io.moderne.cli.commands.git.clone;

import io.moderne.cli.config.ConfigStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CloneRepositoryRequestTest {
    @TempDir
    Path tempDir;

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void metadataOnlyCloneWritesRepositorySettings(boolean save) {
        // user.home points into the temp directory so that ConfigStore.userSettings resolves there
        // and the real home is never written.
        System.setProperty("user.home", tempDir.resolve("home").toString());
        Moderne command = new Moderne();
        // Built only for its effect on command: picocli fills any @Spec field, and the output
        // collected here is never checked.
        new CommandLine(command).setOut(new PrintWriter(new StringWriter()));
        CloneRepositoryRequest request = new CloneRepositoryRequest("ssh://git@github.com/org/app.git", "https://github.com/org/app",
                "main", "abc123", "17", "-Xmx1g", "-DskipTests", "--no-daemon", "//app:all");

        CloneRepositoryRequest.cloneAll(Collections.singletonList(request), command,
                new CloneOptions(tempDir.resolve("repos"), null, null, null, false), save, true);

        Path app = tempDir.resolve("repos").resolve("app");
        Properties git = ConfigStore.load(app.resolve(".moderne/git.properties"));
        assertEquals("ssh://git@github.com/org/app.git", git.getProperty("uri"));
        assertEquals("abc123", git.getProperty("changeset"));
        assertEquals("main", git.getProperty("branch"));
        Properties settings = ConfigStore.load(save ? app.resolve(".moderne/config.properties") :
                ConfigStore.userSettings("repositories.properties"));
        // With save false the keys carry the clone's absolute path, e.g.
        // <temp>/repos/app.java.version; with save true they are bare.
        String prefix = save ? "" : app.toAbsolutePath() + ".";
        assertEquals("17", settings.getProperty(prefix + "java.version"));
        assertEquals("-Xmx1g", settings.getProperty(prefix + "java.jvmOptions"));
        assertEquals("-DskipTests", settings.getProperty(prefix + "build.maven.arguments"));
        assertEquals("--no-daemon", settings.getProperty(prefix + "build.gradle.arguments"));
        assertEquals("//app:all", settings.getProperty(prefix + "build.bazel.rule"));
    }
}
