/*
 * Two no-argument callbacks, one per direction, returning nothing.
 */
package reader;

/** Turns the page from a tap on the top or bottom area of a page. */
public interface PageNavigationListener
{
	void previousPage();

	void nextPage();
}
