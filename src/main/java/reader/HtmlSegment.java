/*
 * Mutable holder whose strings start empty and fontSize at 1, so a fresh segment has no null
 * fields.
 */
package reader;

/** One laid-out piece of a book's HTML, as HtmlParser builds it and BookActivity pages it. */
public class HtmlSegment
{
	public String align = "", image = "", nodeName = "", linkText = "", html = "", text = "";
	public float fontSize = 1;
}
