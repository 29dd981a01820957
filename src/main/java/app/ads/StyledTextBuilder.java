package app.ads;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class StyledTextBuilder extends SpannableStringBuilder {

    /**
     * Appends text and ends it with a line break, or with a blank line when endline is set, unless it already ends
     * with one. The given spans cover the appended range with SPAN_INCLUSIVE_EXCLUSIVE.
     *
     * @param text    text to append
     * @param endline whether to end the text with a blank line instead of a single line break
     * @param what    spans to set over the appended range
     * @return this builder
     */
    public StyledTextBuilder appendWithSpans(CharSequence text, boolean endline, Object... what) {
        int start = length();
        append(text);
        // The check looks at the whole builder, not just text. An empty text after content that
        // lacks a final newline still gets a break, and an empty builder gets none, so charAt
        // never sees index -1.
        if (length() != 0 && charAt(length() - 1) != '\n') {
            if (!endline) {
                append("\n");
            } else {
                append("\n\n");
            }
        }
        int end = length();
        for (Object span : what) {
            // When start equals end, as when nothing was appended, each span covers an empty
            // range.
            setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /**
     * Appends text on its own line: a single line break is added unless the text already ends with one. The given
     * spans cover the appended range with SPAN_INCLUSIVE_EXCLUSIVE. The endline flag is not used.
     *
     * @param text    text to append
     * @param endline not used
     * @param what    spans to set over the appended range
     * @return this builder
     */
    public StyledTextBuilder appendLineWithSpans(CharSequence text, boolean endline, Object... what) {
        int start = length();
        append(text);
        if (length() != 0 && charAt(length() - 1) != '\n') {
            append("\n");
        }
        int end = length();
        // Spans cover the text plus its added line break, if any.
        for (Object span : what) {
            setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
