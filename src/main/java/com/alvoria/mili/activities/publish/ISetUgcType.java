/*
 * Contract for handing a chosen category object to its receiver.
 */
package com.alvoria.mili.activities.publish;

public interface ISetUgcType {
	void setType(Object type);
}
