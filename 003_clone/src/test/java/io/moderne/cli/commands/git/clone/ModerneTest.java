/*
 * Drives the full command through Mod.commandLine against a local HTTP GraphQL server and bare git
 * repositories. It checks exit codes, printed text, the clone log and the commit each clone has
 * checked out. startApi makes the remotes before writing the organizations file, since their first
 * commit hashes are the changesets that file lists. Each test then writes a tenant file pointing
 * at the server and works in its own temp directory.
 */
package io.moderne.cli.commands.git.clone;

import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.ExecShell;
import io.moderne.cli.Mod;
import io.moderne.stubs.TenantGraphqlApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs "mod git clone moderne" against the GraphQL stand-in and bare repositories in
 * target/remotes, which the surefire configuration maps https://localhost:1/ to.
 */
class ModerneTest {
    /**
     * Used as the tree of every commit remote() makes, so the commits carry no files.
     */
    private static final String EMPTY_TREE = "4b825dc642cb6eb9a060e54bf8d69288fbee4904";

    static HttpServer api;
    /**
     * Each holds the first commit of its remote, which is also the changeset the organizations
     * file gives it.
     */
    static String app;
    static String lib;
    static String otherApp;

    @TempDir
    Path tempDir;

    StringWriter output = new StringWriter();

    @BeforeAll
    static void startApi(@TempDir Path dir) throws Exception {
        app = remote("org/app");
        // lib's remote directory ends in .git and app's does not, matching the expected https
        // URLs: without .git for the GitHubRepository, with it for the GitLabRepository.
        lib = remote("group/lib.git");
        otherApp = remote("other/app");
        Path organizations = dir.resolve("organizations.json");
        // two holds repositories with different short names, same holds two paths ending in app,
        // and broken gives lib a changeset that no remote() call returned.
        Files.write(organizations, ("{" +
                "\"two\": [" + repository("GitHubRepository", "org/app", app) + ", " + repository("GitLabRepository", "group/lib", lib) + "]," +
                "\"same\": [" + repository("GitHubRepository", "org/app", app) + ", " + repository("GitHubRepository", "other/app", otherApp) + "]," +
                "\"broken\": [" + repository("GitHubRepository", "org/app", app) + ", " + repository("GitLabRepository", "group/lib", "0123456789abcdef0123456789abcdef01234567") + "]" +
                "}").getBytes());
        // Port 0 lets the system pick a free port, read back through api.getAddress(); only the
        // token secret is accepted.
        api = TenantGraphqlApi.start(0, "secret", organizations);
    }

    @AfterAll
    static void stopApi() {
        api.stop(0);
    }

    @BeforeEach
    void tenant() throws Exception {
        // Every test starts with the accepted token; apiErrors later overwrites the file with a
        // wrong one.
        tenant("secret");
    }

    @Test
    void clonesEachRepositoryAtItsChangesetOverHttpsWhenSshFails() {
        assertEquals(0, mod("two"), output::toString);

        // remote() leaves main at the second commit, so a HEAD equal to the first shows the clone
        // was checked out at the listed changeset rather than at the branch tip.
        assertEquals(app, head(tempDir.resolve("repos/app")));
        assertEquals(lib, head(tempDir.resolve("repos/lib")));
        String log = read(tempDir.resolve("repos/clone.log"));
        assertTrue(log.contains("clone --branch main ssh://git@localhost:1/org/app.git app"), log);
        assertTrue(log.contains("clone --branch main https://localhost:1/org/app app"), log);
        assertTrue(log.contains("clone --branch main https://localhost:1/group/lib.git lib"), log);
    }

    @Test
    void limitAndMetadataOnly() {
        assertEquals(0, mod("two", "--limit=1", "--metadata-only"), output::toString);

        // 2 is the count the server reports for the whole organization, and 1 is the limit applied
        // to it.
        assertTrue(output.toString().contains("Moderne contains 2 repositories in two. Cloning the first 1."), output::toString);
        String metadata = read(tempDir.resolve("repos/app/.moderne/git.properties"));
        assertTrue(metadata.contains("changeset=" + app), metadata);
        assertFalse(Files.exists(tempDir.resolve("repos/app/.git")));
        assertFalse(Files.exists(tempDir.resolve("repos/lib")));
    }

