package app.ads;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ScaleXSpan;

import com.zenlator.kitabi.BookModule.BookActivity;

/**
 * Layouts here use BookActivity's static paint and width, so they must match the values used for
 * drawing.
 */
public abstract class TextLayoutUtils {
    /**
     * Detector de RTL
     */

    public static boolean isRtlText(CharSequence text) {
        // Null or empty text counts as not RTL.
        if (TextUtils.isEmpty(text)) return false;
        // 0x0590..0x06EF runs from the start of the Hebrew block into the Arabic block. A page
        // starts with addHairSpaces' hair space, so the character after it decides.
        char firstChar = text.charAt(text.charAt(0) == '\u200A' && text.length() > 1 ? 1 : 0);
        return firstChar >= 0x0590 && firstChar <= 0x06EF;
    }

    /**
     * Puts a hair space (U+200A) at each wrapped line start. For lines starting at 0, 10 and 20,
     * the inserts land at 0, 11 and 22.
     */
    public static CharSequence addHairSpaces(CharSequence line) {
        TextPaint tp = BookActivity.getPagePaint();
        int maxWidth = BookActivity.getPageWidth();

        StaticLayout textLayout = new StaticLayout(
                line, tp, maxWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

        SpannableStringBuilder builder = new SpannableStringBuilder(textLayout.getText());
        // each insertion shifts the following line starts by one, hence the + i
        for (int i = 0; i < textLayout.getLineCount(); ++i) {
            int lineStart = textLayout.getLineStart(i) + i;
            builder.insert(lineStart, "\u200A");
        }
        return (builder);
    }

    /**
     * Observa si existe un AlignmentSpan con alineación explícita
     */
    public static boolean isAligned(CharSequence line) {
        // Only the first AlignmentSpan is checked. The three alignments tested are all of the
        // public Layout.Alignment values, so any span found counts.
        SpannableString spannable = new SpannableString(line);
        AlignmentSpan[] spans = spannable.getSpans(0, spannable.length(), AlignmentSpan.class);
        if (spans.length != 0 && (spans[0].getAlignment() == Layout.Alignment.ALIGN_CENTER ||
                spans[0].getAlignment() == Layout.Alignment.ALIGN_OPPOSITE ||
                spans[0].getAlignment() == Layout.Alignment.ALIGN_NORMAL)) {
            return (true);
        }
        return (false);
    }

    /**
     * Widens spaces with ScaleXSpan so each line fills maxWidth - 1. Lines ending a paragraph and
     * lines without spaces stay ragged.
     */
    public static CharSequence justifyLines(CharSequence shortLine) {
        TextPaint tp = BookActivity.getPagePaint();
        int maxWidth = BookActivity.getPageWidth();
        String whiteSpace = " ";
        //Obtener el ancho de un espacio dado un tamaño de la fuente
        float whiteWidth = new StaticLayout(whiteSpace, tp, maxWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, true)
                .getLineWidth(0);

        StaticLayout textLayout = new StaticLayout(
                shortLine, tp, maxWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        CharSequence s = textLayout.getText();
        Spannable newText = new SpannableString(s);
        int linesCount = textLayout.getLineCount();
        // FONTSIZEOFFSET scales the measured space width. The default 0 leaves it unchanged.
        float fontSizeOffset = PrefsHelper.getFloat("FONTSIZEOFFSET", 0);
        for (int i = 0; i < linesCount; ++i) {
            int start = textLayout.getLineStart(i);
            int end = textLayout.getLineEnd(i);
            CharSequence line = trimTrailingWhitespace(s.subSequence(start, end));
            int spacesCount = countSpaces(line);
            boolean lastLineParagraph = end > 0 && s.charAt(end - 1) == '\n';
            // Verifica si el texto no tiene alineación explícita, si tiene al menos un espacio y no termina el párrafo
            if (!isAligned(line)) {
                if (spacesCount > 0 && !lastLineParagraph) {
                    // Example: maxWidth 400, line width 340, 4 spaces, whiteWidth 5 and offset 0
                    // give excess 59 and a scale of 1 + 59/4/5 = 3.95.
                    float excess = maxWidth - 1 - textLayout.getLineWidth(i);
                    //Obtener la escala de cada espacio
                    float space = 1 + excess / spacesCount / (whiteWidth * (1 + fontSizeOffset));
                    //Iteramos sobre cada carácter
                    for (int j = 0; j < line.length(); ++j) {
                        //Si es un espacio
                        if (line.charAt(j) == ' ') {
                            //Agregar un ScaleXSpan
                            newText.setSpan(new ScaleXSpan(space), j + start, j + start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
        return (newText);
    }

    /**
     * Text not detected as RTL is framed by RLM and LRM before it and RLM after it. RTL text is
     * returned unchanged.
     */
    public static CharSequence wrapBidi(CharSequence line) {
        if (!isRtlText(line)) {
            try {
                line = TextUtils.concat("\u200F", "\u200E", line, "\u200F");
            } catch (Exception e) {
            }
        }
        return line;
    }

    /**
     * Counts only U+0020, the same character the ScaleXSpan loop scales. Tabs and no-break spaces
     * are not counted.
     */
    public static int countSpaces(CharSequence line) {
        int spacesCount = 0;
        for (int i = 0; i < line.length(); ++i)
            if (line.charAt(i) == ' ')
                spacesCount++;
        return spacesCount;
    }

    /**
     * Null gives "" and all-whitespace gives an empty sequence. "ab  \n" gives "ab".
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {

        if (source == null)
            return "";

        int i = source.length();

        // loop back to the last non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        return source.subSequence(0, i + 1);
    }
}
