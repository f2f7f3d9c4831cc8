/*
 * Displays one badge, with its large image, name and description taken from the intent extras, and
 * offers a share button. Sharing reads the extras again and builds a message with the badge name
 * and a link carrying the logged-in account's uid. It hands these, together with the "badge_id"
 * extra, to SnsShareSelectorDialog.
 */
package com.alvoria.mili.activities.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.umeng.analytics.MobclickAgent;

import model.Global;

import ugc.SnsShareSelectorDialog;

public class Profile_badgeitem extends MiliBaseActivity{
    protected TitleBar mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.badge_item);
		// The extras are expected to hold "url_big", "description" and "name"; Profile_badgelist
		// supplies these plus "badge_id".
		Bundle bundle2 = getIntent().getExtras();

		URLImageView url_big = (URLImageView)findViewById(R.id.badgeurl_big);
		url_big.setUrlWithType(bundle2.getString("url_big"),-1);

		TextView description = (TextView)findViewById(R.id.badgedescription);
		description.setText(bundle2.getString("description"));

		TextView name = (TextView)findViewById(R.id.badgename);
		name.setText(bundle2.getString("name"));

        View actBarView = findViewById(R.id.title_bar);
        // The title bar, and with it the share action, is set up only if the layout contains a
        // title_bar view.
        if (actBarView != null) {
            initTitleBar(actBarView);
        }

	}

    protected void initTitleBar(View view) {
        mTitleBar = new TitleBar(this, view);
        mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
        mTitleBar.setRightButtonBack(R.drawable.mili_title_bar_share_icon);
        mTitleBar.setCenterText("徽章");
        mTitleBar.setTitleBarButtonClickListener(
                new TitleBar.TitleBarButtonClickListener() {

                    @Override
                    public void onLeftButtonClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void onRightButtonClick() {

                        // The analytics event is logged before the share content is built.
                        MobclickAgent.onEvent(Profile_badgeitem.this,"badge_sharebutton_touch");

                        Bundle bundle = getIntent().getExtras();
                        // The message embeds the badge name from the extras, and the link appends
                        // the account uid as a query parameter.
                        String title = "我在米粒中解锁一个徽章“" + bundle.getString("name") + "”，来和我一起玩米粒换物吧，不花钱的换物社区哦。";
                        String url = "http://share.example/app/weixin.php?user_id="
                                + Global.getSharedInstance().getAccount()
                                        .getUid();

                        // The dialog receives the account uid, the "badge_id" extra (0 when
                        // absent, Bundle.getInt's default), the app title, the message, the link
                        // and the large image URL.
                        SnsShareSelectorDialog.createDialog(Profile_badgeitem.this,
                                Global.getSharedInstance().getAccount()
                                        .getUid(), bundle.getInt("badge_id"),
                                "米粒换物", title, url, bundle.getString("url_big"));
                    }

                    @Override
                    public void clickCallBack(View view,
                                              TitleBar.TitleMotionEvent event) {

                    }
                });
    }

}
