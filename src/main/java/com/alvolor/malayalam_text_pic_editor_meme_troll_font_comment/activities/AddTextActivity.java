/*
 * Full-screen host activity for AddOrEditTextFragment. onCreate sets the layout and then runs
 * initialize, which calls initializeVariables (empty here) and then initializeFragments. That
 * order means the fragment is placed into flFragmentContainer only after setContentView has
 * created the container.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AddOrEditTextFragment;

public class AddTextActivity extends FbbAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);

        initialize();
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeFragments();
    }

    /**
     * Builds the launch intent. FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition when
     * the activity opens. Being protected static, it is callable only from this package or from
     * subclasses.
     */
    protected static Intent getIntentToStart(Context contextObject) {
        Intent intent = new Intent(contextObject, AddTextActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    @Override
    protected void initializeVariables() {
    }

    @Override
    protected void initializeFragments() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace, rather than add, keeps a single text-editing fragment in the container.
        fragmentTransaction.replace(R.id.flFragmentContainer, AddOrEditTextFragment.newInstance());
        fragmentTransaction.commit();
    }
}
