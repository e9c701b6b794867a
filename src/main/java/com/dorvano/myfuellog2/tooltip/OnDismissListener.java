package com.dorvano.myfuellog2.tooltip;

import android.widget.PopupWindow;

/**
 * Listener called when {@link Tooltip} are dismissed.
 *
 */
public interface OnDismissListener extends PopupWindow.OnDismissListener {
}
