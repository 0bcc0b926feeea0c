/*
 * Clones a list of repositories into one directory, giving each a directory name and reporting
 * progress on a shared progress bar. For each request, cloneAll either reuses an existing clone,
 * writes only a metadata file, or runs git clone against the primary URI and then the alternate
 * URI, optionally checking out a changeset. It then applies any per-repository Java or build
 * settings through config commands. A failure is caught and recorded, the loop moves on to the
 * next repository, and at the end one exception is thrown whose cause is the first failure.
 */
package io.moderne.cli.commands.git.clone;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Icons;
import io.moderne.cli.Links;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.commands.config.build.bazel.Rule;
import io.moderne.cli.commands.config.build.gradle.GradleArguments;
import io.moderne.cli.commands.config.build.maven.MavenArguments;
import io.moderne.cli.commands.config.java.JvmOptions;
import io.moderne.cli.commands.config.java.Version;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.FileWriter;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.jgit.transport.URIish;

@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class CloneRepositoryRequest {
    /**
     * Used both to derive the directory name and as the first clone attempt.
     */
    private final String uri;

    /**
     * Tried only when cloning from uri exits with a non-zero status.
     */
    @Nullable
    private final String alternateUri;

    private final String branch;

    /**
     * After a real clone this commit is checked out; in metadata-only mode it is written to
     * git.properties instead.
     */
    @Nullable
    private final String changeset;

    /**
     * This field and the four below it are each applied as a repository-level config edit, but
     * only when non-null.
     */
    @Nullable
    private final String java;

    @Nullable
    private final String jvmOpts;

    @Nullable
    private final String mavenArgs;

    @Nullable
    private final String gradleArgs;

    @Nullable
    private final String bazelRule;

    private String repoName(boolean showFullPath) {
        String repoName;
        try {
            repoName = new URIish(uri)
                    .getPath()
                    .replaceAll("^/", "")
                    .replaceAll("\\.git$", "");
            if (!showFullPath) {
                repoName = repoName.substring(repoName.lastIndexOf('/') + 1);
            }
        } catch (URISyntaxException e) {
            // An unparsable URI fails this repository with a CommandException, which cloneAll
            // records as a failure.
            throw new CommandException("Unreadable URI " + uri, e);
        }
        return repoName;
    }

    /**
     * cloneOptions.cloneInto is rewritten in place, so the caller sees the expanded path
     * afterwards.
     */
    @SneakyThrows
    public static void cloneAll(List<CloneRepositoryRequest> repositoriesToClone, CloneCommand command, CloneOptions cloneOptions, boolean save, boolean metadataOnly) {
        // Only a leading "~/" is expanded to the user's home directory; other forms of "~" are
        // left alone.
        if (cloneOptions.cloneInto.toString().startsWith("~/")) {
            cloneOptions.cloneInto = Paths.get(cloneOptions.cloneInto.toString().replaceFirst("^~", System.getProperty("user.home")));
        }
        command.announce("Cloning repositories");

        // The log file is created before any git run, so it can be linked in the message below and
        // every clone in the loop can log to it.
        Path cloneLog = Links.touch(cloneOptions.cloneInto.resolve("clone.log"));
        command.spec.commandLine().getOut().printf("Clone output will be written to %s%n%n", Links.link(cloneLog));

        // keep track of the failures in the order they occurred
        Map<CloneRepositoryRequest, Throwable> failures = new LinkedHashMap<>();
        boolean anyCloned = false;

        try (IndentProgressBar progressBar = command.progressBar()) {
            progressBar.setMax(repositoriesToClone.size());

            // if any two repositories share a short name and a branch, use the full path as the directory name;
            // directory names that still collide get "-<branch>" appended
            Map<String, List<CloneRepositoryRequest>> byName = repositoriesToClone.stream()
                    .collect(Collectors.groupingBy(cloneRepositoryRequest -> cloneRepositoryRequest.repoName(false) + "-" + cloneRepositoryRequest.branch));
            // One collision switches every repository to full-path names, not just the colliding
            // ones; e.g. org-a/app@main and org-b/app@main both map to key "app-main", so they
            // clone into "org-a/app" and "org-b/app".
            boolean includeFullPath = byName.values().stream().anyMatch(it -> 1 < it.size());

            // First pass counts how many requests map to each directory name so the second pass
            // can tell which ones still collide.
            Map<String, Integer> cloneNameCount = new HashMap<>();
            for (CloneRepositoryRequest repo : repositoriesToClone) {
                String dirName = repo.repoName(includeFullPath);
                cloneNameCount.merge(dirName, 1, Integer::sum);
            }

            for (CloneRepositoryRequest repo : repositoriesToClone) {
                String dirName = repo.repoName(includeFullPath);
                progressBar.intermediateResult(ModerneColors.Yellow.highlight(">") + " " + describe(repo, includeFullPath));
                progressBar.indent();

                // Example: the same repository requested on main and dev gives keys "app-main" and
                // "app-dev", so full paths are not used, but both names are "app" with count 2, so
                // they become "app-main" and "app-dev".
                if (cloneNameCount.get(dirName) > 1) {
                    dirName += "-" + repo.branch;
                }

                Path cloneAt = cloneOptions.cloneInto.resolve(dirName);
                try {
                    // An existing .git directory counts as a success without running git; the
                    // config edits below are still applied to it.
                    if (Files.isDirectory(cloneAt.resolve(".git"))) {
                        progressBar.intermediateResult("Clone '" + dirName + "' already exists");
                        anyCloned = true;
                    } else if (metadataOnly) {
                        // Only a successful metadata write counts toward anyCloned.
                        anyCloned |= writeMetadata(cloneAt, repo, progressBar);
                    } else {
                        // First try the primary uri, cloning at the requested branch
                        ExecShell gitCmd = new ExecShell("git", cloneOptions.cloneInto)
                                .params("clone")
                                .arg("--branch", repo.branch)
                                .arg("--filter", cloneOptions.filter)
                                .arg("--depth", cloneOptions.depth)
                                .argIf(() -> "--single-branch", cloneOptions.singleBranch)
                                .env("GIT_TERMINAL_PROMPT", "0")
                                .params(repo.uri, dirName);
                        if (StringUtils.isBlank(System.getenv("GIT_SSH_COMMAND"))) {
                            // keep SSH from prompting interactively when no key is available
                            gitCmd.env("GIT_SSH_COMMAND", "ssh -oBatchMode=yes");
                        }
                        // Any non-zero git exit status counts as a failed attempt.
                        boolean fail = gitCmd
                                .runAndLog(cloneLog) != 0;

                        // Now try the alternate uri, if there is one and the first attempt failed:
                        if (fail) {
                            if (repo.alternateUri != null) {
                                // gitCmd is reassigned, so the reproduce command in the exception
                                // below shows the last attempt, which is the alternate URI when
                                // there is one.
                                gitCmd = new ExecShell("git", cloneOptions.cloneInto)
                                        .params("clone")
                                        .arg("--branch", repo.branch)
                                        .arg("--filter", cloneOptions.filter)
                                        .arg("--depth", cloneOptions.depth)
                                        .argIf(() -> "--single-branch", cloneOptions.singleBranch)
                                        .env("GIT_TERMINAL_PROMPT", "0")
                                        .params(repo.alternateUri, dirName);
                                if (StringUtils.isBlank(System.getenv("GIT_SSH_COMMAND"))) {
                                    // keep SSH from prompting interactively when no key is available
                                    gitCmd.env("GIT_SSH_COMMAND", "ssh -oBatchMode=yes");
                                }
                                fail = gitCmd
                                        .runAndLog(cloneLog) != 0;
                            }
                        }
                        // If both fail, throw a CommandException
                        if (fail) {
                            // Thrown inside the try, so it is caught below and recorded rather
                            // than ending the loop.
                            throw new CommandException(
                                    "The clone failed.",
                                    "Examine the log output at " + Links.link(cloneLog),
                                    "Reproduce the attempted clone with:\n" + ModerneColors.Grey.highlight(gitCmd.toString())
                            );
                        }

                        // Runs inside the new clone so its working tree moves to the requested
                        // commit after the branch clone.
                        if (repo.changeset != null) {
                            new ExecShell("git", cloneOptions.cloneInto.resolve(dirName))
                                    .params("checkout", repo.changeset)
                                    .run();
                        }

                        anyCloned = true;
                    }

                    // These edits run for existing clones, metadata-only writes and fresh clones
                    // alike; save is forwarded to each config command.
                    if (repo.java != null) {
                        applyConfig(new Version.Edit(repo.java), cloneAt, save).execute();
                    }
                    if (repo.jvmOpts != null) {
                        applyConfig(new JvmOptions.Edit(Collections.singletonList(repo.jvmOpts)), cloneAt, save).execute();
                    }
                    if (repo.mavenArgs != null) {
                        applyConfig(new MavenArguments.Edit(Collections.singletonList(repo.mavenArgs)), cloneAt, save).execute();
                    }
                    if (repo.gradleArgs != null) {
                        applyConfig(new GradleArguments.Edit(Collections.singletonList(repo.gradleArgs)), cloneAt, save).execute();
                    }
                    if (repo.bazelRule != null) {
                        applyConfig(new Rule.Edit(repo.bazelRule), cloneAt, save).execute();
                    }
                } catch (Throwable t) {
                    // Only the first error gets the note about its stack trace, because only the
                    // first failure becomes the final exception's cause.
                    progressBar.intermediateResult(Icons.WARNING + " The clone produced an error." + (failures.isEmpty() ?
                            " Since this is the first error, its stack trace will be shown at the completion of the run." : ""));

                    // Requests with equal fields map to one entry, so failures.size() counts
                    // distinct requests.
                    failures.put(repo, t);
                }

                // Runs whether or not this repository failed, keeping indentation and step count
                // in line with the list.
                progressBar.unindent().step();
            }

            // The count is the number of requests, including any that failed.
            progressBar.finish("Cloned " + repositoriesToClone.size() + " repositories");

            if (!failures.isEmpty()) {
                //get first failure from the first item in the map
                Map.Entry<CloneRepositoryRequest, Throwable> firstFailedEntry = failures.entrySet().iterator().next();
                // The first recorded failure becomes the cause, and partialSuccess tells the
                // caller whether at least one repository ended up cloned or written.
                throw CommandException.builder(
                                (failures.size() == 1 ? "A repository" : failures.size() + " repositories") +
                                        " failed to clone. The exception for the failure on " + describe(firstFailedEntry.getKey(), includeFullPath) + " is shown above.")
                        .cause(firstFailedEntry.getValue())
                        .partialSuccess(anyCloned)
                        .build();
            }
        }
    }

    /**
     * Writes uri, changeset and branch to .moderne/git.properties under the clone directory
     * without running git, and returns false if the directory can't be created.
     */
    @SneakyThrows
    private static boolean writeMetadata(Path cloneAt, CloneRepositoryRequest repo, IndentProgressBar progressBar) {
        Path metadata = cloneAt.resolve(".moderne").resolve("git.properties");
        // The existing-directory check comes first, because mkdirs also returns false when the
        // directory is already there.
        if(!Files.exists(metadata.getParent()) && !metadata.getParent().toFile().mkdirs()) {
            progressBar.intermediateResult(Icons.WARNING + " Unable to create a .moderne/git.properties file.");
            return false;
        }

        // A missing changeset is reported as a warning here; writing continues below.
        if(repo.changeset == null) {
            progressBar.intermediateResult(Icons.WARNING + Ansi.ansi().render(" @|bold changeset|@ is required to perform a metadata-only clone"));
        }

        Properties p = new Properties();
        p.put("v", "1");
        p.put("uri", repo.uri);
        p.put("changeset", repo.changeset);
        p.put("branch", repo.branch);
        try (FileWriter fw = new FileWriter(metadata.toFile())) {
            p.store(fw, null);
        }
        return true;
    }

    /**
     * Renders "name@branch" in blue and resets the colour so text that follows is not tinted.
     */
    private static Ansi describe(CloneRepositoryRequest repo, boolean showFullPath) {
        return Ansi.ansi().fgRgb(ModerneColors.Blue.rgb()).a(repo.repoName(showFullPath)).a('@').a(repo.branch).reset();
    }

    /**
     * Points the config command at this single local repository and sets whether it saves; the
     * caller must still call execute().
     */
    private static <C extends ConfigCommand> C applyConfig(C cmd, Path repository, boolean save) {
        cmd.save = save;
        cmd.repositories = new ConfigCommand.RepositoryLevelConfiguration();
        cmd.repositories.local = repository;
        return cmd;
    }
}
