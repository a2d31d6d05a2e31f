/*
 * Strategy that derives a recognition stage from a given translation state.
 */
package app.translation.resolver;

import app.translation.RecognitionStage;
import app.translation.model.TranslationState;

import org.jetbrains.annotations.NotNull;

public interface StageResolver {
    @NotNull RecognitionStage resolveStage(@NotNull final TranslationState state);
}
