package com.dorvano.myfuellog2.tooltip;

/**
 * Listener that will be notified when a {@link Tooltip} is long clicked.
 *
 */
public interface OnLongClickListener {

    /**
     * Called when the user performs a long click on a {@link Tooltip}
     *
     * @param tooltip the {@link Tooltip} that was long clicked
     *
     * @return {@code true} if the callback consumed the long click, {@code false} otherwise.
     */
    boolean onLongClick(Tooltip tooltip);
}
