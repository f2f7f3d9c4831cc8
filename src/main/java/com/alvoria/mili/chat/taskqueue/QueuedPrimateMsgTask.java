/*
 * Handles the end of a private-message upload task by writing its outcome to local message
 * storage, keyed by the user id from the request parameters and by this task's id.
 */
package com.alvoria.mili.chat.taskqueue;

import com.alvoria.mili.chat.chatting.engine.ChatMessage;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.commons.logutils.KXLog;

import java.util.Map;

/**私信的上传任务*/
public class QueuedPrimateMsgTask extends QueuedTask {

	@Override
	public void onPostFinished() {
		KXResponse response = this.getResponse();
		Map parameter = response.getRequestParameters();
		long taskId = this.getTaskId();
		// Without a user_id parameter nothing is stored.
		if (parameter.containsKey("user_id")) {
			try {
				long userId = Long.parseLong(
						parameter.get("user_id")
								.toString());
				// Success stores the first result message with flag 1, its create time and its
				// server id; failure stores flag 0, the current time and id -1.
				if (KXResponse.isSucceed(response)) {
					ChatMessage.Message sendMessage = (ChatMessage.Message) response
							.getResultList().get(0);
					DBStorage.getMessageStorage().saveUploadMsg(userId,
							taskId, sendMessage, sendMessage.createTime,
							1, sendMessage.id,
							null);
					KXLog.d("queuedtask",
							"onUploadSuccess: "
									+ parameter
											.get("message"));
				} else {
					DBStorage.getMessageStorage().saveUploadMsg(userId,
							taskId, null, System.currentTimeMillis(),
							0,
							-1L, null);
					KXLog.d("queuedtask",
							"onUploadFailed: "
									+ response
											.getRequestParameters()
											.get("message"));
				}
			} catch (Exception e) {
				// A bad user_id, an empty result list or a storage error ends here, and nothing
				// more is done.
				e.printStackTrace();
			}
		}
	}
}
