/*
 * Lets the user post a comment, prefilled with a title and url from the intent extras, to any of
 * three external sites. init builds one OutsideSiteCtrlItem per site, tying its checkbox, progress
 * bar and login button to its OutsideCooperation manager and to three listeners: a token check or
 * login reveals the checkbox or the login button, and a post ends in a toast or a per-site error
 * dialog. The post button sends the comment to every checked site. onConfigurationChanged handles
 * rotation by rebuilding the layout and restoring the text, checkboxes and token results.
 */
package melbevel.core.english.check;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.sns.FacebookManager;
import melbevel.core.english.sns.MixiManager;
import melbevel.core.english.sns.OutsideCooperation;
import melbevel.core.english.sns.TwitterManager;
import melbevel.core.english.widget.KankoAlertDialog;

public class SharesExternalSite extends KankoActivity {
	private static final String INTENT_TITLE           = "title"  ;
	private static final String INTENT_URL             = "url"    ;

	/**
	 * Each site has its own error dialog id, but all three share one dialog layout whose message
	 * names the site from mCurrentSiteName.
	 */
	private static final int DIALOG_POST_ERROR_TWITTER = 1;
	private static final int DIALOG_POST_ERROR_FACEBOOK = 2;
    private static final int DIALOG_POST_ERROR_MIXI = 3;
	 /**
     * 現在処理しているSNSの名前
     */
    private String mCurrentSiteName;
	private EditText mComment;
	private FacebookManager mFacebook;
	private TextView mTvCaption;
	private TwitterManager mTwitter;
	private MixiManager mMixi;

