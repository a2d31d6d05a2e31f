/*
 * Stages of one recognition run, ending in failure or success.
 */
package app.translation;

public enum RecognitionStage {
    INITIALIZE,
    TEXT_RECOGNIZE,
    TEXT_TRANSLATION,
    RESULT_FAIL,
    RESULT_SUCCESS
}
