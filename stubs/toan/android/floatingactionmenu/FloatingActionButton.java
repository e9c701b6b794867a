// Stand-in for toan's FloatingActionMenu FloatingActionButton (not served by any registry): the served com.getbase FloatingActionButton it forks, under the fork's name.
package toan.android.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;

public class FloatingActionButton extends com.getbase.floatingactionbutton.FloatingActionButton {
    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
