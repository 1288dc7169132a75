package melbevel.core.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The aapt step packs res/ under the ids of the hand-written R.java. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    @Test
    public void layoutAndStringResolveThroughTheHandWrittenIds() {
        Context context = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(context).inflate(R.layout.exit_dialog, null);
        Button ok = (Button) root.findViewById(R.id.btn_ok);
        assertNotNull(ok);
        assertEquals(context.getString(R.string.ok), ok.getText().toString());
        assertEquals("Japan Tourism Guide", context.getString(R.string.app_name));
    }
}
