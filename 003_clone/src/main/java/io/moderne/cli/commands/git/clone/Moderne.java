/*
 * Lists an organization's repositories from Moderne through a GraphQL query and clones them. The
 * request is first written as a curl command into clone.log, then each returned node becomes a
 * CloneRepositoryRequest with an SSH URL as primary and an HTTPS URL as alternate, at the branch
 * and changeset Moderne reports. The list is cut to --limit and passed to cloneAll, which does the
 * cloning and failure reporting.
 */
package io.moderne.cli.commands.git.clone;

import com.fasterxml.jackson.databind.JsonNode;

import io.moderne.cli.ExecShell;
import io.moderne.cli.graphql.GraphqlRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.SneakyThrows;

import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "moderne", headerHeading = "@|bold,underline Usage|@:%n%n", header = "Clones the repositories in an organization on Moderne.", description = "The repositories are cloned at the same branch and changeset of " +
        "the LST that represents that repository in the organization in Moderne so that a subsequent @|bold mod build|@ will trivially match and download " +
        "the LST from Moderne. By default a maximum of 20 repositories will be cloned. Use --limit to change this.")
class Moderne extends CloneCommand {
    @CommandLine.Mixin
    CloneOptions cloneOptions;

    @CommandLine.Parameters(index = "1", description = "The name of an organization in Moderne. All repositories in that organization will be cloned at the branch and " +
            "commit of their current LSTs.")
    private String organization;

    @SneakyThrows
    @Override
    public void run() {
        announce("Listing repositories from Moderne ");
        // The changeset field is only selected for the four repository types named in the
        // fragments; for any other type it is absent and getNodeText returns null.
        String query = "query ($organization: ID!, $first: Int) {\n" +
                "  organization(id: $organization) {\n" +
                "    repositoriesPages(first: $first) {\n" +
                "      count\n" +
                "      edges {\n" +
                "        node {\n" +
                "          scmType:__typename\n" +
                "          origin\n" +
                "          path\n" +
                "          branch\n" +
                "          ... on GitHubRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "          ... on GitLabRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "          ... on BitbucketRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "          ... on BitbucketCloudRepository {\n" +
                "            changeset\n" +
                "          }\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}";
        String variables = String.format("{\"organization\": \"%s\", \"first\": %d}", organization, cloneOptions.limit);

        // The current config value and the local git email are handed to the request along with
        // the query.
        final GraphqlRequest graphqlRequest = new GraphqlRequest(query, variables, configStore.current().value(), gitUserEmail());
        // Opening the FileWriter without append replaces any earlier clone.log; write errors are
        // ignored so the listing still goes ahead.
        try (FileWriter fileWriter = new FileWriter(cloneOptions.cloneInto.resolve("clone.log").toFile())) {
            fileWriter.write("------------------------------------\n");
            fileWriter.write("Requesting repositories from Moderne\n");
            fileWriter.write("Command: " + graphqlRequest.toCurlString(false) + "\n");
            fileWriter.write("------------------------------------\n\n");
        } catch (IOException ignored) {
        }
        // A null response leaves the list empty and the reported count at zero.
        JsonNode rootNode = graphqlRequest.responseAs(JsonNode.class);
        List<CloneRepositoryRequest> repositoriesToClone = new ArrayList<>();

        int countAvailable = 0;
        if (rootNode != null) {
            // count is the total in the organization, which can be larger than the number of edges
            // returned.
            countAvailable += rootNode.get("repositoriesPages").get("count").asInt();

            JsonNode repositoriesJsonArray = rootNode.get("repositoriesPages").get("edges");
            // Each node yields two URLs from the same fields: configureSsh true for the primary
            // and false for the alternate.
            for (Iterator<CloneRepositoryRequest> iterator = StreamSupport.stream(repositoriesJsonArray.spliterator(), false)
                                 .map(repository -> repository.get("node"))
                                 .map(jsonRepository -> {
                                     // read the fields from the json repository
                                     return new CloneRepositoryRequest(buildUrl(Objects.requireNonNull(getNodeText(jsonRepository, "scmType")), getNodeText(jsonRepository, "origin"), getNodeText(jsonRepository, "path"), true),
                                             buildUrl(Objects.requireNonNull(getNodeText(jsonRepository, "scmType")), getNodeText(jsonRepository, "origin"), getNodeText(jsonRepository, "path"), false),
                                             getNodeText(jsonRepository, "branch"),
                                             getNodeText(jsonRepository, "changeset"),
                                             // Java and build options are not part of the query result
                                             null,
                                             null,
                                             null,
                                             null,
                                             null
                                     );
                                 })
                                 .collect(Collectors.toList())
                                 .iterator();
                 iterator.hasNext() && (cloneOptions.limit == null || repositoriesToClone.size() < cloneOptions.limit); ) {
                // Stops at the limit even if the server returned more nodes; a null limit takes
                // them all.
                repositoriesToClone.add(iterator.next());
            }
        }

        spec.commandLine().getOut().printf("Moderne contains %d repositories in %s. Cloning the first %s.%n", countAvailable, organization, repositoriesToClone.size());
        // None of these requests carry Java or build settings, so no config edit runs and save has
        // no effect here.
        CloneRepositoryRequest.cloneAll(repositoriesToClone, this, cloneOptions, false, metadataOnly);
    }

    @Nullable
    private static String getNodeText(JsonNode node, String field) {
        // Missing fields and JSON nulls both give null.
        if (node.hasNonNull(field)) {
            return node.get(field).asText();
        }
        return null;
    }

    @Nullable
    private static String gitUserEmail() {
        try {
            // Any failure, including git being unavailable, gives null rather than stopping the
            // command.
            return new ExecShell("git", Paths.get(".")).args("config user.email").run().trim();
        } catch (Throwable t) {
            return null;
        }

    }

    private static String buildUrl(String scmType, String origin, String path, boolean configureSsh) {
        String bitbucketPathPrefix = scmType.equals("BitbucketRepository") && !configureSsh ? "scm/" : "";
        String pathSuffix = scmType.equals("GitLabRepository") || configureSsh ? ".git" : "";
        String fullPath = bitbucketPathPrefix + path + pathSuffix;
        return (configureSsh ? "ssh://git@" : "https://") + origin + (scmType.equals("BitbucketRepository") ? ":7999" : "") +
                "/" + fullPath;
    }
}
