/*
 * Shows a dialog with no title bar that collects one line of text and passes it to a Handler
 * supplied by the caller. When the confirm button is pressed, the dialog reads the edit field,
 * trims the text, and posts it with what=1 and the string as obj. setResultHandler must be called
 * before the button can be pressed.
 */
package com.obtenor.project.loadcell;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class CalibrationDialog extends Dialog {
	private static String logTag = "LoadCell-Calibration";
	private Handler resultHandler = null;
	
	Button confirmButton;
	String inputText;
	
	public CalibrationDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.action_calibration);
		
		confirmButton=findViewById(R.id.button2);
		// The button caption switches to Traditional Chinese only when the configured label is
		// exactly zh_TW.
		if(LoadCellSettings.Labels.label.equals("zh_TW")){
			confirmButton.setText("確定");
		}
		confirmButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	EditText textInput = findViewById(R.id.editText);
	            	inputText = textInput.getText().toString().trim();
	            	// A blank entry is still sent, as an empty string.
	            	resultHandler.obtainMessage(1, inputText).sendToTarget();
	            }
		});
	}
	
	public void setResultHandler(Handler h) {
	    resultHandler = h;
	}
}
