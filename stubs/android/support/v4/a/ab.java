// Stand-in for the support library's up-navigation helper under its short name: opens the parent
// activity named in the manifest and finishes this one.
package android.support.v4.a;

import android.app.Activity;
import android.content.Intent;

public class ab {
    /** Navigates up to the manifest's parent activity. */
    public static void a(Activity activity) {
        Intent up = activity.getParentActivityIntent();
        up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(up);
        activity.finish();
    }
}
