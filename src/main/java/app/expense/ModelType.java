/*
 * Maps each expense list to the model-type string its translation rows carry in ZMODELTYPE.
 */
package app.expense;

/** Model types of the expense lists' ZTRANSLATION rows (ZMODELTYPE). */
public enum ModelType {
    EXPENSE_CATEGORIES("expense_categories"),
    PAYMENT_METHOD("payment_modes");

    /**
     * This field is not the enum's name(): it holds the ZMODELTYPE text, for example
     * "payment_modes" for PAYMENT_METHOD.
     */
    private final String name;

    ModelType(String name) {
        this.name = name;
    }

    /** The ZMODELTYPE value. */
    public String getName() {
        return name;
    }
}
