package app.translation.dispatch

import app.translation.RecognitionStage
import app.translation.TranslationMode
import app.translation.listener.StateListener
import app.translation.model.TranslationState
import app.translation.resolver.SessionStateResolver
import app.translation.resolver.StageResolver

object TranslationDispatcher {
    private val handlers: HashMap<String, StateListener> = HashMap()

    val stateResolver: StageResolver = SessionStateResolver()

    //a handler serves one mode and stage
    fun register(mode: TranslationMode, stage: RecognitionStage, handler: StateListener) {
        handlers["${mode.name}:${stage.name}"] = handler
    }

    //entry routing work
    fun dispatch(translationSession: TranslationState) {
        //look up the handler registered for this mode and stage
        val handler = handlers["${translationSession.getMode().name}:${translationSession.getStage().name}"]
        if (handler != null) {
            handler.notifyState(translationSession)
        } else {
            // A missing handler fails loudly instead of leaving the session unprocessed.
            throw IllegalStateException("error translateSession")
        }
    }
}
