/*
 * Holds one translation session's stage and flow step, which callers overwrite through the
 * setters. A new session starts at INITIALIZE and START_REQUEST_PERMISSION.
 */
package app.translation.model

import app.translation.RecognitionStage
import app.translation.TranslationMode
import app.translation.flow.FlowStep

class TranslationSession : TranslationState {
    private var stage: RecognitionStage = RecognitionStage.INITIALIZE
    /**
     * No setter exists for mode, so every session reports CAMERA_TRANSLATION.
     */
    private var mode: TranslationMode = TranslationMode.CAMERA_TRANSLATION
    private var flowStep: FlowStep = FlowStep.START_REQUEST_PERMISSION

    override fun setStage(stage: RecognitionStage) {
        this.stage = stage
    }

    override fun getStage(): RecognitionStage {
        return stage
    }

    override fun getMode(): TranslationMode {
        return this.mode
    }

    override fun setFlowStep(flowStep: FlowStep) {
        this.flowStep = flowStep
    }

    override fun getFlowStep(): FlowStep {
        return this.flowStep
    }
}
