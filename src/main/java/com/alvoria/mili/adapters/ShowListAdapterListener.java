/*
 * Callback through which the show list asks its host to open comment input for a show.
 */
package com.alvoria.mili.adapters;

/**
 * replyUserId is 0 and replyUsername null for a top-level comment, or the user being replied to.
 */
public interface ShowListAdapterListener {
	void onComment(long userId, long showId, long replyUserId, String replyUsername);
}
