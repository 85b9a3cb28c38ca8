/*
 * Sort orders that can be asked for when listing expenses.
 */
package app.expense;

/** Orders of the expense list (ExpenseSync.queryExpenses). */
public enum QueryOrder {
    PAYMENT_METHOD,
    CURRENCY,
    TYPE,
    DATE
}