	private List<OutsideSiteCtrlItem> mSites;
	/**
	 * Token state saved across a rotation, indexed by position in mSites; the length of 3 matches
	 * the three sites init adds, in a fixed order.
	 */
	private boolean[] mTokenResults = new boolean[3];
	private boolean[] mTokenChecked = new boolean[3];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shares_external_site);
		init(true);
		setTitleAndTextBox();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		//入力文字を保持
		String msg = mComment.getText().toString();
		
		//CheckBoxのチェックの状態を保持
		List<Boolean> isChecks = new ArrayList<Boolean>();
		// Saves each site's checkbox and token state by list position before setContentView and
		// init replace the views and items.
		int idx = 0;
		for (OutsideSiteCtrlItem i : mSites) {
			isChecks.add(i.mCheckBox.isChecked());
			mTokenChecked[idx] = i.mTokenChecked;
			mTokenResults[idx++] = i.mTokenResult;
		}
		
		// init(false) builds new items on the new views and replays saved token results instead of
		// checking again; an old item's TokenListener ignores late results because that item is no
		// longer in mSites.
		setContentView(R.layout.shares_external_site);
		init(false);
		setTitleAndTextBox();
		
		// Must follow setTitleAndTextBox, which resets the box to title and url; this restores
		// what the user had typed.
		mComment.setText(msg);
		
		//CheckBoxのチェック状態と画面回転前に戻す
		idx = 0;
		for (OutsideSiteCtrlItem i : mSites) {
			// The new items are created in the same order, so positions line up with the saved
			// checkbox states.
			i.mCheckBox.setChecked(isChecks.get(idx++));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id){
        case DIALOG_POST_ERROR_TWITTER:
        case DIALOG_POST_ERROR_FACEBOOK:
        case DIALOG_POST_ERROR_MIXI:
            dlg = createPostErrorDialog(id);
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog ) {
        KankoAlertDialog dlg;
        switch(id){
        case DIALOG_POST_ERROR_TWITTER:
        case DIALOG_POST_ERROR_FACEBOOK:
        case DIALOG_POST_ERROR_MIXI:
            dlg = (KankoAlertDialog)dialog;
            // PostListener sets mCurrentSiteName just before showDialog, so the message names the
            // site whose post failed.
            dlg.setMessage(getString(R.string.shared_msg_post_error, mCurrentSiteName));
            break;
        }

        super.onPrepareDialog(id, dialog);
	}

    private Dialog createPostErrorDialog(final int id) {
        KankoAlertDialog dlg = new KankoAlertDialog(this);
        dlg.setTitle(R.string.confirm);
        dlg.setMessage("");
        dlg.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.ok),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Removing the dialog makes the next showDialog for this id build it again
                        // through onCreateDialog.
                        removeDialog(id);
                    }
                });
        return dlg;
    }

	void init(boolean bAcessTokenCheck) {
		mTvCaption = (TextView)findViewById(R.id.caption);
		// The caption and the input filter both use 140 as the comment length limit; the filter
		// blocks typing past 140 characters.
		mTvCaption.setText(getString(R.string.shares_comment_description, Integer.valueOf(140)));

		mComment = (EditText) findViewById(R.id.comment);
		//ツイートの文字数の上限を140文字に制限する
		InputFilter[] inputFilter = {new InputFilter.LengthFilter(140)};
		mComment.setFilters(inputFilter);
		mComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				    mComment.setCursorVisible(true);
			}
		});

		mComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mComment.setCursorVisible(true);
				} else {
					// Losing focus hides the soft keyboard and the cursor; a click or regained
					// focus shows the cursor again.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mComment.setCursorVisible(false);
				}
			}
		});

		mSites = new ArrayList<SharesExternalSite.OutsideSiteCtrlItem>();

		mTwitter = new TwitterManager(this);
		// Sites are added in a fixed order, and the index-based token arrays and checkbox restore
		// in onConfigurationChanged depend on it.
		mSites.add(new OutsideSiteCtrlItem(SiteName.Twitter.toString(),
								(CheckBox)findViewById(R.id.is_twitter),
								(ProgressBar)findViewById(R.id.twitter_progress),
								(Button)findViewById(R.id.twitter_login),
								mTwitter,
								DIALOG_POST_ERROR_TWITTER));

		mFacebook = new FacebookManager(this);
	   mSites.add(new OutsideSiteCtrlItem(SiteName.Facebook.toString(),
			   					(CheckBox)findViewById(R.id.is_facebook),
								(ProgressBar)findViewById(R.id.facebook_progress),
								(Button)findViewById(R.id.facebook_login),
								mFacebook,
								DIALOG_POST_ERROR_FACEBOOK));

	   mMixi = new MixiManager(this);
	   mSites.add(new OutsideSiteCtrlItem(SiteName.mixi.toString(),
			   					(CheckBox)findViewById(R.id.is_mixi),
								(ProgressBar)findViewById(R.id.mixi_progress),
								(Button)findViewById(R.id.mixi_login),
								mMixi,
								DIALOG_POST_ERROR_MIXI));

	   for (final OutsideSiteCtrlItem i : mSites) {
			//ログインボタン押下時に認証を行う
						i.mLogin.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The progress bar stays until LoginListener.onFinish hides it; on
								// success the login button gives way to the checkbox.
								i.mProgress.setVisibility(View.VISIBLE);
								i.mOutsideSite.executeAuthorize(i.mLoginListener);

								if(mComment != null) {
									mComment.setCursorVisible(false);
								}

							}
						});
		}

		Button btn = (Button)findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posts the current text to every checked site at once, each showing its own
				// progress bar until its PostListener answers; with none checked, a toast asks for
				// a site.
				boolean slcted = false;

				for (final OutsideSiteCtrlItem i : mSites) {
					if(i.mCheckBox.isChecked()) {
						slcted = true;
						i.mProgress.setVisibility(View.VISIBLE);
						i.mOutsideSite.postMessage(mComment.getText().toString(), i.mPostListener);
					}
				}

				//「シェアする外部サイト」が選択されていない場合
				if(slcted ==false) {
		    		Toast.makeText(getApplicationContext(), getString(R.string.share_site_selection), Toast.LENGTH_LONG).show();
				}

				if(mComment != null) {
					mComment.setCursorVisible(false);
				}
			}
		});

		// On first create each site checks its stored token. After a rotation, a saved result is
		// replayed through setTokenResult into the same listener, which restores the checkbox or
		// login button; a check that had not finished is run again.
		if (bAcessTokenCheck) {
			//全てのOutSiteに対してアクセストークンのチェックを行う
			for (final OutsideSiteCtrlItem i : mSites) {
		      i.mProgress.setVisibility(View.VISIBLE);
			   i.mOutsideSite.tokenCheck(i.mTokenListenr);
		     }
		 } else {
			 //Configuration change時に表示状態を画面回転前に戻す
			 int i = 0;
			 for (final OutsideSiteCtrlItem site : mSites) {
				 if (mTokenChecked[i]) {
					 site.mProgress.setVisibility(View.INVISIBLE);
					 site.mOutsideSite.setTokenResult(site.mTokenListenr, mTokenResults[i]);
				 } else {
					 site.mProgress.setVisibility(View.VISIBLE);
					 site.mOutsideSite.tokenCheck(site.mTokenListenr);
				 }
				 i++;
			 }
		 }

	}

   /**
    * Intent情報から、タイトルとテキストボックスのセットを行う。
    */
   private void setTitleAndTextBox() {
       String title = "";
       String url = "";

       Intent intent = getIntent();
       // With title "X" and url "U" the box starts as "X", a newline, then "U"; a share from
       // CheckTarget without a position gives the name followed by a newline.
       if (intent != null) {
           title = intent.getStringExtra(INTENT_TITLE);
           url   = intent.getStringExtra(INTENT_URL);
       }

       TextView tv = (TextView) findViewById(R.id.check_target);
       tv.setText(title);
       EditText et = (EditText) findViewById(R.id.comment);
       StringBuilder sb = new StringBuilder(String.valueOf(title));
       sb.append("\n");
       sb.append(url);
       et.setText(sb.toString());
   }

   /**
    * Per-site state: the widgets, the service manager, the last token result and whether a token
    * check or login has completed; mPostErrorDialogId picks the error dialog.
    */
   private class OutsideSiteCtrlItem {
	   protected String mSiteName;
	   protected CheckBox mCheckBox;
	   protected ProgressBar mProgress;
	   protected Button mLogin;
	   protected OutsideCooperation mOutsideSite;
	   protected boolean mTokenResult;
	   protected boolean mTokenChecked;
	   protected int	mPostErrorDialogId;

	   protected TokenListener mTokenListenr = new TokenListener();
	   protected LoginListener mLoginListener = new LoginListener();
	   protected PostListener mPostListener = new PostListener();

	   public OutsideSiteCtrlItem(String siteName,
			   				CheckBox checkbox,
			   				ProgressBar progress,
			   				Button loginBtn,
			   				OutsideCooperation outsideSite,
			   				int postErrorDialogId) {
		   mSiteName = siteName;
		   mCheckBox = checkbox;
		   mProgress = progress;
		   mLogin = loginBtn;
		   mOutsideSite = outsideSite;
		   mPostErrorDialogId = postErrorDialogId;
	   }

	   @Override
	   public String toString() {
		   return mSiteName;
	   }

	   private class TokenListener implements OutsideCooperation.TokenCheckListener {
		   @Override
		   public void onCheck(boolean result) {
			   // A check started before a rotation may finish after init has replaced mSites; the
			   // stale item then returns without touching its detached views.
			   if (!mSites.contains(OutsideSiteCtrlItem.this)) {
				   return;
			   }
			   mTokenResult = result;
			   mTokenChecked = true;

			   // A valid token shows the checkbox, otherwise the login button appears; the
			   // recorded result is what a rotation replays.
			   if(result) {
				   mCheckBox.setVisibility(View.VISIBLE);
			   } else {
				   mLogin.setVisibility(View.VISIBLE);
			   }

			   mProgress.setVisibility(View.INVISIBLE);
		   }
   	   };

   	   private class LoginListener implements OutsideCooperation.AuthFinishListhener {
   		   @Override
   		   public void onFinish(boolean result) {
   			   // Only a successful login records the token state; a failed one just hides the
   			   // progress bar and leaves the buttons as they were.
   			   if(result) {
   				   mCheckBox.setVisibility(View.VISIBLE);
   				   mLogin.setVisibility(View.INVISIBLE);
   				   mTokenResult = result;
   				   mTokenChecked = true;
   			   }

   			   mProgress.setVisibility(View.INVISIBLE);
   		   }
   	   };

   	private class PostListener implements OutsideCooperation.PostMessageListener {
		   @Override
		   public void onPostMessage(boolean result) {
			   mProgress.setVisibility(View.INVISIBLE);
			   if(result) {
				   Toast.makeText(getApplicationContext(), getString(R.string.shared_msg_post_ok, mSiteName), Toast.LENGTH_SHORT).show();
			   } else {
				   // Stores this site's name for onPrepareDialog, then shows this site's error
				   // dialog id.
				   mCurrentSiteName = mSiteName;
				   showDialog(mPostErrorDialogId);
			   }
		   }
    };
   };

   /**
    * The constant names, through toString, become the site names shown in the post messages.
    */
   private enum SiteName {
	   Twitter,
	   Facebook,
	   mixi
   }

}
