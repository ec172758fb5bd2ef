// Stand-in for the support library's dialog fragment under its short name: a framework
// DialogFragment whose dialog comes from the subclass's c(Bundle).
package android.support.v7.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class m extends DialogFragment {
    /** Makes the dialog. */
    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    /** The activity. */
    public Activity i() {
        return getActivity();
    }

    /** The arguments. */
    public Bundle g() {
        return getArguments();
    }

    /** Sets the arguments. */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** Shows the dialog. */
    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}
