/*
 * Turns an HTML book page into a list of HtmlSegment blocks. parseSegments loads the page from
 * disk or, when no such file exists, through helper with AnimationUtil.activity. collectSegments
 * then walks the Jsoup tree depth first and builds a segment for each element with several
 * children, each element holding a single text node, and each leaf. mergeSegments joins runs of
 * plain segments that share an alignment and keeps links and images as separate entries.
 * hasBalancedDivs is a separate static check that counts opening and closing div tags in a file.
 */
package app.ads;

import android.content.Context;

import com.zenlator.kitabi.Utility.KSD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import reader.HtmlSegment;

public class HtmlParser
{
	private HtmlSegment root;
	/**
	 * Created on the first parseSegments call and reused after that.
	 */
	KSD helper;
	/**
	 * Rewrites a span as a font tag, taking the color and font-family values from its inline style
	 * and its inner text. Each value must end with ';' to be found. For example, <span
	 * style="color:red;font-family:x;">hi</span> becomes <font  face="x" color="red">hi</font>.
	 */
	private String buildFontTag(String span)
	{
		String color = "";
		String face = "";

		Pattern p = Pattern.compile("color:(.*?);");
		Matcher m = p.matcher(span);
		if (m.find()) color = " color=\"" + m.group(1) + "\"";
		p = Pattern.compile("font-family:(.*?);");
		m = p.matcher(span);
		if (m.find()) face = " face=\"" + m.group(1) + "\"";

		p = Pattern.compile(">(.*?)</span>");
		m = p.matcher(span);
		String fontTag = "";
		if (m.find())
			fontTag += m.group(1);
		fontTag = "<font " + face + color + ">" + fontTag + "</font>";
		return fontTag;
	}

	/**
	 * When the align check passes, the parent's align is also written onto the node itself, so the
	 * children collectSegments recurses into next read it as their parent's align.
	 */
	private HtmlSegment fromElementWithParentAlign(Node n)
	{
		HtmlSegment s = new HtmlSegment();
		if (n.parent() != null)
		{
			if (n.attr("align") == "")
			{
				n.attr("align", n.parent().attr("align"));
				s.align = n.parent().attr("align");
			}
			else
				s.align = n.attr("align");
		}
		s.image = n.attr("image");
		s.nodeName= n.nodeName();
		try
		{
			// An absent or non-numeric fontsize throws NumberFormatException, which leaves
			// fontSize at its default.
			s.fontSize = Float.parseFloat(n.attr("fontsize"));
		} catch (NumberFormatException ex){}
		if (n.nodeName().equals("a"))
			s.linkText = ((Element)n).text();
		return s;
	}

	/**
	 * Receives the element that wraps the text, not the text node itself. A link with text gives
	 * only linkText, and its text is then cleared from the document, so the same words do not also
	 * appear as html.
	 */
	private HtmlSegment fromTextNode(Node sn)
	{
		HtmlSegment s = new HtmlSegment();
		if (sn.attr("align") == "")
			s.align = sn.parent().attr("align");
		else
			s.align = sn.attr("align");
		s.image = sn.attr("image");
		s.nodeName = sn.nodeName();
		try
		{
			s.fontSize = Float.parseFloat(sn.attr("fontsize"));
		} catch (NumberFormatException ex){}
		if (sn.nodeName().equals("a"))
		{
			Element el=(Element) sn;
			if (!el.text().equals(""))
				{
				s.linkText=el.text();
				el.text("");
				return s;
				}
			}
		s.html = sn.outerHtml();
		s.text = ((Element)sn).text();
		return s;
	}

	/**
	 * Every branch adds a segment or recurses into a child, so the list always ends up with at
	 * least one entry; mergeSegments relies on this. A chain of elements that each have a single
	 * child yields nothing until it reaches text or a node with several children.
	 */
	private void collectSegments(Node n, ArrayList segments){
		if (n.childNodes().size() > 1){
			segments.add(fromElementWithParentAlign(n));
			for (Node v : n.childNodes())
				collectSegments(v, segments);}
		else if (n.childNodes().size()==1){
			if (n.childNode(0).getClass().equals(TextNode.class)){
				segments.add(fromTextNode(n));
			}
			else{
				collectSegments(n.childNode(0), segments);
			}
		}
		else {
			segments.add(fromLeafNode(n));
		}
	}
	/**
	 * Handles nodes without children, such as text nodes and empty elements. If the outer HTML is
	 * not one bare tag like <br>, it is wrapped in its parent's tag. For example, the text hello
	 * under <font color="red"> becomes <font color="red">hello</font>.
	 */
	private HtmlSegment fromLeafNode(Node ln){
		HtmlSegment s = new HtmlSegment();
		if (ln.attr("align") == "")
			s.align = ln.parent().attr("align");
		else
			s.align = ln.attr("align");
		s.image = ln.attr("image");
		s.nodeName = ln.nodeName();
		try
		{
			s.fontSize = Float.parseFloat(ln.attr("fontsize"));
		} catch (NumberFormatException ex){}
		if (ln.nodeName().equals("a"))
		{
			s.linkText=((Element)ln).text();
		}
		if (!ln.outerHtml().matches("<\\S*>"))
		{
			// wrap the leaf in a copy of its parent tag, keeping face and color
			s.html = "<" + ln.parent().nodeName();
			if (ln.parent().hasAttr("face"))
				s.html += " face=\"" + ln.parent().attr("face") + "\"";
			if (ln.parent().hasAttr("color"))
				s.html += " color=\"" + ln.parent().attr("color") + "\"";
			s.html += ">" + ln.outerHtml() + "</" + ln.parent().nodeName() + ">";
		}
		else
		{
			s.html = ln.outerHtml();
		}
		return s;
	}
	/**
	 * Reads the file, joining its lines with '\n', and compares the number of "<div" occurrences
	 * with the number of "</div>" occurrences.
	 */
	public static boolean hasBalancedDivs(String file)
	{
		File f=new File(file);

		StringBuilder text = new StringBuilder();

		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String line;


			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		}
		catch (IOException e) {
			// a file that cannot be read is not a valid book
			return false;
		}
		String s=text.toString();
		int divsBeg, divsEnd;

