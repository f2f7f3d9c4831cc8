/*
 * Shows a one-time prompt to bind social accounts. checkAndShowDialog uses a preference flag so
 * its check runs only once while the default preferences keep that flag. It then shows the dialog
 * if any account in the shared SNS list is unbound or expired. The dialog displays an image from
 * the given URL, and its bind button opens the invite list.
 */
package ugc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.invite.InviteListActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.view.URLImageView;

import model.Global;
import model.SnsList;

public class BindHintDialog extends Dialog {

	private BindHintDialog(Context context) {
		super(context);
	}

	private BindHintDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public static void checkAndShowDialog(Context context, String url) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance);
		SharedPreferences.Editor edit = prefs.edit();
		// A missing key means the check has never run. The key is written with an empty value
		// before the bind check, so later calls return early even when no dialog was shown.
		String has_shown = prefs.getString("bindhint", null);
		
		if(has_shown == null) {
			edit.putString("bindhint", "");
			edit.commit();
		}else {
			return;
		}
		
		SnsList model = (SnsList)Global.getSharedInstance().manager.create_widget(SnsList.class.getCanonicalName(), null);
		Object[] list = model.list;
    	
    	boolean is_all_bind = true;
    	// Stops at the first entry with is_bind 0 or a nonzero is_expired; an empty list leaves
    	// is_all_bind true and shows nothing.
    	for(Object t : list) {
    		int is_bind = JsonHelper.getIntForKey(t, "is_bind", 0);
    		int flag = JsonHelper.getIntForKey(t, "is_expired", 0);
    		if(is_bind == 0 || flag != 0) {
    			is_all_bind = false;
    			break;
    		}
    	}
    	if(!is_all_bind) {
    		BindHintDialog dialog = new BindHintDialog(context, R.style.DialogTheme);
            dialog.init(url);
            dialog.show();
    	}
	}

	void init(String url) {
        setContentView(R.layout.bind_hint_dialog);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        findViewById(R.id.bind).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
        		intent.setClass(getContext(), InviteListActivity.class);
        		getContext().startActivity(intent);
        		cancel();
            }
        });
        
        // Sets the query sequence to this dialog's hash code just before the image URL is
        // assigned.
        QueryQueueHelper.setSeqs(new int[]{hashCode()});
        
        URLImageView t = (URLImageView) findViewById(R.id.imageview);
        t.setUrlWithType(url, 1);
    }
}
