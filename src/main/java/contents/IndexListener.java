/*
 * Receives the page index of the chapter tapped in IndexDialog.
 */
package contents;

public interface IndexListener {
    void onIndexSelected(int pageIndex);
}
