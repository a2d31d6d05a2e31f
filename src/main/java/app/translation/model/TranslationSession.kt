package app.translation.model

import app.translation.RecognitionStage
import app.translation.TranslationMode
import app.translation.flow.FlowStep

/**
 * A new session starts as INITIALIZE, CAMERA_TRANSLATION and START_REQUEST_PERMISSION; the mode
 * has no setter and never changes.
 */
class TranslationSession : TranslationState {
    private var state: RecognitionStage = RecognitionStage.INITIALIZE
    private var type: TranslationMode = TranslationMode.CAMERA_TRANSLATION
    private var event: FlowStep = FlowStep.START_REQUEST_PERMISSION

    override fun setStage(state: RecognitionStage) {
        this.state = state
    }

    override fun getStage(): RecognitionStage {
        return state
    }

    override fun getMode(): TranslationMode {
        return this.type
    }

    override fun setFlowStep(event: FlowStep) {
        this.event = event
    }

    override fun getFlowStep(): FlowStep {
        return this.event
    }
}
