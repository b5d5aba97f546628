/*
 * A full-screen, title-less about dialog showing support contacts, website links, an id line for
 * registered users and an expandable list of open-source libraries whose license texts are read
 * from assets. onCreateView inflates the layout and then calls initialize, which fills the id
 * line, wires buttons through initializeButtons and then sets up the library list and the
 * conditional contact panels. Shared-preference flags, FbbApplication.isRrmVersion and
 * MainActivity's sponsor settings decide which panels show and where their links go. A tap on the
 * version label clears the sync timeouts of the content managers.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.MainActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.BackgroundFramesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ErpUpdatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.PatternsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TaggedImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.WatermarksManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class AboutUsFragment extends FbbDialogFragment {

    /**
     * Made visible only when the expand row is tapped.
     */
    View llViewOpenSourceLibrariesUsedList;

    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // after onCreateDialog returns, so the title bar can still be removed here.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before initialize, because every lookup in the initialize chain
        // goes through it.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is added as an ordinary view instead of shown
        // as a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart, after super has shown the dialog and its window exists, so the
            // dialog fills the screen instead of wrapping its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_about_us_dialog, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }


    @Override
    protected void initializeVariables() {
        UserRegistrationManager entryPassManager = UserRegistrationManager.getInstance(getActivity());
        // Unregistered users get no id text and no copy action; the TextView keeps what the layout
        // gives it.
        if (entryPassManager.isUserRegistered()) {
            TextView tvDeviceUniqueId = (TextView) rootView.findViewById(R.id.tvDeviceUniqueId);
            // Shows device id, user id and today's day-month, each after '#'; the user id is taken
            // modulo 100000, so 1234567 shows as 34567.
            tvDeviceUniqueId.setText("#" + entryPassManager.getDeviceUniqueId() + " / #" + entryPassManager.getUserId() % 100000L + " / #" + FbbUtils.formatDate(FbbUtils.DATE_FORMATS.DD_MMM, new Date()));
            tvDeviceUniqueId.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserRegistrationManager entryPassManager = UserRegistrationManager.getInstance(getActivity());
                    // Only the device id with its '#' is copied, not the user id or date; the
                    // manager is fetched again at tap time.
                    FbbUtils.setClipboardData(getActivity(), "#" + entryPassManager.getDeviceUniqueId());
                    FbbUtils.showShortToast(getActivity(), "id copied to clipboard");
                }
            });
        }

        // initializeButtons runs before initializeOpenSourceLibrariesList, and both set a listener
        // on llViewOpenSourceLibrariesUsed, so the later one is the one kept.
        initializeButtons();

        initializeOpenSourceLibrariesList();
    }


    private void initializeOpenSourceLibrariesList() {
        llViewOpenSourceLibrariesUsedList = rootView.findViewById(R.id.llViewOpenSourceLibrariesUsedList);
        // Each library row carries its library name as its tag, and that tag becomes the asset
        // file name, so tag text and asset name must match.
        final OnClickListener libraryClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenseInfoOfLibrary(v.getTag().toString());
            }
        };

        // The row is shown and linked only when isRrmVersion is true and explicitly hidden
        // otherwise, so the layout default does not decide it.
        if(FbbApplication.isRrmVersion()) {
            rootView.findViewById(R.id.llContactRrm).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llContactRrm).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FbbUtils.openWebsiteInBrowser(getActivity(), getString(R.string.rrmFacebookPage));
                }
            });
        }
        else
            rootView.findViewById(R.id.llContactRrm).setVisibility(View.GONE);

        // Clears the sync timeout of each of the seven content managers and of the profile data,
        // then confirms with a toast.
        rootView.findViewById(R.id.tvAppVersionName).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TemplatesManager.getInstance(getActivity()).resetSyncDataTimeout();
                ClipArtsManager.getInstance(getActivity()).resetSyncDataTimeout();
                BackgroundFramesManager.getInstance(getActivity()).resetSyncDataTimeout();
                ErpUpdatesManager.getInstance(getActivity()).resetSyncDataTimeout();
                WatermarksManager.getInstance(getActivity()).resetSyncDataTimeout();
                TaggedImagesManager.getInstance(getActivity()).resetSyncDataTimeout();
                PatternsManager.getInstance(getActivity()).resetSyncDataTimeout();
                FbbApplication.resetSyncLatestProfileDataTimeout(getActivity());
                FbbUtils.showShortToast(getActivity(), "Sync Data Timeout Cleared");
            }
        });


        // The sponsor panel is hidden only when this flag is set; it defaults to false, so a
        // device without the preference shows the panel.
        if(!FbbUtils.getBooleanFromSharedPreferences(getActivity(), "disableEndasysInAboutUs", false)) {
            // With sponsor info enabled, the logo, name, place and caption are filled in and the
            // tap opens the sponsor URL from MainActivity; otherwise the layout's own content
            // stays and the tap opens a website string resource.
            if (MainActivity.isSponsorInfoEnabled(getActivity())) {
                View llContactRayCloudSolutions = rootView.findViewById(R.id.llContactRayCloudSolutions);
                llContactRayCloudSolutions.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FbbUtils.openWebsiteInBrowser(getActivity(), MainActivity.getSponsorCompanyWebsiteUrl(getActivity()));
                    }
                });
                ImageView imgSponsorCompanyLogo = (ImageView) llContactRayCloudSolutions.findViewById(R.id.imgSponsorCompanyLogo);
                // The logo is a fixed drawable, while the three text fields come from
                // MainActivity.
                imgSponsorCompanyLogo.setImageResource(R.drawable.ic_imit);

                TextView tvSponsorCompanyName = (TextView) llContactRayCloudSolutions.findViewById(R.id.tvSponsorCompanyName);
                tvSponsorCompanyName.setText(MainActivity.getSponsorCompanyName(getActivity()));

                TextView tvSponsorCompanyPlace = (TextView) llContactRayCloudSolutions.findViewById(R.id.tvSponsorCompanyPlace);
                tvSponsorCompanyPlace.setText(MainActivity.getSponsorCompanyPlace(getActivity()));

                TextView tvSponsorCompanyWebsiteCaption = (TextView) llContactRayCloudSolutions.findViewById(R.id.tvSponsorCompanyWebsiteCaption);
                tvSponsorCompanyWebsiteCaption.setText(MainActivity.getSponsorCompanyWebsiteCaption(getActivity()));
            } else {
                rootView.findViewById(R.id.llContactRayCloudSolutions).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FbbUtils.openWebsiteInBrowser(getActivity(), getString(R.string.rayCloudSolutionsWebsite));
                    }
                });
            }
        }
        else
            rootView.findViewById(R.id.llContactRayCloudSolutions).setVisibility(View.GONE);


        rootView.findViewById(R.id.llViewOpenSourceLibrariesUsed).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expand row hides itself and drops its listener, so the wiring below runs at
                // most once per dialog view.
                v.setVisibility(View.GONE);
                llViewOpenSourceLibrariesUsedList.setVisibility(View.VISIBLE);
                v.setOnClickListener(null);

                // findViewWithTag returns null when no view has the tag, so each of these string
                // values must match a tag in the library list layout, or the call throws
                // NullPointerException.
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.googleProgressBar)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.photoView)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.bottomSheet)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.kenBurnsView)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.ambilwarna)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.drawableview)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.easydialog)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.cropper)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.tokenautocomplete)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.androidsegmented)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.okhttp)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.genius)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.androidndkgif)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.androidgifdrawable)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.ShapeOfView)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.uCrop)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.AndroidPhotoFilters)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.OpenFontLicense)).setOnClickListener(libraryClickListener);
            }
        });
    }


    /**
     * Reads the named license text from the app assets line by line and shows it in a dark alert
     * dialog titled with the library name.
     */
    private void showLicenseInfoOfLibrary(String libraryName) {
        // A library name X maps to the asset licenses/X.txt.
        String licenseFileName = "licenses/" + libraryName + ".txt";

        final StringBuilder buf = new StringBuilder();
        InputStream json = null;
        try {
            json = getActivity().getAssets().open(licenseFileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                // readLine strips line endings, so each line gets a newline back and the text ends
                // with one trailing newline.
                buf.append(str + "\n");
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder sameDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        sameDialogBuilder.setTitle(libraryName);
        sameDialogBuilder.setMessage(buf.toString());
        // The Ok button only logs; AlertDialog dismisses itself after any button click.
        sameDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log("showLicenseInfoOfLibrary : closed ");
            }
        });
        sameDialogBuilder.show();
    }


    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Both support numbers are set at runtime from FbbUtils rather than taken from the layout.
        TextView tvPrimarySupportPhoneNo = (TextView) rootView.findViewById(R.id.tvPrimarySupportPhoneNo);
        tvPrimarySupportPhoneNo.setText(FbbUtils.getPrimarySupportPhoneNumber(getActivity()));

        TextView tvSecondarySupportPhoneNo = (TextView) rootView.findViewById(R.id.tvSecondarySupportPhoneNo);
        tvSecondarySupportPhoneNo.setText(FbbUtils.getSecondarySupportPhoneNumber(getActivity()));

        // Same pattern as the sponsor flag: the website row is linked unless this preference is
        // true, in which case it is hidden.
        if(!FbbUtils.getBooleanFromSharedPreferences(getActivity(), "disableFbbWebsiteInAboutUs", false)) {
            rootView.findViewById(R.id.llgoToFbbWebsite).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FbbUtils.openWebsiteInBrowser(getActivity(), getString(R.string.fbbWebsite));
                }
            });
        }
        else {
            rootView.findViewById(R.id.llgoToFbbWebsite).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.llGoToWhatsToolsWebsite).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FbbUtils.openWebsiteInBrowser(getActivity(), getString(R.string.appWebsite));
            }
        });

        rootView.findViewById(R.id.llSendEmailToWhatsToolsSupport).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new message in the email app, addressed to the support_email string
                // resource.
                FbbUtils.openNewEmailWindowInEmailApplication(getActivity(), getActivity().getResources().getString(R.string.support_email));
            }
        });

        rootView.findViewById(R.id.llViewOpenSourceLibrariesUsed).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                rootView.findViewById(R.id.llViewOpenSourceLibrariesUsedList).setVisibility(View.VISIBLE);
            }
        });

        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
