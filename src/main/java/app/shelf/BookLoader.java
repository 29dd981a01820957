/*
 * Rebuilds BookRepository from disk. scanBooks turns each subdirectory of the books folder into a
 * Book and reads its optional info.xml for title, author, category and adId. It then gives the
 * book a cover from title.png, from title.jpg, or from a generated placeholder. parseInfo and
 * loadCover are private helpers that scanBooks calls once per directory, and the whole scan runs
 * synchronously on the calling thread.
 */
package app.shelf;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextPaint;

import app.ads.AnimationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookLoader {
    private static Book parseInfo(Book book, String infoPath) {
        XmlPullParser xmlPullParser;
        String empty = "";
        // Any failure while opening or parsing ends the loop silently; fields set before the
        // failure are kept, and the same Book is returned.
        try (FileInputStream in = new FileInputStream(infoPath)) {
            xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(in, null);
            int eventType = xmlPullParser.getEventType();
            String tagName = empty;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xmlPullParser.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    // field stays at its unmatched value for any other tag, so text inside unknown
                    // elements is ignored.
                    char field = 65535;
                    switch (tagName) {
                        case "author":
                            field = 1;
                            break;
                        case "adId":
                            field = 3;
                            break;
                        case "category":
                            field = 2;
                            break;
                        case "title":
                            field = 0;
                            break;
                    }
                    if (field == 0) {
                        book.title = xmlPullParser.getText();
                    } else if (field == 1) {
                        book.author = xmlPullParser.getText();
                    } else if (field == 2) {
                        book.category = xmlPullParser.getText();
                    } else if (field == 3) {
                        book.adId = xmlPullParser.getText();
                    }
                    // Clearing the tag name means only the first text event after a start tag is
                    // used. Without this, the whitespace after </title> would still be read under
                    // the title tag and would overwrite the title.
                    tagName = empty;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
        }
        return book;
    }

    public static void scanBooks(String booksDir) {
        File[] listFiles = new File(booksDir).listFiles();
        // The repository is cleared before the folder is listed, so a missing or unreadable folder
        // (listFiles() returns null) leaves it empty.
        BookRepository.getInstance().clear();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    String name = file.getName();
                    Book book = new Book();
                    // For a folder named Foo, the book gets path booksDir/Foo, htmlFile Foo.html,
                    // imagesDir Foo/images/ and infoFile info.xml. Books without info.xml keep the
                    // empty title, author and category from Book.
                    book.path = booksDir + "/" + name;
                    book.htmlFile = name + ".html";
                    book.imagesDir = name + "/images/";
                    book.infoFile = "info.xml";
                    if (new File(booksDir + "/" + name + "/" + book.infoFile).exists()) {
                        book = parseInfo(book, booksDir + "/" + name + "/" + book.infoFile);
                    }
                    book.cover = loadCover(booksDir + "/" + name, name);
                    BookRepository.getInstance().add(book);
                }
            }
        }
    }

    /**
     * title.png wins over title.jpg. When neither exists, the folder name is drawn centred on the
     * empty.png asset. An IOException while reading either source returns null.
     */
    private static Bitmap loadCover(String bookDir, String name) {
        Bitmap bitmap;
        File file = new File(bookDir + "/title.png");
        boolean found = true;
        if (!file.exists()) {
            file = new File(bookDir + "/title.jpg");
            if (!file.exists()) {
                found = false;
            }
        }
        if (found) {
            try (FileInputStream in = new FileInputStream(file)) {
                new BitmapFactory.Options().inSampleSize = 2;
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            // No cover image: draw the book's name onto the placeholder asset
            AssetManager assets = AnimationUtil.activity.getAssets();
            try (InputStream in = assets.open("empty.png")) {
                bitmap = BitmapFactory.decodeStream(in);
                // BitmapFactory returns an immutable bitmap by default, so a mutable copy is made
                // for the Canvas to draw on.
                Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                Canvas canvas = new Canvas(copy);
                TextPaint textPaint = new TextPaint();
                textPaint.setColor(Color.BLACK);
                // The size is the width divided by half the name length, in integer math. A width
                // of 400 and a 10-character name give 400 / 5 = 80 px; a 1-character name divides
                // by 1.
                textPaint.setTextSize((float) (canvas.getWidth() / Math.max(1, name.length() / 2)));
                textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                // With CENTER alignment, the x passed to drawText is the text's horizontal centre,
                // so the name is centred at half the width; y is the baseline at half the height.
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawBitmap(copy, 0.0f, 0.0f, textPaint);
                canvas.drawText(name, (float) (canvas.getWidth() / 2), (float) (canvas.getHeight() / 2), textPaint);
                return copy;
            } catch (IOException e) {
                bitmap = null;
            }
        }
        return bitmap;
    }
}
