package com.evvinia.lib.utility;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The reply of a dialog or background task: the caller creates it with an id, a message code, a
 * text and the Handler to answer to; the producer fills the slots below and calls finish() (or
 * notifyListener()), which hands the object to the handler as msg.obj with msg.what = code.
 */
public class SyncCallback
{
	/** The caller's id (item, shelf, request...). */
	public long id;
	/** Message code the handler switches on (msg.what). */
	public int code;
	/** Text given at creation or set by the producer. */
	public String text;
	/** Where finish() delivers; settable, null delivers nowhere. */
	public Handler handler;

	/** Dialog answer: 1 yes/ok, 0 no, -1 cancel, or the chosen row index. */
	public int result;
	/** Text typed in an input dialog (or the answer as text). */
	public String value;
	/** Text an input dialog starts with. */
	public String initialValue;
	/** Error text of a task, null when none. */
	public String errorMessage;
	/** A log or status line. */
	public String message;
	/** Log level of message. */
	public int level;

	/** Row captions or item list a dialog works on. */
	public Object items;
	/** Ids matching items. */
	public Object itemIds;
	public long itemId;
	public int mode;
	public long option;
	/** Task payloads. */
	public Object data;
	public Object extra;
	public Object extra1;
	public Object extra2;
	public Object drawable;
	public WeakReference<View> viewRef;
	public long progress;
	public long total;
	public long priority;
	/** Number of a cancellable run: a run stops once its requestId is no longer the latest one issued. */
	public long requestId;
	/** ContentResolver an import task writes through (ImportHelper). */
	public Object resolver;
	/** Size of one progress step: each report adds it to progress (device link). */
	public int chunk;

	/** Run by notifyListener() instead of delivering to the handler, when set. */
	public Runnable onComplete;

	public SyncCallback(long id, int code, String text, Handler handler)
	{
		this.id = id;
		this.code = code;
		this.text = text;
		this.handler = handler;
	}

	/** Delivers this object to the handler: msg.what = code, msg.obj = this. */
	public void finish()
	{
		sendTo(handler);
	}

	/** Delivers this object to another handler than its own (null delivers nowhere). */
	public void sendTo(Handler target)
	{
		if (target != null)
			target.sendMessage(Message.obtain(target, code, this));
	}

	/** Runs onComplete if set, else delivers to the handler as finish() does. */
	public void notifyListener()
	{
		if (onComplete != null)
			onComplete.run();
		else
			finish();
	}
}
