/*
 * The clone command node: no action of its own, only the Moderne subcommand.
 */
package io.moderne.cli.commands.git.clone;

import picocli.CommandLine;

@CommandLine.Command(name = "clone", description = "Clones repositories.", subcommands = Moderne.class)
public class Clone {
}
