/*
 * An expense category: a NamedItem with no fields of its own.
 */
package app.expense;

/** A type (category) of expense. */
public class ExpenseType extends NamedItem {

    public ExpenseType() {
    }

    public ExpenseType(int id) {
        super(id);
    }
}
