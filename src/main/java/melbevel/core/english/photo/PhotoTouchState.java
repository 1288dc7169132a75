/*
 * Joins a gesture listener and a view touch listener in one abstract base.
 */
package melbevel.core.english.photo;

import android.view.GestureDetector;
import android.view.View;

public abstract class PhotoTouchState
extends GestureDetector.SimpleOnGestureListener
implements View.OnTouchListener {
}
