/* Stand-in for the platform: the rows of a query, read once from first to last. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet {
    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }
}
