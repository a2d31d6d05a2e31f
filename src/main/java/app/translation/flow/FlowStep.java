/*
 * Setup steps from permission request through preview to vision recognition.
 */
package app.translation.flow;

public enum FlowStep {
    START_REQUEST_PERMISSION,
    CHECK_EVN,
    PREVIEW,
    START_VISION_RECOGNIZE
}
