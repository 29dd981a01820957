/*
 * Fields start null and are filled by the code that builds a page.
 */
package reader;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** The views of one page, kept as the page view's tag. */
public class PageViewHolder
{
	public TextView pageNumber, chapterName, text;
	public ImageView pageImage, adPlaceholder;
	public RelativeLayout layout;
}
