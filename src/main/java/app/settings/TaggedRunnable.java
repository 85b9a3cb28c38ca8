/*
 * A Runnable that asks the AccountRepository to reload the account, passing its value along.
 */
package app.settings;

import app.account.AccountRepository;

/**
 * Background step on the account (kind 23: reload the account, with value as the new username
 * when not empty).
 */
public class TaggedRunnable implements Runnable {

    public final AccountRepository repository;
    public final String value;
    public final int kind;

    public TaggedRunnable(AccountRepository repository, String value, int kind) {
        this.repository = repository;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            // case 23 falls into default, so every kind reloads the account with value.
            case 23:
            default:
                repository.reload(value);
                break;
        }
    }
}
