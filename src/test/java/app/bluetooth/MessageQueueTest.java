package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvinia.lib.utility.SyncCallback;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** clear drops only what is pending: the handler keeps hearing replies posted afterwards. */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {
	@Test
	public void clearKeepsTheHandler() {
		final ArrayList<String> heard = new ArrayList<String>();
		Handler target = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heard.add(msg.what + ":" + ((SyncCallback) msg.obj).text);
			}
		};
		Handler owner = new Handler(Looper.getMainLooper());
		MessageQueue queue = new MessageQueue(owner);
		queue.setHandler(target);
		queue.setHandler(owner); // the owner never becomes the target
		queue.post(14015, "dropped");
		queue.clear();
		queue.post(14006, "rem-lst-fil]=]a.jpg");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[14006:rem-lst-fil]=]a.jpg]", heard.toString());
	}
}
