/*
 * Shows the dialog_calibration layout without a title bar; pressing its kbutton posts message 1 to
 * the handler.
 */
package com.obtenor.project.loadcell;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class ZeroDialog extends Dialog {
	
	private static String LOG_TAG = "LoadCell-Zero";
	
	ImageButton zeroButton;
	private Handler handler = null;

	public ZeroDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_calibration);
		
		zeroButton = findViewById(R.id.kbutton);
		
		zeroButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.d(LOG_TAG, "Doing Calibration ...");
				// setHandler must be called before the first click, since a null handler here
				// throws NullPointerException.
				handler.obtainMessage(1).sendToTarget();
			}
		});
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
