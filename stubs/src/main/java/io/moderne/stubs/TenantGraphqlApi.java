/*
 * Stand-in for the tenant's GraphQL API, a server these machines can't reach. It answers the
 * organization query that "mod git clone moderne" sends, from a JSON file of organizations:
 * {"<organization>": [{"scmType": "GitHubRepository", "origin": "github.com", "path": "org/app",
 * "branch": "main", "changeset": "<commit>"}, ...]}
 * Start: java -cp 003_clone/target/mod.jar:stubs/target/classes io.moderne.stubs.TenantGraphqlApi <port> <apiToken> <file>
 */
package io.moderne.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TenantGraphqlApi {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The fields that the query asks of each repository node.
     */
    private static final String[] FIELDS = {"scmType", "origin", "path", "branch", "changeset"};

    public static HttpServer start(int port, String apiToken, Path organizationsFile) throws IOException {
        JsonNode organizations = MAPPER.readTree(organizationsFile.toFile());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/graphql", exchange -> {
            if (!("Bearer " + apiToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            // Only the variables are read and the query text is ignored, so every authorized
            // request gets this organization-shaped answer, unlike a GraphQL server, which returns
            // just the fields the query selects.
            JsonNode variables = MAPPER.readTree(exchange.getRequestBody()).path("variables");
            String organization = variables.path("organization").asText();
            JsonNode repositories = organizations.get(organization);
            ObjectNode body = MAPPER.createObjectNode();
            if (repositories == null) {
                body.putObject("data").putNull("organization");
                body.putArray("errors").addObject().put("message", "Organization '" + organization + "' not found");
            } else {
                ObjectNode pages = body.putObject("data").putObject("organization").putObject("repositoriesPages");
                pages.put("count", repositories.size());
                ArrayNode edges = pages.putArray("edges");
                int first = variables.path("first").isNumber() ? variables.get("first").asInt() : 20;
                for (int i = 0; i < Math.min(first, repositories.size()); i++) {
                    ObjectNode node = edges.addObject().putObject("node");
                    for (String field : FIELDS) {
                        node.set(field, repositories.get(i).get(field));
                    }
                }
            }
            byte[] bytes = MAPPER.writeValueAsBytes(body);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("Serving http://localhost:" + server.getAddress().getPort() + "/graphql");
    }
}
