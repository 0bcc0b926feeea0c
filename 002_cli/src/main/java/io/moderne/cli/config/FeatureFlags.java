/*
 * Immutable holder for the single indexRecipes flag; Lombok's @With gives copies with the flag
 * changed.
 */
package io.moderne.cli.config;

import lombok.Value;
import lombok.With;

@Value
@With
@SuppressWarnings("LombokGetterMayBeUsed")
public class FeatureFlags {
    public FeatureFlags(boolean indexRecipes) {
        this.indexRecipes = indexRecipes;
    }

    private boolean indexRecipes;

    public boolean isIndexRecipes() {
        return indexRecipes;
    }
}
