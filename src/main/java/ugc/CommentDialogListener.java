/*
 * Callback that receives a comment's author, target object, recipient and text.
 */
package ugc;

public interface CommentDialogListener {
	void onSubmitComment(long uid, long objectId, long toUserId, String content);
}
