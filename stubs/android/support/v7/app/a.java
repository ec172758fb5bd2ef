// Stand-in for the support library's action bar under its short name: hands on to the framework
// ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar bar;

    public a(ActionBar bar) {
        this.bar = bar;
    }

    /** Home as up. */
    public void b(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Home button. */
    public void a(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows the up button. */
    public void b() {
        bar.setDisplayHomeAsUpEnabled(true);
    }

    /** Hides the up button. */
    public void c() {
        bar.setDisplayHomeAsUpEnabled(false);
    }
}
