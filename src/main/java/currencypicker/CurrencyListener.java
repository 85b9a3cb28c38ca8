/*
 * Callback that a parent fragment implements to receive the picked currency.
 */
package currencypicker;

import currency.Currency;

/** Receives the currency picked in the currency picker. */
public interface CurrencyListener {

    void onCurrencySelected(Currency currency);
}
