/*
 * Dialog for entering a count from 1 to a given maximum and writing it onto a caller's button. The
 * button carries the state: confirm writes a formatted label into its text and the raw digits into
 * its tag. init reads that tag back to prefill the field the next time the dialog opens. cancel
 * hides the keyboard before closing.
 */
package ugc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.util.ActivityUtil;
import com.alvoria.mili.util.NumInputWatcher;

public class ItemCountDialog extends Dialog {
	
	private Context mCtx;
    private ItemCountDialog(Context context) {
        super(context);
        mCtx =  context;
    }
    
    private ItemCountDialog(Context context, int theme) {
		super(context, theme);
		mCtx = context;
	}
    
    public static void createDialog(Context ctx, int count, Button btn) {
    	ItemCountDialog dialog = new ItemCountDialog(ctx, R.style.DialogTheme);
    	dialog.init(count,btn);
    	dialog.show();
    }
    
    private Button item_num_btn;
    
    private void init(int count, Button btn) {
    	item_num_btn = btn;
    	setContentView(R.layout.object_num_input_dialog);
    	// For a maximum of 20, the hint reads 1-20.
    	String range = "1-" + String.valueOf(count);
    	((TextView) findViewById(R.id.value)).setText("" + range);
    	findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    	
    	findViewById(R.id.item_count_confirm).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                EditText count_new=(EditText)findViewById(R.id.count);
                String count_str=count_new.getText().toString();
                // Empty input leaves the button as it was, but the dialog still closes.
                if(count_str!=null && !TextUtils.isEmpty(count_str))
                {
                   String count_text =  mCtx.getString(R.string.item_sale_group,count_str);
                   item_num_btn.setText(count_text);
                   item_num_btn.setTag(count_str);
                }
                cancel();
            }
        });
    	
    	EditText count_new=(EditText)findViewById(R.id.count);
    	Object count_tag = item_num_btn.getTag();
    	// Only a String tag prefills the field, matching what confirm stores.
    	if(count_tag!=null && count_tag instanceof String)
    	{
    		String count_value = String.valueOf(count_tag);
    		if(!TextUtils.isEmpty(count_value))
    		{
    			count_new.setText(count_value);
    		}
    	}
    	// The watcher is added after the prefill, so setting the stored value does not pass
    	// through it.
    	count_new.addTextChangedListener(new NumInputWatcher(count_new,1,count));
    }
    @Override
    public void cancel() {
        // Hiding the keyboard casts the context to Activity; if that or the lookup fails, the
        // error is printed and the dialog still closes.
        try{
            EditText count = (EditText)findViewById(R.id.count);
        ActivityUtil.hideInputMethod((Activity)mCtx,count);
        }catch(Exception e){
            e.printStackTrace();
        }

        super.cancel();
    }
    
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
