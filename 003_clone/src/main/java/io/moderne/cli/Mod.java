package io.moderne.cli;

import io.moderne.cli.commands.git.clone.Clone;

import java.io.PrintWriter;

import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;

/**
 * The start: the command tree "mod git clone moderne".
 */
@CommandLine.Command(name = "mod", subcommands = Mod.Git.class)
public class Mod {
    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, scope = CommandLine.ScopeType.INHERIT, description = "Show this help message and exit.")
    boolean help;

    @CommandLine.Command(name = "git", description = "Git operations across many repositories.", subcommands = Clone.class)
    static class Git {
    }

    public static void main(String[] args) {
        AnsiConsole.systemInstall();
        System.exit(commandLine().execute(args));
    }

    /**
     * A CommandException is printed as its cause's stack trace, then its message and hints;
     * exit code 2 when some of the work succeeded, 1 otherwise.
     */
    public static CommandLine commandLine() {
        return new CommandLine(new Mod()).setExecutionExceptionHandler((ex, commandLine, parseResult) -> {
            if (!(ex instanceof CommandException)) {
                throw ex;
            }
            CommandException e = (CommandException) ex;
            PrintWriter err = commandLine.getErr();
            if (e.getCause() != null) {
                e.getCause().printStackTrace(err);
            }
            err.println(commandLine.getColorScheme().errorText(e.getMessage()));
            e.getHints().forEach(err::println);
            err.flush();
            return e.isPartialSuccess() ? 2 : 1;
        });
    }
}
