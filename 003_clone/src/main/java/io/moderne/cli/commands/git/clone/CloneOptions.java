/*
 * Holds the command-line settings shared by the clone commands: the directory to clone into, a cap
 * on how many repositories to take, and git clone flags that are passed straight through as
 * --filter, --depth and --single-branch.
 */
package io.moderne.cli.commands.git.clone;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine;

@NoArgsConstructor
@AllArgsConstructor
public class CloneOptions {
    @CommandLine.Parameters(index = "0", description = "The directory to clone all projects into. This directory will be created if it doesn't exist.")
    Path cloneInto;

    /**
     * Boxed so it can stay null; the Moderne listing then stops only when the server's results run
     * out.
     */
    @CommandLine.Option(names = "--limit", description = "The maximum number of repositories to clone.")
    Integer limit;

    @CommandLine.Option(names = "--filter")
    @Nullable
    String filter;

    @CommandLine.Option(names = "--depth")
    @Nullable
    String depth;

    @CommandLine.Option(names = "--single-branch")
    boolean singleBranch;
}