		// each loop runs once more than there are matches, until indexOf returns -1
		divsBeg = 0;
		// Example: "<div></div>" counts one begin and one end.
		int cntDivBegs = -1;
		do
			{
			cntDivBegs++;
			// indexOf gives -1 when no match remains, and -1 + 4 = 3, so 3 ends the loop; the end
			// loop uses -1 + 5 = 4 the same way.
			divsBeg = s.indexOf("<div", divsBeg) + 4;
			}
		while (divsBeg != 3);
		int cntDivEnds = -1;
		divsEnd = 0;
		do
			{
			cntDivEnds++;
			divsEnd = s.indexOf("</div>", divsEnd) + 5;
			}
		while (divsEnd != 4);
		return (cntDivBegs == cntDivEnds);
	}

	/**
	 * The first segment seeds the running block. Each later segment is appended to that block
	 * while it has the same align, is not a link or an image, and is not a #text or p node.
	 * Otherwise the block is flushed: a plain segment starts the next block, while a link or image
	 * is added as an entry of its own. For example, two center-aligned divs followed by a link
	 * give one center block, then the link, then an empty trailing block.
	 */
	private ArrayList mergeSegments(ArrayList s1)
	{
		ArrayList s2 = new ArrayList();
		HtmlSegment s = (HtmlSegment)s1.get(0),temp;
		for (int i = 1; i < s1.size(); i++)
		{
			temp = (HtmlSegment)s1.get(i);
			// empty segments are skipped unless they are links or images
			if (temp.html.matches("\\s*|<\\S*>\\s*</\\S*>") && !temp.nodeName.equals("a") && temp.image.equals(""))
				continue;
			// Attributes are removed from div tags.
			temp.html = temp.html.replaceAll("<div(.*?)>", "<div>");
			if (temp.nodeName.equals("span"))
				temp.html = buildFontTag(temp.html);
			if (s.align.equals(""))
				s.align = temp.align;
			if (!temp.nodeName.equals("a") && temp.align.equals(s.align) && temp.image.equals("") && !temp.nodeName.equals("#text")
                    && !temp.nodeName.equals("p"))
				s.html = s.html.concat(temp.html);
			else
			{
				s2.add(s);
				s = new HtmlSegment();

				if (temp.image.equals("") && !temp.nodeName.equals("a"))
				{
					s.html = s.html.concat(temp.html);
					s.align = temp.align;
				}
				else
				{
					s2.add(temp);
				}
			}
		}
		s2.add(s);

		return s2;
	}
	/**
	 * A path that exists on disk is read directly; any other path goes through helper. An
	 * IOException is printed and leaves doc null.
	 */
	public ArrayList parseSegments(Context c, String htmlFile)
	{
		Document doc = null;
		ArrayList segments = new ArrayList();
		if (helper == null)
			helper = new KSD();
		File f = new File(htmlFile);
		if (f.exists())
		{
			try
			{
				doc = Jsoup.parse(new FileInputStream(htmlFile), "UTF-8", "");
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			try
			{
				doc = Jsoup.parse(helper.open(AnimationUtil.activity, htmlFile), "UTF-8", "");
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
		// A file that could not be opened reads as an empty one.
		if (doc == null)
			doc = Jsoup.parse("");
		root = new HtmlSegment();
		collectSegments(doc, segments);
		segments = mergeSegments(segments);
		return segments;
	}

    /**
     * Works like mergeSegments, but a segment without align counts as "right", and #text and p
     * nodes may join the running block. parseSegments does not call it.
     */
    public ArrayList mergeSegmentsRight(ArrayList s1)
    {
        ArrayList s2 = new ArrayList();
        HtmlSegment s = (HtmlSegment)s1.get(0),temp;
        for (int i = 1; i < s1.size(); i++)
        {
            temp = (HtmlSegment)s1.get(i);
            // empty segments are skipped unless they are links or images
            if (temp.html.matches("\\s*|<\\S*>\\s*</\\S*>") && !temp.nodeName.equals("a") && temp.image.equals(""))
                continue;
            temp.html = temp.html.replaceAll("<div(.*?)>", "<div>");
            if (temp.nodeName.equals("span"))
                temp.html = buildFontTag(temp.html);
            if(temp.align.equals(""))
                temp.align="right";
            if (s.align.equals(""))
                s.align = temp.align;
            if (!temp.nodeName.equals("a") && temp.align.equals(s.align) && temp.image.equals(""))
                s.html = s.html.concat(temp.html);
            else
            {
                s2.add(s);
                s = new HtmlSegment();

                if (temp.image.equals("") && !temp.nodeName.equals("a"))
                {
                    s.html = s.html.concat(temp.html);
                    s.align = temp.align;
                }
                else
                {
                    s2.add(temp);
                }
            }
        }
        s2.add(s);

        return s2;
    }
}
