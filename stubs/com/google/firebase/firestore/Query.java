// Stand-in for Firebase Firestore's Query: filters, ordering, a cursor and a limit evaluated over
// the in-memory store. "__name__" stands for the document id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Predicate<DocumentSnapshot>> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> directions = new ArrayList<>();
    private long limit = -1;
    private DocumentSnapshot after;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.filters.addAll(filters);
        q.orderFields.addAll(orderFields);
        q.directions.addAll(directions);
        q.limit = limit;
        q.after = after;
        return q;
    }

    private Query where(String field, Object value, Predicate<Integer> test) {
        Query q = copy();
        q.filters.add(doc -> {
            Object v = value(doc, field);
            return v != null && comparable(v, value) && test.test(compare(v, value));
        });
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, c -> c == 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, value, c -> c >= 0);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, value, c -> c < 0);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.directions.add(direction);
        return q;
    }

    public Query limit(long count) {
        Query q = copy();
        // No check here: Firestore throws IllegalArgumentException for a limit of zero or less,
        // while here a negative count means no limit.
        q.limit = count;
        return q;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = copy();
        q.after = snapshot;
        return q;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (String docPath : new ArrayList<>(db.documents.keySet())) {
            if (docPath.startsWith(path + "/") && docPath.indexOf('/', path.length() + 1) < 0) {
                DocumentSnapshot doc = db.snapshot(docPath);
                if (doc.exists() && filters.stream().allMatch(f -> f.test(doc)) && hasOrderFields(doc)) {
                    docs.add(doc);
                }
            }
        }
        Comparator<DocumentSnapshot> order = this::compareDocs;
        docs.sort(order);
        if (after != null) {
            docs.removeIf(doc -> order.compare(doc, after) <= 0);
        }
        if (limit >= 0 && docs.size() > limit) {
            docs = new ArrayList<>(docs.subList(0, (int) limit));
        }
        // The task is already complete when returned, unlike Firestore, which reads
        // asynchronously.
        return Tasks.forResult(new QuerySnapshot(docs));
    }

    private boolean hasOrderFields(DocumentSnapshot doc) {
        return orderFields.stream().allMatch(f -> value(doc, f) != null);
    }

    private int compareDocs(DocumentSnapshot a, DocumentSnapshot b) {
        for (int i = 0; i < orderFields.size(); i++) {
            int c = compare(value(a, orderFields.get(i)), value(b, orderFields.get(i)));
            if (c != 0) {
                return directions.get(i) == Direction.DESCENDING ? -c : c;
            }
        }
        // Ties always fall back to ascending id, while Firestore orders by document id in the
        // direction of the last orderBy.
        return a.getId().compareTo(b.getId());
    }

    private static Object value(DocumentSnapshot doc, String field) {
        return "__name__".equals(field) ? doc.getId() : doc.get(field);
    }

    private static boolean comparable(Object a, Object b) {
        return (a instanceof Number && b instanceof Number) || (b != null && a.getClass() == b.getClass());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        // Mixed types order by class name, not by Firestore's fixed order of value types.
        return a.getClass().getName().compareTo(b.getClass().getName());
    }
}
