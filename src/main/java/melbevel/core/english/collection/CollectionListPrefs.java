package melbevel.core.english.collection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.Prefecture;
import melbevel.core.english.widget.PrefListView;

/**
 * All area guides: pick a prefecture, then its guides open in CollectionListItems.
 */
public class CollectionListPrefs extends KankoActivity {
    private PrefListView mPrefListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_list);
        mPrefListView = new PrefListView(this, findViewById(R.id.root_view), false, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Prefecture pref = (Prefecture) parent.getItemAtPosition(position);
                if (pref.getType() != Prefecture.PrefectureType.PREF) {
                    return;
                }
                Intent intent = new Intent(CollectionListPrefs.this, CollectionListItems.class);
                intent.putExtra("pref_code", pref.getId());
                intent.putExtra("pref_name", pref.getName());
                startActivity(intent);
            }
        });
    }

    /** The region column fills once the prefecture list's height is known, as in search/AreaDialog. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            mPrefListView.setAreaJumpViewHeight(findViewById(R.id.item_list_view).getHeight());
        }
    }

    /** Started by an outside app as the top screen, back asks before leaving the app, as Check does. */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("start_as_top", false)) {
            showDialog(DIALOG_EXIT_APP);
        } else {
            super.onBackPressed();
        }
    }
}
