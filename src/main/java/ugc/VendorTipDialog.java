/*
 * Shows a vendor tip dialog that makes either the item guide or the price-change tip visible
 * inside one layout. It can only be built through createDialog, because both constructors are
 * private. The chosen type is kept so cancel can record that the item guide was seen.
 */
package ugc;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alvoria.mili.R;
import com.alvoria.mili.util.PreferenceUtil;

public class VendorTipDialog extends Dialog{

    public enum VENDOR_DLG_TYPE {
    	ITEM_GUIDE, 	//商品指引
    	PRICE_CHANGE 	//议价变价提示
    }

	private VENDOR_DLG_TYPE mType;

	private VendorTipDialog(Context context){
		super(context);
	}

    private VendorTipDialog(Context context, int theme) {
		super(context, theme);
	}


	/**
     * 创建商户提示dialog
     * @param context
     * 			- Activity
     */
    public static void createDialog(Context context, VENDOR_DLG_TYPE type){
        VendorTipDialog dialog = new VendorTipDialog(context, R.style.DialogTheme);
        dialog.init(type);
        dialog.show();
    }

	/**
	 * init the controls
	 */
	private void init(VENDOR_DLG_TYPE type){
		mType = type;

		setContentView(R.layout.vendor_tip_dialog);

		View close = findViewById(R.id.close);
    	// The close button goes through cancel, so the guide flag gets written.
    	close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		// A null type leaves both containers in their layout state.
		if(type == VENDOR_DLG_TYPE.ITEM_GUIDE){
			ViewGroup guide = (ViewGroup) findViewById(R.id.vendor_tip_container);
			guide.setVisibility(View.VISIBLE);
		}else if(type == VENDOR_DLG_TYPE.PRICE_CHANGE){
			ViewGroup tip = (ViewGroup) findViewById(R.id.vendor_update_price_tip);
			tip.setVisibility(View.VISIBLE);
		}

	}


	@Override
	public void cancel() {
		super.cancel();
		// Stores vender_guide = 1 only for the item guide; the price tip leaves no record.
		if(mType == VENDOR_DLG_TYPE.ITEM_GUIDE)
			PreferenceUtil.getEditor().putInt("vender_guide", 1).commit();
	}

}
