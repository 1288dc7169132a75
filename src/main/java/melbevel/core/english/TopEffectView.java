/*
 * Base for top-screen views that light up their background while pressed. Each constructor calls
 * init, which hides the background and registers the view as its own click and touch listener.
 * onTouch turns press, release and cancel into doEffect calls, which briefly fade the whole view
 * and leave the background opaque while pressed and transparent otherwise. The onClick handler is
 * left to subclasses.
 */
package melbevel.core.english;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * トップ画面でエフェクトかけるためのビュー。
 * 透過度を利用して画像の表示／非表示をとアニメーションを行う。
 * また、イベントリスナーを実装し、共通処理を一元的に管理する。
 * 必要に応じて、他のビューから継承して使用する。
 */
public abstract class TopEffectView extends ImageView implements View.OnClickListener, View.OnTouchListener {
	/** 画像の基本の透過度 */
	private final int BASE_ALPHA_VALUE = 255;
	/** エフェクトの透過度（エフェクトなし） */
	private final float NO_EFFECT_ALPHA = 0.0f;
	/** エフェクトの透過度（エフェクト最大） */
	private final float FULL_EFFECT_ALPHA = 1.0f;
	/** アニメーション実行時間 */
	private final long ANIMATION_DURATION = 50l;
	
	public TopEffectView(Context context) {
		super(context);
		init();
	}
	
	public TopEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TopEffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * OnTouchlistener実装
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			doEffect(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			doEffect(false);
			break;
		}
		// Returning false leaves the event unconsumed, so normal click handling still runs and
		// onClick fires on release.
		return false;
	}
	
	/**
	 * 初期化。<br/>
	 * リスナー等の共通化のために使用。
	 */
	private void init() {
		// getBackground must return a drawable here, for example one set by layout attributes, or
		// this line throws NullPointerException.
		getBackground().setAlpha(0);
		setOnClickListener(this);
		setOnTouchListener(this);
	}
	
	/**
	 * エフェクト発動を行う機能。
	 * @param mode タッチ状態（true:押される、false:離される）。
	 */
	private void doEffect(boolean mode) {
		float fromEffect = FULL_EFFECT_ALPHA;
		float toEffect = NO_EFFECT_ALPHA;
		float effect;
		if(mode) {
			fromEffect  = NO_EFFECT_ALPHA;
			toEffect = FULL_EFFECT_ALPHA;
		}
		AlphaAnimation firstAnimation = new AlphaAnimation(fromEffect, toEffect);
		firstAnimation.setDuration(ANIMATION_DURATION);
		startAnimation(firstAnimation);
		
		effect = toEffect;
		// An AlphaAnimation does not keep its end state by default, so the background alpha is set
		// directly: press gives 255 * 1.0 = 255, and release gives 255 * 0.0 = 0.
		getBackground().setAlpha((int)(BASE_ALPHA_VALUE * effect));
		
	}

}
