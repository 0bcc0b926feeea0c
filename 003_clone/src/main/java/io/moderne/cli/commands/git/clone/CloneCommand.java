package io.moderne.cli.commands.git.clone;

import io.moderne.cli.config.ConfigStore;
import io.moderne.cli.ui.IndentProgressBar;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

/**
 * A command that clones repositories, with what the cloning shares: the output, the tenant and
 * the metadata-only mode.
 */
public abstract class CloneCommand implements Runnable {
    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    @CommandLine.Option(names = "--metadata-only", description = "Write .moderne/git.properties for each repository instead of cloning it.")
    boolean metadataOnly;

    ConfigStore configStore = new ConfigStore();

    void announce(String text) {
        spec.commandLine().getOut().println(Ansi.ansi().bold().a(text).boldOff());
    }

    IndentProgressBar progressBar() {
        return new IndentProgressBar(spec.commandLine().getOut());
    }
}
