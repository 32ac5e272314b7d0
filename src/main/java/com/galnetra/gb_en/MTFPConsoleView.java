/*
 * Builds a text-input console from a layout whose resource names start with a given prefix, and
 * passes its results to the native side. The constructor inflates the layout, finds the edit
 * field, OK and Cancel buttons and content layout by ids built from the prefix, and attaches
 * listeners. OK, the keyboard Done action and Cancel each start a ConsoleEventThread, which hides
 * the soft keyboard and sends a ConsoleViewOK or ConsoleViewCancel event through MTFPJNI. The
 * setters post their changes with runOnUiThread, so the changes run on the UI thread in call
 * order. The length check runs before the OK event is sent, so isOverLen matches the latest
 * submission.
 */
package com.galnetra.gb_en;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MTFPConsoleView extends LinearLayout {
	private Context context;
	private String resourcePrefix;
	// ビューレイアウト
	private View rootView;
	private EditText editText;
	private Button okButton;
	private Button cancelButton;
	private LinearLayout contentLayout;
	private InputMethodManager inputMethodManager;

	//テキスト文字数制限
	private int textLimit;
	//文字数制限の超過の判断
	private boolean overLength;

	/**
	 * Runs off the UI thread: it hides the soft keyboard, waits 100 ms, then sends one event
	 * chosen by type. 0 sends Cancel and 1 sends OK; any other value, such as the -1 from
	 * hideKeyInput, only hides the keyboard.
	 */
	private class ConsoleEventThread extends Thread {
		private int type = 0;

		public ConsoleEventThread(int input) {
			type = input;
		}

		@Override
		public void run() {
			inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			//ソフトキーボード閉じる
			inputMethodManager.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
			try {
				// The pause comes after the hide request and before notifyEvent, so the event goes
				// out 100 ms after the keyboard was asked to close; an interrupt only cuts the
				// wait short.
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			MTFPEvent event = null;
			switch (type) {
			case 0:
				event = new MTFPEvent("ConsoleViewCancel", 1);
				// The single parameter slot is left null, so the event carries only its name; the
				// typed text stays in the view, where getEditText reads it.
				event.setParameter(0, null);
				break;
			case 1:
				event = new MTFPEvent("ConsoleViewOK", 1);
				event.setParameter(0, null);
				break;
			default:
				// イベント通知なし
				return;
			}
			MTFPJNI.notifyEvent(event);
		}
	}

	public MTFPConsoleView(Context context) {
		super(context);
	}

	public MTFPConsoleView(Context context, String resourcePrefix) {
		super(context);
		this.context = context;
		this.resourcePrefix = resourcePrefix;

		// The context must be an Activity; this cast, and the one in every runOnUiThread call,
		// throws ClassCastException otherwise.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();

		try {
			// Looper.prepare throws if the calling thread already has a Looper, as the UI thread
			// does; the exception is ignored, so construction continues in both cases.
			Looper.prepare();
		} catch (Exception e) {
			// NOP
		}

		//コンソールレイアウト
		rootView = inflater.inflate(getLayoutIdByName(resourcePrefix), null);
		// The layout resource is named exactly by the prefix, and view ids are the prefix plus a
		// suffix; for example, a prefix of console gives console_editText and console_buttonOK.
		// The buttons and the edit field are each null-checked before listeners are attached.
		this.addView(rootView);

		// ビューレイアウトから取得文字列をリソースID変換
		editText = rootView.findViewById(findResourceIdByKeyWord(resourcePrefix + "_editText"));
		okButton = rootView.findViewById(findResourceIdByKeyWord(resourcePrefix + "_buttonOK"));
		cancelButton = rootView.findViewById(findResourceIdByKeyWord(resourcePrefix + "_buttonCancel"));
		contentLayout = rootView.findViewById(findResourceIdByKeyWord(resourcePrefix + "_LinearLayout"));

		//テキスト制限の初期化
		textLimit = -1;
		// A textLimit of -1 turns the check off, because only a positive limit is enforced.
		overLength = false;

		//キャンセルボタン
		if( cancelButton != null ){
			cancelButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Cancel does no length check, so overLength keeps the value from the last OK
					// or Done.
					ConsoleEventThread thread = new ConsoleEventThread(0);
					thread.start();
				}
			});
		}

		//OKボタン
		if( okButton != null ){
			okButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					//文字数確認
					int size = editText.getText().length();
					// Example: with a limit of 10, 12 characters set true; 10 characters, or a
					// limit of 0 or -1, set false. The flag is set before the thread starts, so it
					// is current when the event is sent.
					if ( textLimit > 0 && size > textLimit ) {
						overLength = true;
					}else{
						overLength = false;
					}
					
					ConsoleEventThread thread = new ConsoleEventThread(1);
					thread.start();
				}
			});
		}

		// EditText設定
		if( editText != null ){
			// フォーカスが当たればソフトキーボードを表示する
			editText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// showSoftInput opens the keyboard, or leaves it open if it is shown already.
					if (hasFocus) {
						InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(v, 0);
					}
				}
			});

			// ソフトキーボードの"Done"イベントを通知に
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only Done submits. Returning false for other actions lets the default
					// handling run, such as moving focus on Next.
					if (actionId == EditorInfo.IME_ACTION_DONE) {

						// Uses the same length rule as the OK button.
						int size = editText.getText().length();
						if ( textLimit > 0 && size > textLimit ) {
							overLength = true;
						}else{
							overLength = false;
						}

						ConsoleEventThread thread = new ConsoleEventThread(1);
						thread.start();
						return true;
					}
					return false;
				}
			});
		}

		//レイアウト
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// LinearLayoutのLayoutParamsを取得
				LinearLayout linearLayout = rootView.findViewById(findResourceIdByKeyWord(MTFPConsoleView.this.resourcePrefix + "_LinearLayout"));
				// rootView gets a copy, not the shared object, so later margin changes through
				// setConsolePosition alter only rootView's params.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
				// 取得したLayoutParamsの写しをルートビューに設定
				rootView.setLayoutParams(new LinearLayout.LayoutParams(params));
			}
		});
	}

	// エディットテキストの値を取得
	public String getEditText() {
		// Returns an empty string when the layout has no edit field.
		if (editText != null) {
			return editText.getText().toString();
		}
		return "";
	}

	// ソフトキーボードを閉じる
	public void hideKeyInput() {
		// -1 matches no event case, so the thread only hides the keyboard after the usual pause.
		ConsoleEventThread thread = new ConsoleEventThread(-1);
		thread.start();
	}

	// コンソールのレイアウトID取得
	public int getLayoutIdByName(String name) {
		int result = 0;
		try {
			// getIdentifier returns 0 when no layout of that name exists in this package; the
			// catches also leave 0.
			result = context.getResources().getIdentifier(name, "layout", context.getPackageName());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return result;
	}

	//文字数制限の設定
	public void setTextLimit(final int limit){
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
            public void run() {
				// The limit is assigned on the UI thread, where the OK and Done listeners read it,
				// so it applies to any press handled after this post runs.
				textLimit = limit;
			} 
		});
	}

	//文字数制限オーバーの判定
	public boolean isOverLen(){
		// Stays false until the first OK or Done, then reflects the most recent one.
		return overLength;
	}

	// リソースIDの取得
	public int findResourceIdByKeyWord(String name) {
		int result = 0;
		try {
			// Returns 0 when no id of that name exists in this package, or when getIdentifier
			// throws one of the caught exceptions.
			result = context.getResources().getIdentifier(name, "id", context.getPackageName());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return result;
	}

	// キーボードの種類の設定
	public void setKeyboardType(final int keyboardType) {

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// キーボードタイプ別に値を設定
				int type = 0;
				// 0 reapplies the field's current type, 1 gives visible password text, 2 digits, 3
				// phone, 4 decimal numbers and 5 hidden password; any other value sets input type
				// 0, the null type.
				switch (keyboardType) {
				case 0:
					// デフォルト設定でキーボード表示
					type = editText.getInputType();
					break;
				case 1:
					// パスワードキーボード（表示あり）
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
					break;
				case 2:
					// 数字キーボード
					type = InputType.TYPE_CLASS_NUMBER;
					break;
				case 3:
					// 電話番号キーボード
					type = InputType.TYPE_CLASS_PHONE;
					break;
				case 4:
					// 小数入力キーボード
					type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
					break;
				case 5:
					// パスワードキーボード
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
					break;
				default:
					type = 0;
					break;
				}

				editText.setInputType(type);
			}
		});
	}

	public void setReturnKeyType(final int keyType) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int type = 0;
				// 0 gives Next and 1 gives Done; other values set 0. Only Done fires the OK event
				// through the editor listener.
				switch (keyType) {
				case 0:
					// NEXT
					type = EditorInfo.IME_ACTION_NEXT;
					break;
				case 1:
					// DONE
					type = EditorInfo.IME_ACTION_DONE;
					break;
				default:
					type = 0;
					break;
				}
				editText.setImeOptions(type);
			}
		});
	}
	
	// フルスクリーンを設定
	public void setFullScreen() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// contentLayout's params are applied to rootView as a copy, so margins set on the root
				// later are not applied again inside it.
				LinearLayout.LayoutParams screenLayout = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
				// Example: a content layout with a fixed size becomes MATCH_PARENT in both
				// directions, and the root then gets a copy of the same size.
				screenLayout.height = LayoutParams.MATCH_PARENT;
				screenLayout.width = LayoutParams.MATCH_PARENT;
				contentLayout.setLayoutParams(screenLayout);
				rootView.setLayoutParams(new LinearLayout.LayoutParams(screenLayout));
			}
		});
	}

	// コンソールの座標を設定
	public void setConsolePosition(final int x, final int y) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 渡された座標を元にLayoutParamsの値を設定
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.getLayoutParams();
				// x and y are margins in pixels from the left and top of this view. The params
				// object is edited in place and set again, so the new margins take effect in the
				// next layout pass.
				params.leftMargin = x;
				params.topMargin = y;
				rootView.setLayoutParams(params);
			}
		});
	}

	// 背景色の設定
	@Override
	public void setBackgroundColor(final int color) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 背景色を渡された色に変更
				rootView.setBackgroundColor(color);
			}
		});
	}

	// テキストの文字サイズの設定
	public void setTextSize(final int size) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// setTextSize(float) reads the size as scaled pixels.
				editText.setTextSize(size);
			}
		});
	}

	// 入力されている文字列を設定
	public void setString(final String text) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editText.setText(text);
			}
		});
	}

	// EditTextの高さを設定
	public void setConsoleHeight(final int height) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// height is in pixels and replaces the field's current height.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
				params.height = height;
				editText.setLayoutParams(params);
			}
		});
	}

	// EditTextにフォーカスを当ててソフトキーボードを表示
	public void setAutoOpenKeyboard() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Gaining focus runs the focus listener, which shows the soft keyboard.
				editText.requestFocus();
				editText.requestFocusFromTouch();
			}
		});
	}
}
