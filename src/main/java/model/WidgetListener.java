/*
 * Callback each widget calls on its registered listeners, passing itself, status, event code, text
 * and extra data.
 */
package model;

public interface WidgetListener
{
	public void widgetCallback(Widget obj,int ok_cancel,int value,String returndata,Object data[]);
};