    @Test
    void sameShortNamesAreClonedIntoFullPaths() {
        assertEquals(0, mod("same"), output::toString);

        assertEquals(app, head(tempDir.resolve("repos/org/app")));
        assertEquals(otherApp, head(tempDir.resolve("repos/other/app")));
    }

    @Test
    void existingCloneIsLeftAlone() throws Exception {
        // The test expects an empty .git directory to mark app as already cloned; HEAD staying
        // absent shows nothing was cloned into it.
        Files.createDirectories(tempDir.resolve("repos/app/.git"));

        assertEquals(0, mod("two", "--limit=1"), output::toString);

        assertTrue(output.toString().contains("Clone 'app' already exists"), output::toString);
        assertFalse(Files.exists(tempDir.resolve("repos/app/.git/HEAD")));
    }

    @Test
    void apiErrors() throws Exception {
        assertEquals(1, mod("nope"), output::toString);
        assertTrue(output.toString().contains("GraphQL errors"), output::toString);
        assertTrue(output.toString().contains(" - Organization 'nope' not found"), output::toString);
        assertTrue(output.toString().contains("Reproduce the GraphQL request with curl:"), output::toString);
        String apiUrl = "http://localhost:" + api.getAddress().getPort() + "/graphql";
        // The API URL is expected twice: after &url= and as the last argument of the curl command.
        assertTrue(output.toString().contains("&url=" + apiUrl), output::toString);
        assertTrue(output.toString().contains("}' " + apiUrl), output::toString);

        tenant("wrong");
        assertEquals(1, mod("two"), output::toString);
        assertTrue(output.toString().contains("Invalid API Token"), output::toString);
    }

    @Test
    void oneFailingCloneIsAPartialSuccess() {
        // Exit code 2 comes from Mod's handler for a CommandException marked as partial success.
        // The test expects app to clone while lib, whose changeset matches no commit made by
        // remote(), fails.
        assertEquals(2, mod("broken"), output::toString);

        assertEquals(app, head(tempDir.resolve("repos/app")));
        assertTrue(output.toString().contains("A repository failed to clone. The exception for the failure on "), output::toString);
    }

    private int mod(String organization, String... options) {
        CommandLine commandLine = Mod.commandLine();
        // Both writers auto-flush on println into the same StringWriter, so output and error text
        // appear in the order written.
        commandLine.setOut(new PrintWriter(output, true));
        commandLine.setErr(new PrintWriter(output, true));
        return commandLine.execute(Stream.concat(Stream.of("git", "clone", "moderne", tempDir.resolve("repos").toString(), organization),
                Stream.of(options)).toArray(String[]::new));
    }

    private void tenant(String apiToken) throws Exception {
        System.setProperty("user.home", tempDir.resolve("home").toString());
        Path file = Files.createDirectories(tempDir.resolve("home/.moderne/cli")).resolve("tenant.properties");
        Files.write(file, ("host=http://app.localhost:8080\n" +
                "apiHost=http://localhost:" + api.getAddress().getPort() + "\n" +
                "apiToken=" + apiToken + "\n").getBytes());
    }

    /**
     * A bare repository at target/remotes/path whose main branch has two commits; returns the first.
     */
    private static String remote(String path) throws Exception {
        // Resolved against the working directory; git init on an existing repository reinitializes
        // it, and update-ref then moves main to the newly made commits.
        Path bare = Files.createDirectories(Paths.get("target", "remotes", path).toAbsolutePath());
        new ExecShell("git", bare).args("init -q --bare -b main").run();
        String first = new ExecShell("git", bare).params("commit-tree", "-m", "first", EMPTY_TREE).run().trim();
        String second = new ExecShell("git", bare).params("commit-tree", "-m", "second", "-p", first, EMPTY_TREE).run().trim();
        new ExecShell("git", bare).params("update-ref", "refs/heads/main", second).run();
        return first;
    }

    private static String repository(String scmType, String path, String changeset) {
        return String.format("{\"scmType\": \"%s\", \"origin\": \"localhost:1\", \"path\": \"%s\", \"branch\": \"main\", \"changeset\": \"%s\"}",
                scmType, path, changeset);
    }

    private static String head(Path repository) {
        return new ExecShell("git", repository).args("rev-parse HEAD").run().trim();
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
