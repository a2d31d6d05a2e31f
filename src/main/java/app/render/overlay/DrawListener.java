/*
 * Callback for drawing onto an Android Canvas and handling resizes.
 */
package app.render.overlay;

import android.graphics.Canvas;

import org.jetbrains.annotations.NotNull;

public interface DrawListener {

    void draw(@NotNull final Canvas canvas);

    /**
     * Height comes first, then width.
     */
    void resize(final int height, final int width);

}
