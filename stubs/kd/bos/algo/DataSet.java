/* Stand-in for the platform: the rows of a query, read once; its cursor stays open until closed. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet {
    private static int openCursors;
    private final Iterator<Row> rows;
    private boolean closed;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
        openCursors++;
    }

    public static int openCursors() {
        return openCursors;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    public void close() {
        if (!closed) {
            closed = true;
            openCursors--;
        }
    }
}
