/*
 * View cache for one friend row: the name, the join and invite labels, their icons and the invite
 * container.
 */
package com.alvoria.mili.adapters;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

final class SNSFriendHolder {
        TextView name;
        TextView join;
        TextView invite;
        ImageView joinPic;
        ImageView invitePic;
        ViewGroup inviteContainer;
    }
