/*
 * Parses one log entry and keeps only its offset; the elapsed time is dropped.
 */
package recording;

/**
 * One entry of a recording's log, "elapsedMs$pageOffset", written every 2 s while recording.
 */
public class RecordedSegment {
    private int offset;

    public RecordedSegment(String record) {
        // Everything after the first '$' is parsed: "2000$37" gives 37; with no '$', indexOf gives
        // -1 and the whole entry is parsed.
        offset = Integer.parseInt(record.substring(record.indexOf('$') + 1));
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
