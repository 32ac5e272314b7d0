// Stand-in for the Growthbeat messaging SDK's screen that shows the message given as its
// "message" extra.
package com.growthbeat.message.view;

import android.app.Activity;

public class MessageActivity extends Activity {
}
