package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.ThemeSwitcher;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.drawerlayout.DrawerLayoutForPhotoView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FacebookPagePostsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FavoriteWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyProfileFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.RestorePurchaseHelperFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectOwnDraftsAndTemplatesFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SendFeedbackFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SubmitPlainMemeFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.TrendingWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.VerifyAndImportDraftTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.DraftWorkImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.AESHelper;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.facebook.ProfilePictureView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen. It hosts the navigation drawer and the Facebook sign-in state, and it launches the
 * backup/restore, template import, feedback, purchase and meme submission dialogs. It also acts as
 * the listener for the listed fragments.
 */
public class MainActivity extends FbbAppCompatActivity implements
        MyWorksFragment.MyWorksFragmentListener,
        FacebookPagePostsFragment.FacebookPagePostsFragmentListener,
        TrendingWorksFragment.TrendingWorksFragmentListener,
        FavoriteWorksFragment.FavoriteWorksFragmentListener,
        MyProfileFragment.MyProfileFragmentListener {

    TextView tvUserDisplayName;
    View imgDisconnectFromFacebookButton;
    ProfilePictureView ppvUserProfilePicture;
    /**
     * This is set only once a Facebook-connected profile has been drawn. While it is true,
     * setUserDetails skips the view rebinding. updateCurrentFacebookLoginStatusToServer resets it
     * to false so the next call redraws the header.
     */
    boolean isUserDetailsAlreadySet = false;
    /**
     * Guards doFacebookLogin against a second tap while the login activity is pending. Within this
     * code it is only ever set to true.
     */
    boolean isFacebookLoginInProgress = false;

    /**
     * Shows a confirmation fragment for importing a draft template from the chosen zip. If the
     * fragment factory returns null, nothing is shown.
     */
    private void verifyWithUserAndImportTemplate(File backupZipFile) {
        VerifyAndImportDraftTemplateFragment verifyAndImportDraftTemplateFragment = VerifyAndImportDraftTemplateFragment.newInstance(
                getApplicationContext(), backupZipFile,
                new VerifyAndImportDraftTemplateFragment.VerifyAndImportDraftTemplateFragmentListener() {
            @Override
            public void onImportDraftTemplateFragmentCancelled() {
                //do nothing
            }

            @Override
            public void onImportDraftTemplateSuccessful(long importedDraftTemplateId, int finalCategoryId) {
                log("onImportDraftTemplateSuccessful : " + importedDraftTemplateId);

                // These statics are read when the selector fragment is next shown. That makes it
                // reload its own templates and jump to the imported template's category.
                SelectOwnDraftsAndTemplatesFragment.reloadOwnTemplatesOnShow = true;
                SelectOwnDraftsAndTemplatesFragment.categoryIdToSelectOnShow = finalCategoryId;

                // Reopens the start-editor dialog after a successful import. The argument 1 is
                // passed through as it stands.
                showStartNewEditorDialog(1);
            }

            @Override
            public void onOpenDraftTemplateInEditorClicked(long importedDraftTemplateId) {
                log("onOpenDraftTemplateInEditorClicked : " + importedDraftTemplateId);

                File draftTemplateFolder = DraftWorkImage.getFolderFor(importedDraftTemplateId);

                // A null folder means there is nothing to open, and the import result is then left
                // as it is.
                if (draftTemplateFolder != null) {
                    openEditorActivityForDraftTemplate(draftTemplateFolder);
                }

            }
        });

        if (verifyAndImportDraftTemplateFragment == null) {
            return;
        }

        verifyAndImportDraftTemplateFragment.show(getSupportFragmentManager(),
                "fragment_verify_and_import_draft_template");
    }

    /**
     * The picker accepts only files with the "mtmtem" extension. It hands the absolute path to the
     * import confirmation step.
     */
    private void showImportEditableTemplateFilePicker() {
        SelectFileToRestoreFragment selectFileToRestoreFragment = SelectFileToRestoreFragment.newInstance(
                new SelectFileToRestoreFragment.SelectFileToRestoreFragmentListener() {
            @Override
            public void onBackupFileCancelled() {
                log("onBackupFileCancelled ");
            }

            @Override
            public void onBackupFileSelected(String fileAbsolutePath) {
                log(fileAbsolutePath);
                verifyWithUserAndImportTemplate(new File(fileAbsolutePath));
            }

            @Override
            public String getFileExtensionToCheck() {
                return "mtmtem";
            }
        });
        selectFileToRestoreFragment.show(getSupportFragmentManager(), "fragment_import_editable_template");
    }

    /**
     * The picker accepts only files with the "mtmbak" extension. The restore metadata is read from
     * the zip comment, which is a Base64-encoded JSON string, before the user is asked to confirm.
     */
    private void showRestoreDataFilePicker() {
        SelectFileToRestoreFragment selectFileToRestoreFragment =
                SelectFileToRestoreFragment.newInstance(new SelectFileToRestoreFragment.SelectFileToRestoreFragmentListener() {
                    @Override
                    public void onBackupFileCancelled() {
                        log("onBackupFileCancelled ");
                    }

                    @Override
                    public String getFileExtensionToCheck() {
                        return "mtmbak";
                    }

                    @Override
                    public void onBackupFileSelected(String fileAbsolutePath) {
                        log("onBackupFileSelected : " + fileAbsolutePath);

                        final File exportDataZip = new File(fileAbsolutePath);

                        // A missing file is reported through a toast, and the method stops before
                        // any zip parsing happens.
                        if (!exportDataZip.exists()) {
                            FbbUtils.showShortToast(getApplicationContext(),
                                    "Failed to restore from backup file");
                            return;
                        }

                        final JSONObject zipConfig;
                        final ZipFile zipFile;

                        // A corrupt zip, a bad Base64 comment or comment text that is not valid
                        // JSON all end in a toast and leave the data untouched. The ZipFile and
                        // config are parsed once here and reused by the restore.
                        try {
                            zipFile = new ZipFile(exportDataZip);

                            String zipComment = zipFile.getComment();

                            String zipConfigStr = AESHelper.base64Decode(zipComment);

                            zipConfig = new JSONObject(zipConfigStr);
                        } catch (ZipException | UnsupportedEncodingException | JSONException e) {
                            e.printStackTrace();
                            FbbUtils.showShortToast(getApplicationContext(),
                                    "Failed to parse backup file : " + e);
                            return;
                        }

                        String message = "Restore from \n\n@fileAbsolutePath@" +
                                " \n\nSize : @fileSizeStr@" +
                                " \n\n Date : @dateStr@" +
                                " \n\n . This will delete all current user data. \n\nPlease not that this feature is currently in beta." +
                                " \nAre you sure to continue?";

                        // Each @...@ placeholder is replaced separately. If the config has no
                        // "timestampStr", optString yields an empty date.
                        message = message.replace("@fileAbsolutePath@", exportDataZip.getAbsolutePath())
                                .replace("@dateStr@", zipConfig.optString("timestampStr"))
                                .replace("@fileSizeStr@",
                                        FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(exportDataZip.length()));

                        FbbUtils.createSimpleAlertDialog(MainActivity.this,
                                "Restore Data?", message, true,
                                "Restore", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The restore runs only after explicit confirmation,
                                        // because the message warns that all current user data is
                                        // deleted.
                                        doRestoreData(exportDataZip, zipFile, zipConfig);
                                    }
                                },
                                "Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //do nothing /do not restore
                                    }
                                }).show();
                    }
                });
        selectFileToRestoreFragment.show(getSupportFragmentManager(), "fragment_file_to_restore");
    }

    /**
     * Runs the restore off the UI thread on the parallel executor. A null or empty result from
     * restoreFromExportDataZip counts as success; any other string is shown to the user as the
     * error.
     */
    private void doRestoreData(final File exportDataZip, final ZipFile zipFile, final JSONObject zipConfig) {
        new AsyncTaskV2<String, String, String>() {
            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            protected void onPreExecute() {
                showProgressDialog("Restore data",
                        "Working on it. This might take a while.");
            }

            @Override
            protected String doInBackground(String... params) {
                return FbbFileSystem.restoreFromExportDataZip(getApplicationContext(),
                        exportDataZip, zipFile, zipConfig);
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                // Skips UI work if the activity is closing while the restore finishes. Touching
                // the dialogs of a finishing activity is avoided here.
                if (isFinishing()) {
                    return;
                }

                dismissProgressDialog();

                if (!TextUtils.isEmpty(errorMessage)) {
                    FbbUtils.showLongToast(getApplicationContext(), errorMessage);
                }
            }

            @Override
            public void cancelAsyncTask(boolean hasUserCancelledTheTask) {
                //do nothing
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Asks for confirmation before a backup, because building the archive can take minutes.
     */
    private void verifyWithUserAndBackupData() {
        FbbUtils.createSimpleAlertDialog(this, "Backup All Data?",
                "This will backup all your app data. The whole process will take a few minutes. \n\nPlease note that this feature is in beta.",
                true, "Backup Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doBackupData();
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        }).show();

    }

    /**
     * Builds the backup zip in the background. A null result or a file that does not exist is
     * reported as a failure. Otherwise the user sees the path and size and can share the file as
     * application/zip.
     */
    private void doBackupData() {
        new AsyncTaskV2<String, String, File>() {
            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            protected void onPreExecute() {
                showProgressDialog("Creating backup file",
                        "Working on it. This might take upto 5 minutes.");
            }

            @Override
            protected File doInBackground(String... params) {
                File exportDataZip = FbbFileSystem.getExportDataZip(getApplicationContext());
                log("exportDataZip : " + exportDataZip);
                return exportDataZip;
            }

            @Override
            protected void onPostExecute(final File exportDataZip) {

                // Same guard as in the restore: there is no dialog or toast once the activity is
                // finishing.
                if (isFinishing()) {
                    return;
                }

                dismissProgressDialog();

                if (exportDataZip == null || !exportDataZip.exists()) {
                    FbbUtils.showShortToast(getApplicationContext(), "Failed to create backup file");
                    return;
                }

                String message = "Backup file saved at \n\n@fileAbsolutePath@" +
                        " \nSize : @fileSizeStr@" +
                        " \n\nUse this file to restore your data any time.";

                message = message.replace("@fileAbsolutePath@", exportDataZip.getAbsolutePath())
                        .replace("@fileSizeStr@",
                                FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(exportDataZip.length()));

                FbbUtils.createSimpleAlertDialog(MainActivity.this, "Backup File Created",
                        message, true, "Share File",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FbbUtils.showNativeShareMenuForSharingFile(getApplicationContext(),
                                        exportDataZip.getAbsolutePath(),
                                        "application/zip", "Share Backup File", true, false);
                            }
                        }, "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //do nothing
                            }
                        }).show();
            }

            @Override
            public void cancelAsyncTask(boolean hasUserCancelledTheTask) {
                //do nothing
            }
        }.executeOnPreferredExecutor();

    }


    /**
     * Fills the drawer header from the stored Facebook state. The views are looked up lazily from
     * dlMain because the header may not have been bound before this call. It also hides the
     * premium item once interstitials are removed and wires the dark-theme switch.
     */
    private void setUserDetails() {

        // The fast path still re-checks the premium state, since a purchase can happen after the
        // header was set.
        if (isUserDetailsAlreadySet) {
            log("isUserDetailsAlreadySet true : returning ");
            if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
                nvMain.getMenu().findItem(R.id.menuBuyPremiumAndRemoveAds).setVisible(false);
            }
            //already updated and still logged in
            return;
        }

        if (ppvUserProfilePicture == null) {
            log("setUserDetails : ppvUserProfilePicture is null : "
                    + findViewById(R.id.ppvUserProfilePicture) + " \n\n :: "
                    + ppvUserProfilePicture + " \n\n :: " + tvUserDisplayName);
            ppvUserProfilePicture = (ProfilePictureView) dlMain.findViewById(R.id.ppvUserProfilePicture);
            tvUserDisplayName = (TextView) dlMain.findViewById(R.id.tvUserDisplayName);
            imgDisconnectFromFacebookButton = dlMain.findViewById(R.id.imgDisconnectFromFacebookButton);

            log("setUserDetails 2 : ppvUserProfilePicture is null :  \n\n :: "
                    + ppvUserProfilePicture + " \n\n :: " + tvUserDisplayName);

        }

        // The view lookup can still fail. Every later step dereferences these views, so the method
        // returns here instead.
        if (ppvUserProfilePicture == null) {
            log("setUserDetails : aging ppvUserProfilePicture is null : "
                    + findViewById(R.id.ppvUserProfilePicture) + " :: "
                    + tvUserDisplayName);
            return; //fail safe - should not happen
        }

        if (UserRegistrationManager.getInstance(this).isFacebookLoginDisabled()) {
            dlMain.findViewById(R.id.flLoginUsingFacebookContainer).setVisibility(View.GONE);
        }

        UserRegistrationManager userRegistrationManager =
                UserRegistrationManager.getInstance(getApplicationContext());
        log("userRegistrationManager.isConnectedWithFacebook() : "
                + userRegistrationManager.isConnectedWithFacebook());

        // When connected, the name and picture stop acting as a login button, and only the
        // disconnect control is active.
        if (userRegistrationManager.isConnectedWithFacebook()) {
            log("Setting ppvUserProfilePicture : "
                    + userRegistrationManager.getFacebookUserId());

            ppvUserProfilePicture.setProfileId(userRegistrationManager.getFacebookUserId());
            tvUserDisplayName.setText(userRegistrationManager.getFacebookUserDisplayName());

            ppvUserProfilePicture.setOnClickListener(null);
            tvUserDisplayName.setOnClickListener(null);

            // The flag is set only on the connected path. A logged-out header is therefore rebuilt
            // on every call, so that it picks up a completed login.
            isUserDetailsAlreadySet = true;

            imgDisconnectFromFacebookButton.setVisibility(View.VISIBLE);
            imgDisconnectFromFacebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlMain.closeDrawers();
                    FbbUtils.createSimpleAlertDialog(MainActivity.this,
                            "Disconnect from Facebook",
                            getString(R.string.disconnectFromFacebookMessage),
                            true, "Disconnect", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logoutFromFacebook();
                                }
                            }, "Cancel", null).show();
                }
            });

            imgDisconnectFromFacebookButton.setClickable(true);
        } else {
            log("Setting clickable : " + ppvUserProfilePicture);

            ppvUserProfilePicture.setProfileId(null);
            tvUserDisplayName.setText("Sign In Using Facebook");
            ppvUserProfilePicture.setClickable(true);

            ppvUserProfilePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doFacebookLogin();
                }
            });

            tvUserDisplayName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doFacebookLogin();
                }
            });

            tvUserDisplayName.setClickable(true);

            // INVISIBLE rather than GONE keeps the control's space in the header layout.
            imgDisconnectFromFacebookButton.setVisibility(View.INVISIBLE);
        }

        if (userRegistrationManager.isInterstitialRemoved()) {
            nvMain.getMenu().findItem(R.id.menuBuyPremiumAndRemoveAds).setVisible(false);
        }

        final Switch s = (Switch) nvMain.getMenu().findItem(R.id.menuEnableDarkTheme).getActionView();

        if (s != null) {
            // The saved theme is set before the listener is attached, so this initial setChecked
            // does not trigger a theme change.
            s.setChecked(ThemeSwitcher.isDarkThemeSelected());

            // Attaching the listener in a posted runnable defers it until after the current layout
            // pass. Any checked-state callback produced during setup then arrives with no listener
            // to receive it.
            s.post(new Runnable() {
                @Override
                public void run() {
                    s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            log("onCheckedChanged  aki : " + isChecked);
                            dlMain.closeDrawers();

                            // 1 selects the dark theme, 0 the default one
                            if(isChecked) {
                                ThemeSwitcher.changeToTheme(MainActivity.this, 1);
                            } else {
                                ThemeSwitcher.changeToTheme(MainActivity.this, 0);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Starts a login that is not tied to any draft; the draft id is 0.
     */
    private void doFacebookLogin(){
        doFacebookLogin(0);
    }
    /**
     * Launches the editor's Facebook login flow with request code 2001. The result has to be
     * handled under that same code elsewhere in the activity.
     */
    private void doFacebookLogin(long draftId) {
        if (isFacebookLoginInProgress) {
            log("doFacebookLogin ignoring double click");
            return;
        }
        dlMain.closeDrawers();

        log("doFacebookLogin");

        isFacebookLoginInProgress = true;

        startActivityForResult(EditorActivity.getIntentToStartForFacebookLogin(this, draftId),
                2001);
    }

    /**
     * Revokes the app's Facebook permissions and then syncs the logged-out state to the server. If
     * there is no access token, it skips straight to the server update.
     */
    private void logoutFromFacebook() {


        if (!UserRegistrationManager.getInstance(getApplicationContext()).isConnectedWithFacebook()) {
            log("logoutFromFacebook not connected");
            return;
        }

        dlMain.closeDrawers();
        log("logoutFromFacebook doing");

        // A null token means the SDK session has already ended. The server still has to learn
        // this, so the status update runs anyway.
        if (AccessToken.getCurrentAccessToken() == null) {
            log("logoutFromFacebook getCurrentAccessToken is null returning");
            updateCurrentFacebookLoginStatusToServer();
            return; //already logged out from facebook
        }

        showProgressDialog("Disconnecting from facebook", "Just a moment");

        // A DELETE on /me/permissions revokes every permission this app was granted for the user.
        // The server is updated whatever the Graph response says, errors included.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/permissions/",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        if (isFinishing()) {
                            return;
                        }
                        dismissProgressDialog();
                        updateCurrentFacebookLoginStatusToServer();
                    }
                }).executeAsync();

    }

    /**
     * Clearing isUserDetailsAlreadySet before the update forces setUserDetails to rebuild the
     * header from the new state. The progress dialog is dismissed only on success, because the
     * listener has no failure callback.
     */
    private void updateCurrentFacebookLoginStatusToServer() {
        showProgressDialog("Updating Profile Information", "Just a moment");

        isUserDetailsAlreadySet = false;

        UserRegistrationManager.getInstance(getApplicationContext()).updateCurrentFacebookLoginStatusToServer(new
                                                                                 UserRegistrationManager.UpdateCurrentFacebookLoginStatusToServerListener() {
            @Override
            public void onUpdateCurrentFacebookLoginStatusToServerSuccessful() {
                log("onUpdateCurrentFacebookLoginStatusToServerSuccessful") ;

                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                setUserDetails();
            }
        });
    }


    /**
     * Shows the feedback dialog. It also checks for pending in-app billing consumables each time
     * it opens.
     */
    public void showSendFeedbackDialog() {
        SendFeedbackFragment sendFeedbackFragment = SendFeedbackFragment.newInstance(null,
                new SendFeedbackFragment.SendFeedbackFragmentListener() {
                    @Override
                    public void onSendFeedbackDone() {
                        //do nothing
                    }
                });
        sendFeedbackFragment.show(getSupportFragmentManager(), "fragment_send_feedback");

        checkForPendingConsumablesInGoogleInAppBilling();
    }


    protected void showRestorePurchaseDialog() {
        RestorePurchaseHelperFragment restorePurchaseHelperFragment = RestorePurchaseHelperFragment.newInstance(
                new RestorePurchaseHelperFragment.RestorePurchaseHelperFragmentListener() {
                    @Override
                    public void onRestorePurchaseSuccessful() {
                        log("onRestorePurchaseSuccessful");
                    }

                    @Override
                    public void onRestorePurchaseFragmentCancelled() {
                        log("onRestorePurchaseFragmentCancelled");
                    }
                });
        // Not cancellable, so the restore flow can only close through its own listener callbacks.
        restorePurchaseHelperFragment.setCancelable(false);
        restorePurchaseHelperFragment.show(getSupportFragmentManager(), "fragment_restore_purchase");

    }

    SubmitPlainMemeFragment submitPlainMemeFragment;

    /**
     * The field acts as a single-instance guard. A second call while the dialog is open does
     * nothing, and the reference is cleared only when the fragment reports that it is done.
     */
    protected void showSubmitPlainMemeDialog() {
        if (submitPlainMemeFragment == null) {
            submitPlainMemeFragment = SubmitPlainMemeFragment.newInstance(new SubmitPlainMemeFragment.SubmitPlainMemeFragmentListener() {
                @Override
                public void onSubmitPlainMemeFragmentListenerDone() {
                    log("onSubmitPlainMemeFragmentListenerDone");
                    submitPlainMemeFragment = null;
                }
            });
            submitPlainMemeFragment.setCancelable(false);
            submitPlainMemeFragment.show(getSupportFragmentManager(), "fragment_submit_plain_meme");
        }

    }

    NavigationView nvMain;

    DrawerLayoutForPhotoView dlMain;
}
