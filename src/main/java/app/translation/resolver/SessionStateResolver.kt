package app.translation.resolver

import app.translation.RecognitionStage
import app.translation.flow.FlowStep
import app.translation.model.TranslationState

/**
 * StageResolver default implementation
 */
class SessionStateResolver : StageResolver {
    /**
     * Every input resolves to INITIALIZE, so callers can rely on a session always being reset to
     * the first stage.
     */
    override fun resolveStage(translationSession: TranslationState): RecognitionStage {
        //any stage other than the first one goes back to INITIALIZE
        if (translationSession.getStage() != RecognitionStage.INITIALIZE) {
            return RecognitionStage.INITIALIZE
        }

        //FlowStep.CHECK_EVN falls through, every other step returns at once
        when (translationSession.getFlowStep()) {
            FlowStep.CHECK_EVN -> {}
            else ->
                return RecognitionStage.INITIALIZE
        }
        //all paths currently resolve to INITIALIZE
        return RecognitionStage.INITIALIZE
    }
}
