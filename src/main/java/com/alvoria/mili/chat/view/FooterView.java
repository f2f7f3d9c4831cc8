package com.alvoria.mili.chat.view;

import android.view.View;

import com.alvoria.mili.R;

/**
 * The "load more" footer of a list (layout news_list_footer): a loading row and an end mark.
 */
public class FooterView {
	private final View view;

	public FooterView(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	public void setVisibility(int visibility) {
		view.setVisibility(visibility);
	}

	/**
	 * Nothing more to load: hides the loading row and shows the end mark.
	 */
	public void showFinal() {
		view.findViewById(R.id.news_footer_layout).setVisibility(View.GONE);
		view.findViewById(R.id.news_list_footer_final_imageview).setVisibility(View.VISIBLE);
	}
}
