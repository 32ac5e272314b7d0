/*
 * A number-picker panel built from a layout whose name is given at construction. Its picker,
 * buttons and content layout are found by resource names built from that same prefix. OK and
 * Cancel each start a SelectionThread, which waits briefly and then sends PickerViewOK or
 * PickerViewCancel to native code. Layout changes are posted to the UI thread with runOnUiThread,
 * and the context must be an Activity. Only the two-argument constructor sets up the fields; with
 * the one-argument constructor they stay null.
 */
package com.galnetra.gb_en;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class MTFPPickerView extends LinearLayout {
	private Context context;
	private View rootView;
	private String resourceName;
	private NumberPicker picker;
	private Button okButton;
	private Button cancelButton;
	private LinearLayout contentLayout;
	private int selectedIndex = 0;
	private int height = 200;


	public MTFPPickerView(Context context) {
		super(context);
	}

	public MTFPPickerView(Context context, String resName) {
		super(context);

		this.context = context;
		this.resourceName = resName;

		LayoutInflater inflater= ((Activity) context).getLayoutInflater();

		// Looper.prepare throws when the calling thread already has a looper; that exception is
		// ignored, so construction goes on either way.
		try{Looper.prepare();}catch(Exception e){}


		rootView = inflater.inflate(getLayoutIdByName(resName),null);
		this.addView(rootView);

		// Child ids are the layout name plus a suffix. For example, resName "picker1" looks up
		// picker1_picker, picker1_buttonOK, picker1_buttonCancel and picker1_LinearLayout.
		picker = rootView.findViewById(this.findResourceIdByKeyWord(resName + "_picker"));
		okButton = rootView.findViewById(this.findResourceIdByKeyWord(resName + "_buttonOK"));
		cancelButton = rootView.findViewById(this.findResourceIdByKeyWord(resName + "_buttonCancel"));

		contentLayout = rootView.findViewById(this.findResourceIdByKeyWord(resName + "_LinearLayout"));


		// Either button may be missing from the layout; no listener is attached then.
		if(cancelButton!=null){
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Action 0 means cancel and action 1 means OK, as SelectionThread expects.
					new SelectionThread(0).start();
				}
			});
		}

		if(okButton!=null){
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new SelectionThread(1).start();
				}
			});
		}

		((Activity) MTFPPickerView.this.context).runOnUiThread(new Runnable() {
			public void run() {
				// The content layout's params must be LinearLayout.LayoutParams; the root view
				// copies them so it takes the content layout's size.
				LinearLayout.LayoutParams params = (LayoutParams) contentLayout.getLayoutParams();
				rootView.setLayoutParams(new LinearLayout.LayoutParams(params));
				rootView.setBackgroundColor(Color.TRANSPARENT); // set background clear.
			}
		});

	}

	public int findResourceIdByKeyWord(String keyWord){
		int resID=0;
		try {
			// getIdentifier returns 0 when no resource of that name and type exists.
			resID = context.getResources().getIdentifier(keyWord, "id", context.getPackageName());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return resID;
	}

	public int getLayoutIdByName(String strLayoutName){

		int layoutId = 0;
		try {
			layoutId = context.getResources().getIdentifier(strLayoutName, "layout", context.getPackageName());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return layoutId;
	}

	public int getSelectIndex() {
		return selectedIndex;
	}

	@Override
	public void setBackgroundColor(final int color) {
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rootView.setBackgroundColor(color);
			}
		});
	}

	public void setDisplayedValues(String[] values,final int index) {
		try {
			// A negative index keeps the earlier selection instead of replacing it.
			if (0 <= index) {
				this.selectedIndex = index;
			}
			picker.setMinValue(0);
			// Values run from 0 to length - 1, one per string. Any exception, for example from an
			// empty array, is logged and not thrown.
			picker.setMaxValue(values.length - 1);
			picker.setDisplayedValues(values);
			picker.setWrapSelectorWheel(false);

			picker.setValue(this.selectedIndex);

		} catch (Throwable ex) {
			DebugLog.logError("MTFP", ex.getMessage());
		}
	}


	public void setFullScreen() {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout.LayoutParams params = (LayoutParams) contentLayout.getLayoutParams();
				params.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
				params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;

				contentLayout.setLayoutParams(params);
				rootView.setLayoutParams(new LinearLayout.LayoutParams(params));
			}
		});
	}


	public void setHeight(final int height) {
		// The height is kept in dp and converted to pixels on the UI thread.
		this.height = height;
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {

				LinearLayout.LayoutParams params = (LayoutParams) picker.getLayoutParams();
				// With height 200 and density 2.0, the picker gets 400 px and the root gets (200 +
				// 50) * 2.0 = 500 px, which leaves 50 dp for the buttons.
				params.height = (int)(MTFPPickerView.this.height * getResources().getDisplayMetrics().density);
				picker.setLayoutParams(params);

				LinearLayout.LayoutParams root_params = (LayoutParams) rootView.getLayoutParams();
				root_params.height = (int)((MTFPPickerView.this.height + 50) * getResources().getDisplayMetrics().density);
				rootView.setLayoutParams(root_params);
			}
		});
	}

	public void setPosition(final int x,final int y) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout.LayoutParams params = (LayoutParams) rootView.getLayoutParams();
				// Margins are used as raw pixels; unlike setHeight, they are not scaled by
				// density.
				params.leftMargin = x;
				params.topMargin = y;
				rootView.setLayoutParams(params);
			}
		});
	}


	/**
	 * Reports one button press to native code from its own thread, after a short delay.
	 */
	private class SelectionThread extends Thread {
		private int action = 0;

		public SelectionThread(int action) {
			this.action = action;
		}

		public void run() {
			try {
				// Waits 100 ms before reading the picker and sending the event.
				Thread.sleep(100);
			} catch (InterruptedException e){
				e.printStackTrace();
			}

			MTFPEvent event = null;
			switch (this.action) {
			case 0:
				event = new MTFPEvent("PickerViewCancel", 1);
				break;

			case 1:
				// Only OK stores the wheel value, so getSelectIndex returns it; Cancel leaves the
				// earlier selection unchanged.
				selectedIndex = picker.getValue();
				event = new MTFPEvent( "PickerViewOK", 1 );
				break;
			default:
				// Any other action sends no event.
				return;
			}
			event.setParameter(0, null);
			MTFPJNI.notifyEvent(event);
		}
	}

}
