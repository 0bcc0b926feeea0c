/*
 * Gathers a program, its arguments and extra environment variables through chained calls, then
 * starts it in the working directory. run returns standard output and throws on a non-zero exit.
 * runAndLog appends the command line and all output to a file and returns the exit code. Each run
 * starts a new process from everything gathered so far, which is never cleared.
 */
package io.moderne.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.openrewrite.internal.lang.Nullable;

/**
 * Builds up a command line and runs it in a working directory.
 */
public class ExecShell {
    private final String command;
    private final Path workingDirectory;
    private final List<String> params = new ArrayList<>();
    private final Map<String, String> env = new LinkedHashMap<>();

    public ExecShell(String command, Path workingDirectory) {
        this.command = command;
        this.workingDirectory = workingDirectory;
    }

    public ExecShell params(String... params) {
        this.params.addAll(Arrays.asList(params));
        return this;
    }

    /**
     * A space-separated line of parameters, such as "config user.email".
     */
    public ExecShell args(String line) {
        // Splits on runs of whitespace with no quoting, so " init -q  --bare " gives init, -q and
        // --bare; an argument that holds spaces has to go through params instead.
        return params(line.trim().split("\\s+"));
    }

    public ExecShell arg(String name, @Nullable String value) {
        return value == null ? this : params(name, value);
    }

    public ExecShell argIf(Supplier<String> arg, boolean condition) {
        return condition ? params(arg.get()) : this;
    }

    public ExecShell env(String name, String value) {
        env.put(name, value);
        return this;
    }

    /**
     * @return the standard output; a non-zero exit throws, with the standard error in the message.
     */
    @SneakyThrows
    public String run() {
        Process process = processBuilder().start();
        // Standard error is drained on another thread while this one reads standard output, so a
        // process that fills one pipe cannot stall while the other is waiting to be read.
        CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
        String out = read(process.getInputStream());
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new CommandException("Exit code " + exitCode + " from " + this + "\n" + err.join().trim());
        }
        return out;
    }

    /**
     * Appends the command line and its output to the log file.
     */
    @SneakyThrows
    public int runAndLog(Path logFile) {
        Files.write(logFile, ("> " + this + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return processBuilder()
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
                .start()
                .waitFor();
    }

    private ProcessBuilder processBuilder() {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(command);
        commandLine.addAll(params);
        // The program is started directly, with no shell, so parameters reach it verbatim; the env
        // map below is added to the inherited environment rather than replacing it.
        ProcessBuilder builder = new ProcessBuilder(commandLine).directory(workingDirectory.toFile());
        builder.environment().putAll(env);
        return builder;
    }

    private static String read(InputStream in) {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        // E.g. directory /tmp/x, env A=b c, command git and params commit, -m, it's give: cd
        // /tmp/x && A='b c' git commit -m 'it'\''s'. The command itself is never quoted.
        return Stream.of(Stream.of("cd " + quote(workingDirectory.toString()) + " &&"),
                        env.entrySet().stream().map(e -> e.getKey() + "=" + quote(e.getValue())),
                        Stream.of(command), params.stream().map(ExecShell::quote))
                .flatMap(s -> s)
                .collect(Collectors.joining(" "));
    }

    private static String quote(String s) {
        // Words made only of letters, digits, underscore and @%+=:,./~- stay bare; any other, the
        // empty string too, is single-quoted, with each inner ' written as '\''.
        return s.matches("[\\w@%+=:,./~-]+") ? s : "'" + s.replace("'", "'\\''") + "'";
    }
}
