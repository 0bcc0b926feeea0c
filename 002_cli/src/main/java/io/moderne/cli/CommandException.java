package io.moderne.cli;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.openrewrite.internal.lang.Nullable;

/**
 * A failure to report to the user: the message, hints on what to do next, and whether some of the
 * work succeeded anyway (exit code 2 rather than 1).
 */
@Getter
public class CommandException extends RuntimeException {
    private final List<String> hints;

    private final boolean partialSuccess;

    public CommandException(String message, String... hints) {
        super(message);
        this.hints = Arrays.asList(hints);
        this.partialSuccess = false;
    }

    public CommandException(String message, Throwable cause) {
        this(message, cause, false);
    }

    @Builder(builderMethodName = "")
    private CommandException(String message, @Nullable Throwable cause, boolean partialSuccess) {
        super(message, cause);
        this.hints = Collections.emptyList();
        this.partialSuccess = partialSuccess;
    }

    public static CommandExceptionBuilder builder(String message) {
        return new CommandExceptionBuilder().message(message);
    }
}
