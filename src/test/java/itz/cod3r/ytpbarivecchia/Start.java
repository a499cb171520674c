/*
 * Runs the app once and prints its view tree's text, each level indented two spaces deeper.
 * AsyncTasks run inline, so the update check has finished before the screen is printed. If the
 * check left an alert dialog, its text is printed with a dialog prefix, its positive button is
 * pressed, and the action and data of the activity it started are printed. Any last toast follows.
 */
package itz.cod3r.ytpbarivecchia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity under Robolectric, the app's host here, and prints the text that it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what onCreate posted to the main looper, such as the update dialog or toast, before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        show(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            show(dialog.getWindow().getDecorView(), "dialog: ");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(activity).getNextStartedActivity();
            System.out.println("yes opens: " + open.getAction() + " " + open.getDataString());
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void show(View view, String indent) {
        if (view instanceof TextView) System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
