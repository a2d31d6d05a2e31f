/*
 * Callback that receives a translation state when one is reported.
 */
package app.translation.listener;

import app.translation.model.TranslationState;

import org.jetbrains.annotations.NotNull;

public interface StateListener {
    void notifyState(@NotNull final TranslationState state);
}
