/*
 * Lets the user pick a content type from a server-backed list. createDialog only builds the
 * dialog. init shows a waiting alert, creates the type list model, registers this dialog as its
 * listener and attaches the adapter. The dialog itself is shown only when the model reports back
 * through widgetCallback. Picking a row passes that row's JSON to the hosting context if it
 * implements ISetUgcType, then dismisses. dismiss releases the adapter, the model and any timers
 * or queries tagged with this dialog's hash code.
 */
package ugc;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.publish.ISetUgcType;
import com.alvoria.mili.adapters.SimpleAdapter;
import com.alvoria.mili.adapters.UgcTypeAdapter;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.util.TimerHelper;
import com.alvoria.mili.view.WaittingAlertView;

import model.Global;
import model.SimpleList;
import model.Widget;
import model.WidgetListener;

public class ChooseTypeDialog extends Dialog implements WidgetListener {
    
    protected PullToRefreshListView mPullToRefreshListView;
    private Context context;
    /**
     * Owned by this dialog: created in init, then released and nulled in dismiss.
     */
    protected SimpleList model_2 ;
    protected SimpleAdapter adapter;
    protected ListView listView;
    WaittingAlertView alert;
    
    public ChooseTypeDialog(Context _context) {
        super(_context);
        context = _context;
    }

    private ChooseTypeDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public static void createDialog(Context context) {
        ChooseTypeDialog dialog = new ChooseTypeDialog(context, R.style.DialogTheme);
        dialog.init();
    }

    private void init() {
        setContentView(R.layout.dialog_choose_type);
        
        // Created at most once per dialog; widgetCallback cancels it whether loading succeeded or
        // failed.
        if(alert == null) {
            alert = WaittingAlertView.createWaittingAlertView(context);
        }
        alert.setLoadingText("请稍等...");
        alert.show();
        
        model_2 = (SimpleList) Global.getSharedInstance().manager.create_widget("model.UgcTypeList", null);

        model_2.add_listener(this);
        
        mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.list);
        listView = mPullToRefreshListView.getRefreshableView();
        mPullToRefreshListView.setPullToRefreshEnabled(false);
        
        
        ImageView close = (ImageView)findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                    }
                });
        mPullToRefreshListView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                    @Override
                    public void onLastItemVisible() {
                    }
                });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int index, long id) {
                // Click positions count the list's header row, so position 1 maps to adapter item
                // 0; a null result leaves the dialog open.
                Object json = adapter.getItemJson(index-1);
                if(json != null) {
                    if(context instanceof ISetUgcType){
                        ((ISetUgcType)context).setType(json);
                    }
                    dismiss();
                }
            }
        });
       initModel();
    }
    
    private void initModel() {
        try {
            if (listView!=null) {
                adapter = new UgcTypeAdapter(context, model_2,
                        mPullToRefreshListView);
                // Tags the adapter with this dialog's hash code, the same sequence dismiss uses to
                // cancel timers and queries.
                adapter.seq(new int[] { hashCode() });
                listView.setAdapter(adapter);
                adapter.setFirstPosition(listView, 0);
            }
        } catch (Exception e) {
            // Failures while wiring the adapter are printed and not rethrown.
            e.printStackTrace();
        }
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
        // If dismiss runs a second time, adapter is already null and the resulting exception is
        // caught here, so the rest of the teardown is skipped.
        try {
            listView.setAdapter(null);
            adapter.dealloc();
            adapter = null;
            
            int[] seqs = new int[]{hashCode()};
            TimerHelper.cancelWithSeqs(seqs);
            QueryQueueHelper.cancelWithSeqs(seqs);
            
            model_2.release();
            model_2 = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * error of 0 is treated as success and shows the dialog. Any other value closes the
     * alert and releases the dialog without showing it.
     */
    @Override
    public void widgetCallback(Widget src, int error, int op,
            String str_err, Object[] param) {
        // Logs each callback's error code, operation and error text before acting on it.
        Log.w("test", "error : " + error + "  op:" + op + " str_error:" + str_err);
        if(alert != null) {
            alert.cancel();
        }
        if(error == 0) {
            show();
        } else {
            dismiss();
        }
    }

}
