/*
 * Shows and toggles whether phone-contact matching is enabled. The starting state comes from the
 * int "bind" extra set by launch, and only 1 means enabled. initView then sets the description,
 * icon, button label and contact-list button to match that state. Pressing the start button calls
 * requestSetting with the opposite state. That method posts the setting to the server under a
 * waiting dialog and, on success, redraws through initView with the new state. A RESULT_OK result
 * for REQUEST_BIND or REQUEST_UNBIND redraws the same way.
 */
package com.alvoria.mili.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;
import com.alvoria.view.SimpleButton;

import model.Global;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

/**
 * 通信录匹配
 *
 */
public class ContactsMatchingActivity extends MiliBaseActivity implements WidgetListener, View.OnClickListener {

    /**
     * Request codes compared in onActivityResult; REQUEST_UNBIND is derived from REQUEST_BIND so
     * the two always differ.
     */
    protected static final int REQUEST_BIND = 0;

    protected static final int REQUEST_UNBIND = REQUEST_BIND + 1;

    protected static final int UPDATE_VIEW = REQUEST_BIND;

    private TitleBar titleBar;

    private TextView tvDesc;
    private SimpleButton btnShowPhoneContacts;
    private SimpleButton btnStart;
    private ImageView ivBindIcon;

    /**
     * Index 0 is the text for the enabled state and index 1 for the disabled state, matching the
     * isBind ? 0 : 1 lookups in initView.
     */
    private final String[] desc = {"已启用手机通讯录匹配，如果你的通讯录中有好友注册了米粒，系统会通知你。",
            "通过上传通讯录，并验证你的手机号，系统会自动帮你找到你的手机通讯录中的好友。你的通讯录会以加密形式保存在服务器，不用做任何其他用途。"};

    /**
     * Indexed the same way as desc: 0 for enabled, 1 for disabled.
     */
    private final int[] icons = {R.drawable.contact_icon_bind, R.drawable.contact_icon_unbind};

    /**
     * @param isBind
     *            true - 启动
     *            false - 取消启动
     */
    private void initView(final boolean isBind) {

        Log.w("test", "isBind: " + isBind);

        tvDesc.setText(desc[isBind ? 0 : 1]);

        ivBindIcon.setImageResource(icons[isBind ? 0 : 1]);

        // The contact-list button is shown, and has this activity as its click handler, only while
        // matching is enabled; in the disabled state its handler is removed as well as hiding it.
        btnShowPhoneContacts.setVisibility(isBind ? View.VISIBLE : View.GONE);

        btnShowPhoneContacts.setOnClickListener(isBind ? this : null);

        btnStart.setText(isBind ? "停用" : "启用");

        // Each call replaces the previous listener, so the captured isBind is always the state
        // most recently drawn.
        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {

                // 已启用时提交停用 (0)，否则提交启用 (1)
                requestSetting(isBind ? 0 : 1);
            }
        });
    }

    /**
     * Callers pass 1 for enabled; any other value opens the disabled view, since onCreate compares
     * the extra against 1.
     */
    public static void launch(Activity activity, int bind) {

        Intent intent = new Intent(activity, ContactsMatchingActivity.class);

        intent.putExtra("bind", bind);

        activity.startActivity(intent);
    }

    @Override
    public void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {

        // Only successful results redraw; a cancelled result leaves the current view unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_BIND) {

                initView(true);
            } else if (requestCode == REQUEST_UNBIND) {

                initView(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the contact-list button is handled here; the start button gets its own listener in
        // initView.
        switch (v.getId()) {
            // 显示通讯录列表
            case R.id.btn_show_phone_contacts:
                Intent intent = new Intent(this, ContactsListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_matching_contacts);
        titleBar = new TitleBar(this, findViewById(R.id.title_bar));
        titleBar.hideRight();
        titleBar.showLeft();
        titleBar.setCenterText("手机通讯录匹配");
        titleBar.setLeftButtonBack(R.drawable.system_btn_back);
        titleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

            @Override
            public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
            }

            @Override
            public void onLeftButtonClick() {
                finish();
            }

            @Override
            public void onRightButtonClick() {
            }
        });

        tvDesc = (TextView) findViewById(R.id.tv_desc);
        btnShowPhoneContacts = (SimpleButton) findViewById(R.id.btn_show_phone_contacts);
        btnStart = (SimpleButton) findViewById(R.id.btn_start);

        ivBindIcon = (ImageView) findViewById(R.id.iv_bind_icon);
        // Defaults to 0 when the extra is absent, so the screen then opens in the disabled state.
        int bind = getIntent().getIntExtra("bind", 0);

        initView(bind == 1);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void widgetCallback(Widget widget, int code, int value, String msg,
            Object[] objs) {

    }

    /**
     * bind is the state to request, 1 to enable and 0 to disable; the waiting dialog stays up
     * until the server callback arrives.
     */
    protected void requestSetting(final int bind) {
        final WaittingAlertView alert = WaittingAlertView
                .createWaittingAlertView(this);
        alert.setLoadingText("正在提交...");
        alert.show();

        // The setting JSON is URL-encoded into the query string; for bind 1 the value before
        // encoding is {"contact":{"enabled":1}}.
        String url = "/user/setting_put.json?setting="+utils.URLEncode(String
                .format("{\"contact\":{\"enabled\":%d}}",
                        bind))+"&accessToken=";
        Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
            @Override
            public void http_upload_progress(int totalSize, int nowSize, HttpParameter obj) {

            }

            @Override
            public void http_download_progress(int totalSize, int nowSize, HttpParameter obj) {

            }

            @Override
            public void http_callback(HttpQueue nq, HttpResult result, HttpParameter extra, int cacheCmd) {
                // A missing "ret" reads as -100, so only an explicit 0 counts as success; the
                // dialog is dismissed on both branches.
                if(JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
                    alert.cancel();
                    CustomToast.showToast(
                            "成功设置",
                            true, false);
                    // Redraws with the state just requested, so the start button now offers the
                    // opposite action.
                    initView(bind==1);
                }else {
                    alert.cancel();
                    // Shows the server's "error" text, or a network fallback message when the
                    // response has none.
                    CustomToast.showToast(
                            JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"),
                            false, false);
                }
            }
        }, null, 0);
    }
}
