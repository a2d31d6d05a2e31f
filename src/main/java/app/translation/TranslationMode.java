/*
 * Translation modes; camera-based recognition and translation is the only one.
 */
package app.translation;

public enum TranslationMode {
    CAMERA_TRANSLATION //摄像头识别翻译
}
