/*
 * Screen where a keyword is typed or spoken and sent to SearchResult. The voice button starts the
 * platform speech recognizer; its first result is written into the field and run through the same
 * path as the search button. That path checks the text with KankoCgi.checkSearchInputNgWord,
 * builds a PhotoCgiAdapter for it and leaves it in the static SearchResult.sAdapter before
 * starting SearchResult, which reads it on resume. While resumed, the activity is registered with
 * Search as the front activity.
 */
package melbevel.core.english.search;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.widget.PhotoCgiAdapter;

/**
 * Keyword tab of the photo search: the keyword, typed or spoken, goes to SearchResult.
 */
public class SearchKeyword extends KankoActivity implements View.OnClickListener {
    private static final int REQUEST_VOICE = 1;
    private EditText mKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_keyword);
        mKeyword = (EditText) findViewById(R.id.edit_keyword);
        findViewById(R.id.search_button).setOnClickListener(this);
        findViewById(R.id.voice_button).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Search holds this activity only between resume and pause; onPause clears it again.
        Search.setFrontActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Search.setFrontActivity(null);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onClick(View v) {
        // Only the voice button branches off here; a click from any other view runs the keyword
        // search.
        if (v.getId() == R.id.voice_button) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try {
                startActivityForResult(intent, REQUEST_VOICE);
            } catch (ActivityNotFoundException e) {
                // Thrown when no installed activity handles ACTION_RECOGNIZE_SPEECH; the field is
                // left as it was.
                showDialog(DIALOG_VOICE_NOT_SUPPORTED);
            }
            return;
        }
        String keyword = KankoCgi.checkSearchInputNgWord(mKeyword.getText().toString());
        // An empty string after the check starts no search and gives no feedback.
        if (keyword.length() == 0) {
            return;
        }
        PhotoCgiAdapter adapter = new PhotoCgiAdapter(this, PhotoCgiAdapter.DEFAULT_NUM_IN_PAGE, keyword, null, null, 0);
        adapter.setShowCommDialog(true);
        // SearchResult finishes at once when this is null, so it must be set before the start
        // below.
        SearchResult.sAdapter = adapter;
        Intent intent = new Intent(this, SearchResult.class);
        intent.putExtra("type", "keyword");
        startActivity(intent);
    }

    private static final int DIALOG_VOICE_NOT_SUPPORTED = 1;

    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        if (id == DIALOG_VOICE_NOT_SUPPORTED) {
            return new android.app.AlertDialog.Builder(this).setMessage(R.string.voice_not_supported)
                    .setPositiveButton(R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VOICE && resultCode == RESULT_OK && data != null) {
            ArrayList<String> words = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (words != null && !words.isEmpty()) {
                // Recognizer results are ordered by confidence, so the first is the best guess.
                mKeyword.setText(words.get(0));
                onClick(findViewById(R.id.search_button));
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
