/*
 * Shows one photo from the visit log with its POI name, time stamp and comment, and lets the user
 * edit the comment. onCreate reads every value from Intent extras, loads the medium-size photo URL
 * into a KankoImageView, and sets the result to RESULT_CANCELED. The comment dialog's OK button
 * shows a progress dialog and sends the comment through a KankoCgi kept in mExecuteCgi.
 * mCgiListener handles the reply: on status "0000" it sets the result COMMENT_UPDATED and
 * refreshes the shown comment, and in every case it clears mExecuteCgi. Cancelling the progress
 * dialog cancels that request through a weak reference to the activity.
 */
package melbevel.core.english.mypage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.KankoImageView;
import melbevel.core.english.widget.LogCommentInputDialog;

/**
	My Page : visit log's photo detail 
 **/
public class MyPageVisitLogDetail extends KankoActivity {

    /**
     * Result code sent to the caller after a successful comment update; 1 differs from
     * RESULT_CANCELED (0) and RESULT_OK (-1).
     */
    public static final int COMMENT_UPDATED = 1;
    /**
     * Dialog id handled in onCreateDialog and onPrepareDialog; all other ids go to the superclass.
     */
    private static final int DIALOG_COMMENT_INPUT = 1;

    private KankoImageView mPhotoImage;
    private TextView mCommentView;
    /**
     * Non-null only while a comment update is in flight; cleared by the callback's finally block
     * or by the cancel listener.
     */
    private KankoCgi mExecuteCgi;
    private LogCommentInputDialog mInputDialog;
    String mPoiName;
    String mPhotoId;
    String mPhotoUrl;
    Date mTimeStamp;
    /**
     * Current comment, first taken from the "Commnet" extra and replaced after each successful
     * update so the dialog opens with the saved text.
     */
    String mCommnet;
    String mDid;

