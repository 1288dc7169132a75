/*
 * Notice screen that the user can leave only through its OK button, which ends the app through
 * intentFinishApp. On creation it binds that button and sets the foreign-roaming check flag to
 * false; the back key and the options menu are both disabled.
 */
package melbevel.core.english;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

public class MccNotJpNoteice extends KankoActivity {

    private Button mBtnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcc_not_jp_notice);
        bindViews();
        init();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * 戻るキーを無効にする．
     * 
     * @param event
     * @return 戻るキーが押された場合true
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of a back press is consumed; the up event and every other key
        // pass through to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * ViewNodeをViewとして取得する．
     */
    private void bindViews() {
        mBtnOk = (Button) findViewById(R.id.btn_ok);
    }

    private void init() {
        setForeingRoamingCheckable(false);// 未設定に戻す．

        // OK
        mBtnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                intentFinishApp();
            }
        });

    }

}
