/*
 * showBars and hideBars animate both bars together and return early when the bars are already in
 * that state, so repeated calls start no second animation. setup aligns the bottom bar without
 * animation, and scheduleHide hides both bars after a delay.
 */
package reader;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import app.ads.AnimationUtil;
import com.zenlator.kitabi.R;

/** Slides the reading screen's top and bottom bars in and out; the top bar's visibility is the state. */
public class PageAnimator
{
	private final Activity activity;

	public PageAnimator(Activity activity)
	{
		this.activity = activity;
	}

	public boolean isVisible()
	{
		return activity.findViewById(R.id.top_bar).getVisibility() == View.VISIBLE;
	}

	/** Puts the bottom bar in the top bar's state without animation. */
	public void setup()
	{
		activity.findViewById(R.id.bottom_bar).setVisibility(isVisible() ? View.VISIBLE : View.GONE);
	}

	public void showBars()
	{
		if (isVisible()) return;
		AnimationUtil.slideInFromTop(activity.findViewById(R.id.top_bar));
		AnimationUtil.slideInFromBottom(activity.findViewById(R.id.bottom_bar));
	}

	public void hideBars()
	{
		if (!isVisible()) return;
		AnimationUtil.slideOutToTop(activity.findViewById(R.id.top_bar));
		AnimationUtil.slideOutToBottom(activity.findViewById(R.id.bottom_bar));
	}

	/** Hides the bars a few seconds after the screen opens. */
	public void scheduleHide()
	{
		// new Handler() binds to the calling thread's looper, so call this from the main thread;
		// after 3000 ms hideBars runs, and it returns without animating if the bars were hidden
		// first.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hideBars();
			}
		}, 3000);
	}
}
