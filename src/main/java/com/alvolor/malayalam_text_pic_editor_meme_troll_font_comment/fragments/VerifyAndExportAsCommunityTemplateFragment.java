/*
 * Shows a full-screen dialog that previews an exported editor image, collects author details, a
 * design title and hashtags, and uploads them as a community template. onCreateView inflates the
 * layout and runs initialize, which sets up the message areas and buttons, loads the preview
 * thumbnail, prefills author fields from stored values and sets up hashtag autocompletion.
 * Confirming validates the input, then a posted runnable saves author info, builds a draft
 * template archive and hands it to a multipart upload. selectedHashtags is filled when the user
 * confirms and is read again later when the request body is built; the listener hears success or
 * cancel just before the dialog dismisses.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.HashtagCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAndExportAsCommunityTemplateFragment extends FbbDialogFragment {
	/**
	 * newInstance is the only place these two are assigned, and later steps use them without a
	 * null check, so the fragment has to be created through it.
	 */
	ExportedEditorImage exportedEditorImage;
	VerifyAndImportDraftTemplateFragmentListener parentListener;

	EditText etTemplateAuthorName ,etTemplateAuthorEmail ,etTemplateAuthorMobileNumber ,etTemplateCreatedDate ,etTemplateDescription;

	public static VerifyAndExportAsCommunityTemplateFragment newInstance(ExportedEditorImage exportedEditorImage ,VerifyAndImportDraftTemplateFragmentListener parentListener){
		VerifyAndExportAsCommunityTemplateFragment fragment = new VerifyAndExportAsCommunityTemplateFragment();
		fragment.exportedEditorImage = exportedEditorImage;
		fragment.parentListener = parentListener;
		
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		 // Back press is routed to handleBackPressed and super is never called, so the back key
		 // does not close this dialog.
		 Dialog dialog = new Dialog(getActivity(), getTheme()){
			 @Override
			public void onBackPressed(){
				 handleBackPressed();
		    }
		 };
		 // requestFeature has to be called before the dialog's content is set; the transparent
		 // window background leaves only the layout's own backgrounds visible.
		 dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		 dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		 
		 
		return dialog;
	}	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		 // inflateRootView must come first because initialize and everything it calls look views
		 // up in rootView.
		 inflateRootView(inflater, container);
		 initialize();
		 
		return rootView;
	}
	@Override
	public void onStart() {
	    super.onStart();
	    
	    Dialog dialog = getDialog();
	    if (dialog != null)
	    {
	        // Setting MATCH_PARENT on the window in onStart replaces the default dialog size so
	        // the form fills the screen.
	        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    }
	}

	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_verify_and_export_as_community_template, container, false);
		return rootView;
	}

	@Override
	protected void initialize() {
		initializeVariables();
		
		// The thumbnail arrives through a callback; on error nothing is done and the preview stays
		// empty.
		exportedEditorImage.getThumbnailAsync(getActivity(), FileIconLoader.THUMBNAIL_SIZE.GOOD, new FileIconLoader.OnFileIconLoaderListener() {
			@Override
			public void onFileIconLoadingError() {
			}
			
			@Override
			public void onFileIconLoadingComplete(Bitmap output) {
				
				ImageView imgPreview = (ImageView)rootView.findViewById(R.id.imgPreview);
				imgPreview.setImageBitmap(output);
			}
		});
		
		initializeTemplateInfoArea();
	}	
	
	
	/**
	 * The author name prefers the registered display name and falls back to the stored
	 * "authorName"; email and mobile number come only from stored values.
	 */
	protected void initializeTemplateInfoArea(){
		etTemplateAuthorName = (EditText) rootView.findViewById(R.id.etTemplateAuthorName);
		etTemplateAuthorEmail = (EditText) rootView.findViewById(R.id.etTemplateAuthorEmail);
		etTemplateAuthorMobileNumber = (EditText) rootView.findViewById(R.id.etTemplateAuthorMobileNumber);
		etTemplateCreatedDate = (EditText) rootView.findViewById(R.id.etTemplateCreatedDate);
		etTemplateDescription = (EditText) rootView.findViewById(R.id.etTemplateDescription);

		UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getActivity());
		String lastUsedAuthorInfoName = userRegistrationManager.getFacebookUserDisplayName();
		if(!TextUtils.isEmpty(lastUsedAuthorInfoName)) {

			etTemplateAuthorName.setText(lastUsedAuthorInfoName);
		}
		else {
			lastUsedAuthorInfoName = userRegistrationManager.getLastUsedAuthorInfo("authorName");
			etTemplateAuthorName.setText(lastUsedAuthorInfoName);
		}

		String lastUsedAuthorInfoEmail = userRegistrationManager.getLastUsedAuthorInfo("authorEmail");
		etTemplateAuthorEmail.setText(lastUsedAuthorInfoEmail);
		
		String lastUsedAuthorInfoMobileNumber = userRegistrationManager.getLastUsedAuthorInfo("authorMobileNumber");
		etTemplateAuthorMobileNumber.setText(lastUsedAuthorInfoMobileNumber);

		
		// The description reuses what the draft-template fragment last stored for this image; when
		// nothing is stored the result is null and the field stays empty.
		JSONObject lastUsedInfo = VerifyAndExportAsDraftTemplateFragment.getLastUsedInfo(getActivity() ,exportedEditorImage);
		if(lastUsedInfo != null ){
			etTemplateDescription.setText(lastUsedInfo.optString("description", ""));
		}
		
		// Must run during initialize because doExportTemplateAndReturn reads both
		// hashtagCompletionView and selectedHashtags.
		initializeHashtagCompletionView();
	}
	
	
	HashtagCompletionView hashtagCompletionView;
	HashtagFilterAdapter hashtagFilterAdapter;
	HashtagManager hashtagManager;
	ArrayList<Hashtag> selectedHashtags;
	
	protected void initializeHashtagCompletionView(){

		hashtagManager = HashtagManager.getInstance(getActivity());
		selectedHashtags = new ArrayList<>();

		hashtagCompletionView = (HashtagCompletionView) rootView.findViewById(R.id.hashtagCompletionView);
		// No duplicate tokens, suggestions after one typed character, new tags may be created, a
		// comma or semicolon ends a token, and clicking a token deletes it.
		hashtagCompletionView.allowDuplicates(false);
		hashtagCompletionView.setThreshold(1);
		hashtagCompletionView.setAllowCreateHashtags(true);
		hashtagCompletionView.setSplitChar(new char[] { ',' ,';' });
		hashtagCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		// The adapter copies the known hashtags into its own two lists, so later changes to the
		// manager's list do not reach it.
		hashtagFilterAdapter = new HashtagFilterAdapter(hashtagManager.getAllHashtags());
		hashtagCompletionView.setAdapter(hashtagFilterAdapter);
	}
	
	
	
	

	/**
	 * Key under which the pre-sharing info text is kept in SharedPreferences; the getter falls
	 * back to the built-in text when nothing is stored.
	 */
	static final String INFO_MESSAGE_BEFORE_SHARING_SHARE_AS_ONLINE_TEMPLATE = "INFO_MESSAGE_BEFORE_SHARING_SHARE_AS_ONLINE_TEMPLATE";
	TextView tvInfoMessageBeforeSharingAsOnlineTemplate;

	public static String getInfoMessageBeforeSharingShareAsOnlineTemplate(Context context) {
		String infoMessage = FbbUtils.getStringFromSharedPreferences(context, INFO_MESSAGE_BEFORE_SHARING_SHARE_AS_ONLINE_TEMPLATE,
				"Thank you so much for your input for the community and making other designers lives easier. All these details are public and can be seen by other users of this app.");
		return infoMessage;
	}

	public static void setInfoMessageBeforeSharingShareAsOnlineTemplate(Context context , String infoMessage) {
		FbbUtils.saveToSharedPreferences(context, INFO_MESSAGE_BEFORE_SHARING_SHARE_AS_ONLINE_TEMPLATE ,infoMessage);
	}


	static final String CONTEST_MESSAGE_TO_SHOW = "CONTEST_MESSAGE_TO_SHOW";
	View llContestMessageInfoContainer;
	TextView tvContestMessageInfo;

	/**
	 * Returns null when no contest message has been saved.
	 */
	public static String getContestMessageToShow(Context context){
		String contestMessage = FbbUtils.getStringFromSharedPreferences(context, CONTEST_MESSAGE_TO_SHOW, null);
		return contestMessage;
	}
	public static void setContestMessageToShow(Context context ,String contestMessage){
		FbbUtils.saveToSharedPreferences(context, CONTEST_MESSAGE_TO_SHOW ,contestMessage);
	}
	@Override
	protected void initializeVariables() {

		llContestMessageInfoContainer = rootView.findViewById(R.id.llContestMessageInfoContainer);
		tvContestMessageInfo = (TextView) rootView.findViewById(R.id.tvContestMessageInfo);
		String contestMessageToShow = getContestMessageToShow(getActivity());
		// With a null or empty message the container keeps the visibility set in the layout.
		if(!TextUtils.isEmpty(contestMessageToShow)) {
			tvContestMessageInfo.setText(contestMessageToShow);
			llContestMessageInfoContainer.setVisibility(View.VISIBLE);
		}

		tvInfoMessageBeforeSharingAsOnlineTemplate = (TextView) rootView.findViewById(R.id.tvInfoMessageBeforeSharingAsOnlineTemplate);
		tvInfoMessageBeforeSharingAsOnlineTemplate.setText(getInfoMessageBeforeSharingShareAsOnlineTemplate(getActivity()));
		
		llConfirmExportAsTemplateButton = rootView.findViewById(R.id.llConfirmExportAsTemplateButton);
		llConfirmExportAsTemplateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doExportTemplateAndReturn();
			}
		});
		
		
		llCancelExportAsTemplateButton = rootView.findViewById(R.id.llCancelExportAsTemplateButton);
		llCancelExportAsTemplateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is told about the cancel before the dialog is dismissed.
				parentListener.onExportCommunityTemplateFragmentCancelled();
				dismiss();
			}
		});
	}
	
	View llCancelExportAsTemplateButton ,llConfirmExportAsTemplateButton;


	
	/**
	 * Trims every field, rebuilds selectedHashtags from the current tokens and gathers all
	 * validation messages into one toast; for example an empty title, an empty name and no tags
	 * give three lines. Each failing check requests focus in turn, so the last failing view keeps
	 * it.
	 */
	private void doExportTemplateAndReturn(){
		try {
			
			final UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getActivity());
			final String authorName = etTemplateAuthorName.getText().toString().trim();
			final String authorEmail = etTemplateAuthorEmail.getText().toString().trim();
			final String authorMobileNumber = etTemplateAuthorMobileNumber.getText().toString().trim();
			final String description = etTemplateDescription.getText().toString().trim();
			
			selectedHashtags.clear();
			selectedHashtags.addAll(hashtagCompletionView.getObjects());


			String errorMessage = "";
			if(TextUtils.isEmpty(description)){
				errorMessage += "Please enter design title"+"\n";
				FbbUtils.requestFocusToView(etTemplateDescription);
			}

			if(TextUtils.isEmpty(authorName)){
				errorMessage += "Please enter author name"+"\n";
				FbbUtils.requestFocusToView(etTemplateAuthorName);
			}


			// With no tokens, leftover typed text of at least three trimmed characters becomes a
			// tag, so "fun" passes while "hi" adds the tag error.
			if(selectedHashtags.size() == 0){
				log("text : "+hashtagCompletionView.getText().toString());
				String tagContent = hashtagCompletionView.getText().toString().trim();
				if(tagContent.length() >= 3){
					Hashtag hashtag = new Hashtag(tagContent);
					hashtagCompletionView.addObject(hashtag ,tagContent);
					selectedHashtags.add(hashtag);
					// Clears the raw text so it is not left behind next to the new token.
					hashtagCompletionView.setText("");
				}
				else{
					errorMessage += "Please choose at least 1 tag"+"\n";
					FbbUtils.requestFocusToView(hashtagCompletionView);
				}

			}
			
			if(!TextUtils.isEmpty(errorMessage)){
				FbbUtils.showShortToast(getActivity(), errorMessage);
				return;
			}
			// The progress dialog is shown first and the work is posted to this thread's looper,
			// so it runs in a later message after the click handling returns.
			getFbbActivity().showProgressDialog("Uploading Template", "Please wait..");
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// The name is always stored; email and mobile are stored only when non-empty,
					// so a blank field keeps the earlier saved value.
					userRegistrationManager.setLastUsedAuthorInfo("authorName", authorName);
					if(!TextUtils.isEmpty(authorEmail))
						userRegistrationManager.setLastUsedAuthorInfo("authorEmail", authorEmail);
					if(!TextUtils.isEmpty(authorMobileNumber))
						userRegistrationManager.setLastUsedAuthorInfo("authorMobileNumber", authorMobileNumber);

					
					ExportedEditorImage.CreateDraftTemplateResult draftTemplateToShareResult = null;
					try {
						final JSONObject authorInfo = new JSONObject();
						authorInfo.put("authorName", authorName);
						authorInfo.put("authorEmail", authorEmail);
						authorInfo.put("authorMobileNumber", authorMobileNumber);
						authorInfo.put("description", description);

						
						// Last-used info is saved before "_fId" is added, so the stored copy never
						// holds that id.
						VerifyAndExportAsDraftTemplateFragment.setLastUsedInfo(getActivity(), exportedEditorImage ,authorInfo);
						if(userRegistrationManager.isConnectedWithFacebook()){
							authorInfo.put("_fId", userRegistrationManager.getFacebookUserIdWithExtras());
						}
						
						draftTemplateToShareResult = exportedEditorImage.createDraftTemplateToShare(getActivity().getApplicationContext() ,authorInfo ,true);
					} catch (Exception e) {
						e.printStackTrace();
						getFbbActivity().dismissProgressDialog();
						FbbUtils.showShortToast(getActivity(), "Failed to create template : "+e);
						return;
					}

					// Hashtags are saved only after the draft archive was created.
					hashtagManager.saveHashtags(selectedHashtags);
					
					uploadExportedCommunityTemplate(draftTemplateToShareResult);
				}
			});
			
			
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
			FbbUtils.showShortToast(getActivity(), "Failed to create template : "+e);
		}
	}

	
	
	/**
	 * Sends the draft archive, a preview JPEG and metadata to the UPLOAD_TEMPLATE endpoint;
	 * outcomes come back through the listener callbacks below.
	 */
	private void uploadExportedCommunityTemplate(final ExportedEditorImage.CreateDraftTemplateResult draftTemplateToShareResult){
		FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
			@Override
			public void onApiRequestProgress(int p) {
				log("onApiRequestProgress : "+ p);
			}
			@Override
			public void onApiRequestDone(JSONObject jsonApiResponse) {
				log("onApiRequestDone : "+jsonApiResponse);

				// When the activity has finished, the response is dropped without touching the
				// progress dialog, the listener or this dialog.
				if(isActivityFinished())
					return;
				
				getFbbActivity().dismissProgressDialog();
				
				FbbUtils.showLongToast(getFbbActivity(), "Design shared successfully. Thank you for supporting the community. All users can see/edit your design after a few minutes.");

				// Sets the static flag on MyProfileFragment so that its profile web view reloads.
				MyProfileFragment.shallReloadMyProfileWebView = true;
				parentListener.onExportCommunityTemplateSuccessful();
				dismiss();
			}
			@Override
			public void onApiRequestError(String displayableMessage) {
				log("onApiRequestError : "+ displayableMessage);
				
				
				if(isActivityFinished())
					return;
				
				getFbbActivity().dismissProgressDialog();
				
				// On error the dialog stays open, so the user can change the input and confirm
				// again.
				FbbUtils.showShortToast(getFbbActivity(), displayableMessage);
			}
			@Override
			public void onApiRequestAlways(String displayableMessage) {
				log("onApiRequestAlways : "+ displayableMessage);

			}
			@Override
			public RequestBody getApiRequestPayloadBody() {
				// The preview is a thumbnail at PX_1024 size compressed to JPEG at quality 80 in
				// memory; if compression throws, the trace is printed and the image part carries
				// whatever bytes were written, possibly none.
				Bitmap thumbnailSync = exportedEditorImage.getThumbnailSync(getFbbActivity(), FileIconLoader.THUMBNAIL_SIZE.PX_1024);
				Size imgSize = exportedEditorImage.getImageSize();
				
				ByteArrayOutputStream thumbanilBos = new ByteArrayOutputStream();
				try {
					thumbnailSync.compress(Bitmap.CompressFormat.JPEG, 80, thumbanilBos);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				
				final UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getFbbActivity());
				
				
				

				
				
				// JSONException is only printed here, so a failed put leaves that key out of the
				// JSON that is sent.
				JSONObject originalImageInfo = new JSONObject();
				try {
					originalImageInfo.put("width", imgSize.width);
					originalImageInfo.put("height", imgSize.height);
					originalImageInfo.put("extension", "jpg");
					originalImageInfo.put("filename", "file.jpg");
					// Only a strictly wider image is "landscape"; 1200x800 gives landscape, while
					// 800x800 gives portrait.
					originalImageInfo.put("orientation", imgSize.getWidth() > imgSize.getHeight() ? "landscape" : "portrait" );					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Joins each hashtag's toString with commas; with tags "a" and "b" the field is
				// "a,b".
				String tagsString = TextUtils.join(",", selectedHashtags);
				
				
				// Every field is a plain form part except "image" and "file", which carry the JPEG
				// bytes and the zip archive with their own media types.
				MultipartBody multipartBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("isCommunityTemplate", "1")
				.addFormDataPart("ownerRegisteredEmailId", userRegistrationManager.getFacebookUserEmail())
				.addFormDataPart("ownerRegisteredFbId", userRegistrationManager.getFacebookUserId())
				.addFormDataPart("originalImageInfoJson", originalImageInfo.toString())
				.addFormDataPart("initialAuthorInfoJson", draftTemplateToShareResult.initialAuthorInfo.toString())
				.addFormDataPart("authorInfoJson", draftTemplateToShareResult.authorInfo.toString())
				.addFormDataPart("deviceUniqueId", userRegistrationManager.getDeviceUniqueId())
				.addFormDataPart("ownerRegisteredDeviceRegistrationCode", String.valueOf(userRegistrationManager.getUserId()))
				.addFormDataPart("deviceSecret", userRegistrationManager.getDeviceSecret())
				.addFormDataPart("hashtags", tagsString)
				.addFormDataPart("draftTemplateId",  String.valueOf(draftTemplateToShareResult.draftTemplateId))
				.addFormDataPart("image", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), thumbanilBos.toByteArray()))
				.addFormDataPart("file", draftTemplateToShareResult.zipFile.getName(), RequestBody.create(MediaType.parse("application/zip"), draftTemplateToShareResult.zipFile))
				.build(); 				
				
				
				return multipartBody;
			}
			@Override
			public FbbApi.ApiEndpoints getApiRequestEndPoint() {
				log("getApiRequestEndPoint : "+ FbbApi.ApiEndpoints.UPLOAD_TEMPLATE.toString());
				return FbbApi.ApiEndpoints.UPLOAD_TEMPLATE;
			}
		});
	}	
	
	/**
	 * Always returns true; the dialog's onBackPressed ignores the result, so back press does
	 * nothing.
	 */
	public boolean handleBackPressed() {
		return true;
	}
	
	
	
	
	
	
	
	/**
	 * items is the list shown now and is replaced on each filter pass; allItemsWithoutFilter keeps
	 * the full list that the filter searches.
	 */
	class HashtagFilterAdapter extends BaseAdapter implements Filterable{
		ArrayList<Hashtag> items;
		LayoutInflater inflater;
		HashtagFilter filter;
		HashMap<String ,View> viewsCache;

		ArrayList<Hashtag> allItemsWithoutFilter;
		public HashtagFilterAdapter(ArrayList<Hashtag> allItems) {
			items = new ArrayList<Hashtag>();
			items.addAll(allItems);
			allItemsWithoutFilter = new ArrayList<Hashtag>();
			allItemsWithoutFilter.addAll(allItems);
			
			filter = new HashtagFilter();
			inflater = getActivity().getLayoutInflater();
			viewsCache = new HashMap<>();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			View cv;
			// Rows are cached by the item's class simple name plus its toString and convertView is
			// ignored, so each distinct hashtag is inflated once and that view is reused.
			if(viewsCache.containsKey(item.getClass().getSimpleName() +"_"+ item.toString())){
				cv = viewsCache.get(item.getClass().getSimpleName() +"_"+ item.toString());
			}
			else{
				cv = inflater.inflate(R.layout.item_hashtag_filter, parent ,false);
				((TextView)cv.findViewById(R.id.tvDisplayName)).setText(item.toString());
				viewsCache.put(item.getClass().getSimpleName() +"_"+ item.toString(), cv);
			}
			return cv;
		}
	

		
		@Override
		public Filter getFilter() {
			return filter;
		}
		public class HashtagFilter extends Filter{
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				log("performFiltering : "+constraint+" , ");
				FilterResults filterResults = new FilterResults();
				// An empty constraint hands back the current items list itself, not a copy.
				if(TextUtils.isEmpty(constraint)){
					filterResults.values = items;
					filterResults.count = items.size();
				}
				else{
					// Only the typed text is lowercased; stored names are compared as they are, so
					// a name with capitals never matches exactly.
					String filterText = constraint.toString().toLowerCase();
					ArrayList<Hashtag> filteredList = new ArrayList<>();
					
					//add exact match
					for(Hashtag item :allItemsWithoutFilter){
						if(item.getName().equals(filterText)){
							filteredList.add(item);
						}
					}
					
					//add contains
					for(Hashtag item :allItemsWithoutFilter){
						if(item.getName().contains(filterText) && !filteredList.contains(item)){
							filteredList.add(item);
						}
					}

					// From two characters on, ',', ';' and spaces become '_' and that name is
					// offered as a new tag unless a result already has it, ignoring case; "my tag"
					// offers "my_tag" unless "my_tag" or "MY_TAG" is listed.
					if(filterText.length() >= 2) {
						String defaultObjectName = filterText.toString().replace(",","_").replace(";", "_").replace(" ", "_");
						boolean addDefaultObject = filteredList.size() == 0;
						if(!addDefaultObject) {
							addDefaultObject = true;
							for (Hashtag item : filteredList) {
								if (item.getName().equalsIgnoreCase(defaultObjectName)) {
									addDefaultObject = false;
									break;
								}
							}
						}
						if(addDefaultObject){
							log(" defaultObject : "+defaultObjectName);
							filteredList.add(0, new Hashtag(defaultObjectName, true));
						}
					}
					filterResults.values = filteredList;
					filterResults.count = filteredList.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				log("publishResults : "+constraint+" , "+ results);
				// items is cleared before the new results go in, and a count of 0 leaves it empty;
				// notifyDataSetChanged then redraws the suggestions.
				items.clear();
				if(results.count != 0){
					items.addAll((List<? extends Hashtag>) results.values);
				}
				notifyDataSetChanged();
			}
			
		}
	}


	
	/**
	 * Implemented by the caller; exactly one of these is called before the dialog closes itself,
	 * cancel from the cancel button and success from a completed upload.
	 */
	public interface VerifyAndImportDraftTemplateFragmentListener{
		public void onExportCommunityTemplateFragmentCancelled();
		public void onExportCommunityTemplateSuccessful();
	}
}
