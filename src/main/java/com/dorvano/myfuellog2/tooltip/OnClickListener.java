package com.dorvano.myfuellog2.tooltip;

/**
 * Listener that will be notified when a {@link Tooltip} is clicked.
 *
 */
public interface OnClickListener {

    /**
     * Called when the user clicks a {@link Tooltip}
     *
     * @param tooltip the {@link Tooltip} that was clicked
     */
    void onClick(Tooltip tooltip);
}
