package com.evvinia.lib.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Text typed into a text-input dialog reaches the handler in SyncCallback.value, with the caller's code, id and text. */
@RunWith(RobolectricTestRunner.class)
public class TextInputDialogTest {
    @Test
    public void typedTextReachesHandlerInValue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got[0] = Message.obtain(msg);
            }
        };
        SyncCallback cb = new SyncCallback(7, 10101, "old", handler);
        AlertDialog dialog = AndroidHelper.showTextInputDialog(activity, 3, false, "New shelf", "Name", cb);
        EditText input = findEditText(dialog.getWindow().getDecorView());
        assertNotNull(input);
        input.setText("Comics");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(got[0]);
        assertEquals(10101, got[0].what);
        SyncCallback reply = (SyncCallback) got[0].obj;
        assertEquals("Comics", reply.value);
        assertEquals(1, reply.result);
        assertEquals(7, reply.id);
        assertEquals("old", reply.text);
    }

    private static EditText findEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
