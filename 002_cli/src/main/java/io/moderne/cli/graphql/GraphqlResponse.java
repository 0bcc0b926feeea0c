package io.moderne.cli.graphql;

import java.util.List;

import lombok.Getter;

import org.openrewrite.internal.lang.Nullable;

/**
 * The body of a GraphQL answer: its data, or the errors that stand in its place.
 */
@Getter
public class GraphqlResponse<T> {
    @Nullable
    private T data;

    @Nullable
    private List<Error> errors;

    @Getter
    public static class Error {
        private String message;
    }
}
