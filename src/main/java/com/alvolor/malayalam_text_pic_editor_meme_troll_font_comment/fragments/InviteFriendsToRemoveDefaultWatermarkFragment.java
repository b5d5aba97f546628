/*
 * A dialog fragment whose setup hooks are empty and whose root view is null. newInstance only
 * stores the listener through which invitation results would be reported.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbDialogFragment;

import org.json.JSONObject;

/**
 * Placeholder for the invite-friends way of removing the default watermark; nothing opens it.
 */
public class InviteFriendsToRemoveDefaultWatermarkFragment extends FbbDialogFragment {

    InviteFriendsToRemoveDefaultWatermarkFragmentListener parentListener;

    public static InviteFriendsToRemoveDefaultWatermarkFragment newInstance(InviteFriendsToRemoveDefaultWatermarkFragmentListener listener) {
        InviteFriendsToRemoveDefaultWatermarkFragment fragment = new InviteFriendsToRemoveDefaultWatermarkFragment();
        // Held only in this field, not in the fragment's arguments.
        fragment.parentListener = listener;
        return fragment;
    }

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup container) {
        return null;
    }

    @Override
    protected void initializeVariables() {
    }

    @Override
    protected void initialize() {
    }

    /**
     * Two outcomes: success carries the invited friends' details as a JSONObject, and cancellation
     * carries nothing.
     */
    public interface InviteFriendsToRemoveDefaultWatermarkFragmentListener {
        void onFriendsInvitedSuccessfully(JSONObject invitedFriendsDetails);

        void onFriendsInvitationCancelled();
    }
}
