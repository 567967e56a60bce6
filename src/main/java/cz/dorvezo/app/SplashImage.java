package cz.dorvezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The splash screen.
 *
 * The splash can enter a tick in the main loop; when the splash's onDraw() is called the splash can
 * tell the main loop to terminate so control would be handed back to the activity.
 */
public class SplashImage extends AppCompatImageView {
	/** Thrown to terminate splash handling. */
	protected static class Terminator extends RuntimeException { }

	/** Terminator instance. The splash is terminated if this exception is thrown. */
	private static Runnable sTerminator = () -> {
			// Thrown out of Looper.loop() to leave the nested loop entered by show().
			throw new Terminator();
		};

	public SplashImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SplashImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplashImage(Context context) {
		super(context);
	}

	/**
	 * Run the main runloop.
	 */
	@MainThread
	public void show() {
		try {
			// Runs a nested main loop, blocking the caller until a Terminator escapes it.
			Looper.loop();
		} catch(Terminator x) {
			// Splash dismissed
		}
	}

	/** True if the runloop is to be terminated. */
	private boolean mTerminate = true;

	/**
	 * Overrides View.onDraw()
	 */
	@MainThread
	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);
		// Only the first draw schedules termination, 100 ms later, so the splash is on screen
		// before control returns.
		if(mTerminate) {
			mTerminate = false;
			AndroidUtil.handler.postDelayed(sTerminator, 100);
		}
	}
}
