// Stand-in for toan's FloatingActionMenu FloatingActionsMenu (not served by any registry): the served com.getbase FloatingActionsMenu it forks, under the fork's name.
package toan.android.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;

public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {
    public FloatingActionsMenu(Context context) {
        super(context);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
