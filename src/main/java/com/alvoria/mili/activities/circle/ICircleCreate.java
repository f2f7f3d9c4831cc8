package com.alvoria.mili.activities.circle;

/**
 * 用于改变创建圈子布局view状态的接口
 */
public interface ICircleCreate {
	/**
	 * change the create view's visibility 
	 * 改变创建圈子view的可见性
	 * @param show true shows it, false hides it
	 */
	public void changeCreateViewState(boolean show);
	
}
