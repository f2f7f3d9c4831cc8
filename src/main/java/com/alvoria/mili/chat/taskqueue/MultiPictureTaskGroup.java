/*
 * Task group bound to BizzType.multi_pics; addParameterForNext passes nothing between tasks.
 */
package com.alvoria.mili.chat.taskqueue;

import com.alvoria.mili.chat.commen.KXResponse;

public class MultiPictureTaskGroup extends QueuedTaskGroup {

	public MultiPictureTaskGroup() {
		super(BizzType.multi_pics);
	}

	@Override
	protected void addParameterForNext(int index, KXResponse<?> previousRespose,
			QueuedTask previousTask) {
	}

}
