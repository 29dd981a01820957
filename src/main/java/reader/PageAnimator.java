package reader;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import app.ads.AnimationUtil;
import com.zenlator.kitabi.R;

/** Slides the reading screen's top and bottom bars in and out; all instances share one state. */
public class PageAnimator
{
	private static boolean visible = true;
	private final Activity activity;

	public PageAnimator(Activity activity)
	{
		this.activity = activity;
	}

	public boolean isVisible()
	{
		return visible;
	}

	/** Puts the bars in the current state without animation. */
	public void setup()
	{
		View top = activity.findViewById(R.id.top_bar), bottom = activity.findViewById(R.id.bottom_bar);
		if (top != null && bottom != null)
		{
			top.setVisibility(visible ? View.VISIBLE : View.GONE);
			bottom.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void showBars()
	{
		if (visible) return;
		visible = true;
		AnimationUtil.slideInFromTop(activity.findViewById(R.id.top_bar));
		AnimationUtil.slideInFromBottom(activity.findViewById(R.id.bottom_bar));
	}

	public void hideBars()
	{
		if (!visible) return;
		visible = false;
		AnimationUtil.slideOutToTop(activity.findViewById(R.id.top_bar));
		AnimationUtil.slideOutToBottom(activity.findViewById(R.id.bottom_bar));
	}

	/** Hides the bars a few seconds after the screen opens. */
	public void scheduleHide()
	{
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
