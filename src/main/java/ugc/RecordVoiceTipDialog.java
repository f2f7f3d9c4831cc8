/*
 * Popup shown at the centre of a root view during voice recording, with a tip image and a running
 * duration. createDialog inflates the layout, sizes it to its content and shows it; setDuration
 * and setTip then update it. The two share the tipDelete flag, so the duration stays hidden while
 * the delete tip is shown.
 */
package ugc;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvoria.mili.R;

public class RecordVoiceTipDialog extends PopupWindow {

	private ImageView tipView;
	private TextView durationView;
	
	private boolean tipDelete = false;
	
	public RecordVoiceTipDialog(Context ctx) {
		super(ctx);
	}
	
	public static RecordVoiceTipDialog createDialog(Context ctx, ViewGroup root, int resid) {
		RecordVoiceTipDialog dialog = new RecordVoiceTipDialog(ctx);
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_voice_record_tip, null);
		dialog.setContentView(view);
		dialog.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.init(view, resid);
		dialog.setBackgroundDrawable(null);
		dialog.showAtLocation(root, Gravity.CENTER, 0, 0);
		return dialog;
	}
	
	private void init(View view, int resid) {
		tipView = (ImageView) view.findViewById(R.id.sending_img);
		durationView = (TextView) view.findViewById(R.id.duration);
		tipView.setImageResource(resid);
	}
	
	public void setDuration(long duration) {
		// Milliseconds are split into minutes, seconds and millis: 75250 gives 01'15"250.
		long sec = duration / 1000;
		long min = sec / 60;
		sec = sec % 60;
		long msec = duration % 1000;
		
		final String time = String.format("%02d'%02d\"%03d", min,sec, msec);
		durationView.setText(time);
		
		// The duration is not shown again while the delete tip is up.
		if (!tipDelete) {
			if (durationView.getVisibility() != View.VISIBLE) 
				durationView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTip(int resid) {
		// The delete drawable hides the duration; any other drawable clears the flag, so the next
		// setDuration shows it again.
		if (resid == R.drawable.mili_voice_sending_delete) {
			tipDelete = true;
			tipView.setImageResource(resid);
			durationView.setVisibility(View.GONE);
		}else {
			tipDelete = false;
			tipView.setImageResource(resid);
		}
	}
	
}