    private KankoCgi.KankoCgiListener mCgiListener = new KankoCgi.KankoCgiListener() {
        @Override
        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
            // The progress dialog is dismissed first so it closes whatever the outcome.
            dismissDialog(DIALOG_COMM_PROGRESS);
            CommHeader headerObj;
            try {
                headerObj = CommHeaderJsonConverter.toCommHeader(header);
                String status = headerObj.getStatus();
                if ("0000".equals(status)) {
                    Toast.makeText(getApplicationContext(),
                            R.string.registerd_favorite, Toast.LENGTH_LONG).show();
                    // result
                    setResult(COMMENT_UPDATED);

                    // update comment
                    String comment = mInputDialog.getComment();
                    // Takes the dialog's text, which is the value passed to setMyLogComment when
                    // OK was pressed.
                    mCommentView.setText(comment);
                    // update comment for restore
                    mCommnet = comment;
                    // An empty comment hides the view instead of showing a blank line.
                    if (comment.length() > 0) {
                        mCommentView.setVisibility(View.VISIBLE);
                    } else {
                        mCommentView.setVisibility(View.GONE);
                    }
                } else {
                    showDialog(DIALOG_MY_DATA_ERROR);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showDialog(DIALOG_MY_DATA_ERROR);
            } catch (ParseException e) {
                e.printStackTrace();
                showDialog(DIALOG_MY_DATA_ERROR);
            } finally {
                // Clearing here means a late cancel of the progress dialog finds nothing to
                // cancel.
                mExecuteCgi = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_page_visit_log_detail);

        Intent intent = getIntent();
        // Extras are read with getSerializableExtra and cast, so the sender must use these exact
        // keys, including "Commnet", and matching types.
        mPoiName = (String)intent.getSerializableExtra("PoiName");
        mPhotoId = (String)intent.getSerializableExtra("PhotoId");
        mPhotoUrl = (String)intent.getSerializableExtra("PhotoUrl");
        mTimeStamp = (Date)intent.getSerializableExtra("TimeStamp");
        mCommnet = (String)intent.getSerializableExtra("Commnet");
        mDid = (String)intent.getSerializableExtra("Did");

        // POI title
        TextView tvTitle = (TextView)findViewById(R.id.title);
        tvTitle.setText(mPoiName);

        // image
        String uri = KankoCgi.toMSizeUrl(mPhotoUrl);
        mPhotoImage = (KankoImageView)findViewById(R.id.photo_img);
        DpiFactory dpi = new DpiFactory(getBaseContext());

        // Scales the photo by the same density factor on both axes.
        mPhotoImage.setScale(dpi.getDpiScale(), dpi.getDpiScale());
        // The listener shows the image view when loading succeeds and hides it when loading fails.
        mPhotoImage.setImageURI(uri, mPhotoImageListener);

        // time stamp
        TextView tvTimeStamp = (TextView)findViewById(R.id.time_stamp);
        // "hh" with "aa" gives a 12-hour time followed by an am/pm marker.
        tvTimeStamp.setText(DateFormat.format("yyyy/MM/dd hh:mm aa", mTimeStamp));

        // comment
        mCommentView = (TextView)findViewById(R.id.comment);

        // show comment
        if (mCommnet.length() > 0) {
            // Only a non-empty comment is shown; otherwise the view is hidden until an update
            // brings text.
            mCommentView.setText(mCommnet);
        } else {
            mCommentView.setVisibility(View.GONE);
        }

        Button b = (Button)findViewById(R.id.update_comment);
        b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Managed dialog: onCreateDialog builds it on first use, and onPrepareDialog
                    // runs before every showing.
                    showDialog(DIALOG_COMMENT_INPUT);
                }
        });

        // set return value
        setResult(Activity.RESULT_CANCELED);	
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
        case DIALOG_COMMENT_INPUT:
            // Built once and kept in mInputDialog, which the OK handler and mCgiListener both
            // read.
            mInputDialog = new LogCommentInputDialog(this);

            /* dialog */
            mInputDialog.setButton(Dialog.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The cancel listener is set before the progress dialog appears, so
                            // backing out of it cancels the request created next.
                            setCommProgressCancelListener (mExecuteCgiCancelListener);
                            showDialog(DIALOG_COMM_PROGRESS);
                            mExecuteCgi = new KankoCgi(MyPageVisitLogDetail.this,
                                    mCgiListener);
                            // Sends the log entry id from the "Did" extra together with the edited
                            // text.
                            mExecuteCgi.setMyLogComment(mDid, mInputDialog.getComment());
                        }
                    });
            mInputDialog.setButton(Dialog.BUTTON_NEGATIVE,
                    getString(R.string.cancel),
                    (DialogInterface.OnClickListener)null);

            dialog = mInputDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_COMMENT_INPUT:
            // Refilling on each show resets any text left from a cancelled edit to the last saved
            // comment.
            mInputDialog.setPoiName(mPoiName);
            mInputDialog.setComment(mCommnet);
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Static, with a weak reference, so the listener holds no strong reference to the activity.
     */
    private static class ExecuteCgiCancelListener
    implements DialogInterface.OnCancelListener {
        private final WeakReference<MyPageVisitLogDetail> mMyPageVisitLogDetail;

        public ExecuteCgiCancelListener(MyPageVisitLogDetail myPageVisitLogDetail) {
            this.mMyPageVisitLogDetail = new WeakReference<MyPageVisitLogDetail>(myPageVisitLogDetail);
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            MyPageVisitLogDetail logDetail = mMyPageVisitLogDetail.get();
            // Does nothing if the activity is gone or the request has already finished and cleared
            // mExecuteCgi.
            if (logDetail != null && logDetail.mExecuteCgi != null) {
                logDetail.mExecuteCgi.cancel();
                logDetail.mExecuteCgi = null;
            }
        }
    }
    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener =
            new ExecuteCgiCancelListener(this);

    /**
     * Shows the photo only after it has loaded and hides it if loading fails.
     */
    private KankoImageView.LoadListener mPhotoImageListener = new KankoImageView.LoadListener() {
        @Override
        public void onSuccess() {
            mPhotoImage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFailed() {
            mPhotoImage.setVisibility(View.GONE);
        }
    };
}
