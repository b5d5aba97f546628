package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvolor.boilerplate.network.NetworkImageLoader;

/**
 * Shows the Facebook profile picture of a user id, loaded from the Graph picture URL. Without an
 * id it shows a plain grey placeholder.
 */
public class ProfilePictureView extends FrameLayout {

    ImageView imgProfilePicture;
    String profileId;

    public ProfilePictureView(Context context) {
        this(context, null);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imgProfilePicture = new ImageView(context);
        imgProfilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imgProfilePicture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setProfileId(null);
    }

    public void setProfileId(final String profileId) {
        this.profileId = profileId;
        imgProfilePicture.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        if (TextUtils.isEmpty(profileId)) {
            return;
        }
        NetworkImageLoader.getBitmapAsync("https://graph.facebook.com/" + profileId + "/picture?type=large", new NetworkImageLoader.NetworkImageLoaderListener() {
            @Override
            public void onNetworkImageLoadingCompleted(Bitmap bitmap) {
                // A picture that arrives after the id changed is dropped.
                if (profileId.equals(ProfilePictureView.this.profileId)) {
                    imgProfilePicture.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onNetworkImageLoadingFailed() {
            }
        });
    }
}
