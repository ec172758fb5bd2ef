// Stand-in for the support library's activity base class under its short name: a plain framework
// Activity with the two members this app calls.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;

public class c extends Activity {
    /** The activity's fragment manager. */
    public FragmentManager e() {
        return getFragmentManager();
    }

    /** The action bar, or null when the theme has none. */
    public a f() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }
}
