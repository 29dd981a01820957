/*
 * Each position gets a new view from PageAdapter with no recycled view passed in; the view is
 * added to the container on instantiate, removed on destroy, and serves as its own key in
 * isViewFromObject.
 */
package reader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.pageflip.PageAdapter;
import com.zenlator.kitabi.BookModule.BookData;

/** Pages of the horizontal pager, built by PageAdapter and turned back, as the pager is mirrored. */
public class PageViewAdapter extends PagerAdapter
{
	private final PageAdapter pages;

	public PageViewAdapter(Context context, BookData bookData)
	{
		pages = new PageAdapter(context, bookData);
	}

	public void setBookData(BookData bookData)
	{
		// updateBook runs before notifyDataSetChanged so that getCount and the rebuilt pages read
		// the new book.
		pages.updateBook(bookData);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return pages.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View page = pages.getView(position, null, container);
		page.setRotationY(180);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so no page of
		// the old book stays shown.
		return POSITION_NONE;
	}
}
