/*
 * Translation state that pairs a read-only mode with a settable recognition stage and flow step.
 */
package app.translation.model;

import app.translation.RecognitionStage;
import app.translation.TranslationMode;
import app.translation.flow.FlowStep;

import org.jetbrains.annotations.NotNull;

public interface TranslationState {
    /**
     * Mode has only a getter, unlike stage and flow step.
     */
    @NotNull TranslationMode getMode();
    @NotNull RecognitionStage getStage();
    void setStage(@NotNull final RecognitionStage stage);
    @NotNull FlowStep getFlowStep();
    void setFlowStep(@NotNull final FlowStep flowStep);
}
