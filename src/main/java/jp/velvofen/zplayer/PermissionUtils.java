/*
 * Checks and requests the external-storage read and write permissions and the phone-state
 * permission. requestPermissions() asks for all three at once, with request code 1, when
 * hasPermissions() is false. handlePermissionResult() then takes the grant results and either runs
 * onSuccess or hands a new PermissionDialogFragment to a().
 */
package jp.velvofen.zplayer;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.b;
import android.support.v7.app.c;
import android.support.v7.app.m;

import jp.velvofen.bean.Converter;

public class PermissionUtils {

    public static boolean hasPermissions(Context context){
        // Below API level M the permissions count as granted without a check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED )
                &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED )
                &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED ))
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True means nothing had to be asked; false means a request was sent and its outcome comes
     * later as grant results.
     */
    public static boolean requestPermissions(c app){
        if(hasPermissions(app) == false) {
            ActivityCompat.requestPermissions(app, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE},
                    1);
            return false;
        } else {
            return true;
        }
    }

    public static void handlePermissionResult(c app, int[] grantResults,Converter<Void,Void> onSuccess){

        // An empty grantResults array leaves this true, so onSuccess runs; {GRANTED, DENIED} turns
        // it false.
        boolean permitted = true;
        for(int i = 0;i < grantResults.length;i++){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permitted = false;
            }
        }
        if(permitted == true){
            // onSuccess may be null, in which case a full grant does nothing.
            if(onSuccess != null)
                onSuccess.convert(null);
        } else {
            new PermissionDialogFragment().a(app.e(),"zPlayer");
        }
    }

    public static class PermissionDialogFragment extends m {
        @Override
        public Dialog c(Bundle savedInstanceState) {

            // Built from the Permission and AllowAccessExtStorageMessage string resources, with
            // one ok button whose click calls finish() on the result of i().
            return new b.a(i())
                    .a(R.string.Permission)
                    .b(R.string.AllowAccessExtStorageMessage)
                    .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            i().finish();
                        }
                    })
                    .b();

        }
    }
}
