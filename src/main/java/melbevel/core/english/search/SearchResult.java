/*
 * Grid of a search's photos, fed by whatever CgiAdapter the search screen left in the static
 * sAdapter. Each resume compares that adapter with the one shown. A new one is registered and
 * wired into the title, header and grid. The same one is only re-registered, so its dialogs reach
 * this activity again. A tapped cell hands the same adapter to PhotoActivity through its static
 * field, together with the cell's position. OK on the no-data dialog, or dismissing an error
 * dialog, finishes the screen.
 */
package melbevel.core.english.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.photo.PhotoActivity;
import melbevel.core.english.widget.CgiAdapter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.PhotoCgiAdapter;

/**
 * Thumbnails of a photo search, paged by the adapter the search screen hands in; a tap opens the
 * photo viewer at that photo.
 */
public class SearchResult extends KankoActivity {
    public static CgiAdapter<? extends PhotoAndSubject> sAdapter;

    private static final int DIALOG_NO_DATA = 0;
    private CgiAdapter<? extends PhotoAndSubject> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result);
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sharing the adapter keeps the viewer's photo_index equal to the grid position.
                PhotoActivity.sPhotoAdapter = mAdapter;
                Intent intent = new Intent(SearchResult.this, PhotoActivity.class);
                intent.putExtra("photo_index", position);
                intent.putExtra("show_region", true);
                startActivity(intent);
            }
        });
    }

    /** As in PhotoThumbnailGrid: a new adapter is shown, and its first page asked for, on resume. */
    @Override
    protected void onResume() {
        super.onResume();
        // With no adapter handed in, there is nothing to show.
        if (sAdapter == null) {
            finish();
            return;
        }
        // This is an identity check: the same object again keeps the grid and header as they are.
        if (mAdapter != sAdapter) {
            mAdapter = sAdapter;
            mAdapter.registerActivity(this);
            setTitle(mAdapter.getTitle());
            ViewGroup header = (ViewGroup) findViewById(R.id.header);
            // Drops the previous adapter's header so only one is shown.
            header.removeAllViews();
            header.addView(mAdapter.getHeaderView(this));
            GridView grid = (GridView) findViewById(R.id.grid);
            grid.setAdapter(mAdapter);
            grid.setRecyclerListener(mAdapter);
            // The progress dialog is made once here, so the adapter can close it later.
            showDialog(DIALOG_COMM_PROGRESS);
            dismissDialog(DIALOG_COMM_PROGRESS);
        } else {
            // onPause unregistered this activity, so it is registered again here.
            mAdapter.registerActivity(this);
            if (mAdapter instanceof PhotoCgiAdapter) {
                ((PhotoCgiAdapter<?>) mAdapter).cleanupCommDialog();
            }
        }
    }

    @Override
    protected void onPause() {
        // Null when onResume finished the activity before adopting an adapter.
        if (mAdapter != null) {
            mAdapter.unregisterActivity(this);
        }
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Other ids fall through to KankoActivity's dialogs.
        if (id != DIALOG_NO_DATA) {
            return super.onCreateDialog(id);
        }
        KankoAlertDialog dialog = new KankoAlertDialog(this);
        dialog.setTitle(R.string.confirm);
        dialog.setMessage(R.string.search_no_data);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // Confirming the empty result closes the screen.
                finish();
            }
        });
        return dialog;
    }

    @Override
    protected void onErrorDialogDismiss(DialogInterface dialog) {
        finish();
    }
}
