/*
 * Base for insert statements: subclasses bind an entity to a statement from acquire, and insert
 * executes it, then releases it even if binding or execution throws.
 */
package room;

import o1.e;

public abstract class InsertionAdapter<T> extends SharedSQLiteStatement {
    public InsertionAdapter(RoomDatabase database) {
        super(database);
    }

    public abstract void bind(e statement, T t);

    public final void insert(T entity) {
        e statement = acquire();
        try {
            bind(statement, entity);
            statement.o.executeInsert();
        } finally {
            release(statement);
        }
    }
}
