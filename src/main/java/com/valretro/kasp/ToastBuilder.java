package com.valretro.kasp;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message as a toast.
 */
public class ToastBuilder {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
