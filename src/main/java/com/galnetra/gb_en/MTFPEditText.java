/*
 * An EditText that reports a Back key press to the native side as an ActivityOnBackKey event
 * before the input method sees it. When that call returns true it returns false at once; otherwise
 * the usual handling runs.
 */
package com.galnetra.gb_en;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class MTFPEditText extends EditText{
	public MTFPEditText(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public MTFPEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
		{
			MTFPEvent notifyEvent = new MTFPEvent("ActivityOnBackKey", 1);
			notifyEvent.setParameter(0, null);
			boolean ret = MTFPJNI.notifyEvent(notifyEvent);
			if ( ret ) {
				return false;
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

}
