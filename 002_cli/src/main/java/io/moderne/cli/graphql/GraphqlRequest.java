/*
 * Sends a GraphQL query and its JSON variables by HTTP POST to a tenant's API host and turns the
 * reply into Java values. response() makes the call and returns the first value under "data";
 * responseValues and responseAs reshape that value with a caller function or with Jackson.
 * Failures become CommandException, and fatalException adds an API Explorer link and a curl
 * command for rerunning the call by hand. setEndpoint must come before a call to take effect, and
 * each call to response, responseValues or responseAs sends a new request.
 */
package io.moderne.cli.graphql;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.config.Tenant;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.RequestBodyEntity;
import kong.unirest.Unirest;

import org.intellij.lang.annotations.Language;
import org.openrewrite.internal.lang.Nullable;

import static io.moderne.cli.utils.HttpUtils.maybeSkipSsl;
import static io.moderne.cli.utils.HttpUtils.urlWithPath;
import static org.fusesource.jansi.Ansi.ansi;

@SuppressWarnings("unused")
public class GraphqlRequest {
    /**
     * Used only by responseAs: matches property names case-insensitively, binds constructors
     * through parameter names, handles java.time types and ignores JSON fields the target type
     * lacks.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .build()
            .registerModules(
                    new JavaTimeModule(),
                    new ParameterNamesModule()
            )
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Language("graphql")
    private final String query;
    private final String variables;
    private final Tenant tenant;

    @Nullable
    private final String authEmail;

    /**
     * Path on the API host, kept with a leading slash; the query parameters go with each request
     * and appear unencoded in diagnostic URLs.
     */
    private String endpoint = "/graphql";
    private Map<String, Object> queryParams = Collections.emptyMap();

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant) {
        this(query, variables, tenant, null);
    }

    @SuppressWarnings("unchecked")
    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant, @Nullable String authEmail) {
        this.query = query;
        this.variables = variables;
        this.tenant = tenant;
        this.authEmail = authEmail;
    }

    /**
     * Applies map to each element of the list the query returns; a null reply yields an empty list
     * instead of null.
     */
    @SuppressWarnings("NullableProblems")
    public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
        List<Map<String, U>> responseValues = responseValues();
        if (responseValues == null) {
            return Collections.emptyList();
        }
        return responseValues.stream().map(map).collect(Collectors.toList());
    }

    @Nullable
    public <R> List<Map<String, R>> responseValues() {
        return response();
    }

    /**
     * A missing leading slash is added, so "repos" becomes "/repos"; returns this for chaining.
     */
    public GraphqlRequest setEndpoint(String endpoint, Map<String, Object> queryParams) {
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        this.endpoint = endpoint;
        this.queryParams = queryParams;
        return this;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <R> R response() {
        // Changes Unirest's process-wide client settings before the request when the tenant skips
        // SSL.
        maybeSkipSsl(tenant.isSkipSsl());

        String url = urlWithPath(tenant.getApiHost(), endpoint);
        RequestBodyEntity request = Unirest.post(url)
                .queryString(queryParams)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + tenant.getApiToken())
                .body(graphqlPostBody(query, variables));

        if (authEmail != null) {
            request = request.header("x-moderne-authemail", authEmail);
        }

        HttpResponse<GraphqlResponse<Map<String, Object>>> response = request.asObject(new GenericType<GraphqlResponse<Map<String, Object>>>() {
        });

        // A 401 is reported as a bad token before the body is looked at.
        if (response.getStatus() == 401) {
            throw new CommandException("Invalid API Token", ansi().a("Check your API Token with ").bold().a("mod config moderne").boldOff().toString());
        }

        @Nullable GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
        if (responseBody == null) {
            return null;
        }

        // GraphQL errors win over the HTTP status, so a 200 that carries errors still throws; each
        // message goes on its own line after " - ".
        if (responseBody.getErrors() != null && !responseBody.getErrors().isEmpty()) {
            String errors = responseBody.getErrors().stream().map(GraphqlResponse.Error::getMessage).map(msg -> String.format(" - %s", msg)).collect(Collectors.joining("\n"));
            throw fatalException(String.format("Received an HTTP %d response with GraphQL errors on response while calling %s.\n%s", response.getStatus(), url, errors));
        } else if (!response.isSuccess()) {
            // The raw body is appended only when Unirest could not parse it into a
            // GraphqlResponse.
            throw fatalException(String.format("Received an HTTP %d response while calling %s.%s", response.getStatus(), url, response.getParsingError().map(err -> "\n" + err.getOriginalBody()).orElse("")));
        } else {
            Map<String, Object> data = responseBody.getData();
            // Returns the value of the first top-level field: for data {"repos": [...]} the caller
            // gets the list, and an empty data map gives null.
            if (data != null && data.values().iterator().hasNext()) {
                return (R) data.values().iterator().next();
            }
            return null;
        }
    }

    /**
     * For the Explorer link, quotes and newlines in the query and quotes in the variables are
     * escaped, wrapped in quotes and Base64-encoded; variables must not be null. The curl hint
     * carries the real API token.
     */
    @SuppressWarnings("ConstantConditions")
    public CommandException fatalException(String message) {
        String url = getUrl();
        return new CommandException(message, "Run in the API Explorer:\n"
                + ModerneColors.Grey.highlight(urlWithPath(tenant.getHost(), "/graphql") +
                "?query=" + new String(Base64.getEncoder().encode(("\"" + query.replace("\"", "\\\"").replace("\n", "\\n") + "\"").getBytes())) +
                "&variables=" + new String(Base64.getEncoder().encode(("\"" + variables.replace("\"", "\\\"") + "\"").getBytes())) +
                "&url=" + url), "Reproduce the GraphQL request with curl:\n" + ModerneColors.Grey.highlight(String.format("curl -H 'Authorization: Bearer %s' -H 'Content-Type: application/json' -X POST -d '%s' %s",
                tenant.getApiToken(),
                graphqlPostBody(query, variables),
                url)));
    }

    /**
     * Builds the request URL for display only: with params {a=1, b=2} and the default endpoint it
     * gives the API host plus "/graphql?a=1&b=2", in map iteration order and without URL encoding.
     */
    private String getUrl() {
        String path = endpoint;
        if (!queryParams.isEmpty()) {
            StringJoiner joiner = new StringJoiner("&", "?", "");
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                joiner.add(entry.getKey() + "=" + entry.getValue());
            }
            path += joiner.toString();
        }

        return urlWithPath(tenant.getApiHost(), path);
    }

    /**
     * @param includeAuth If true, the command returned by this method includes the API token and is executable.
     * @return A curl command which can be used to reproduce the request
     */
    public String toCurlString(boolean includeAuth) {
        // The token header is left out when the tenant has no token, and it shows a placeholder
        // unless includeAuth is set.
        return String.format("curl%s%s -H 'Content-Type: application/json' -X POST -d '%s' %s ",
                tenant.getApiToken() == null ? "" : " -H 'Authorization: Bearer " + (includeAuth ? tenant.getApiToken() : "<INSERT_TOKEN>") + "'",
                authEmail == null ? "" : " -H 'x-moderne-authemail:" + authEmail + "'",
                graphqlPostBody(query, variables),
                getUrl());
    }


    /**
     * Variables are inserted verbatim as JSON and left out when empty; a null value throws
     * NullPointerException.
     */
    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        // Each newline and the whitespace after it collapse to one space, so "{\n  me\n}" becomes
        // "{ me }", and double quotes are escaped for the JSON string.
        String encodedQuery = query.replaceAll("\\n\\s*", " ").replace("\"", "\\\"");
        return String.format("{  \"query\": \"%s\"" +
                (variables.isEmpty() ? "" : ", \"variables\": %s") +
                "}", encodedQuery, variables);
    }

    /**
     * Returns null for a null reply; otherwise Jackson converts the reply's maps and lists into an
     * instance of type.
     */
    @SuppressWarnings("ConstantConditions")
    public <T> T responseAs(Class<T> type) {
        Object response = response();
        if (response == null) {
            return null;
        }
        return OBJECT_MAPPER.convertValue(response, type);
    }
}
