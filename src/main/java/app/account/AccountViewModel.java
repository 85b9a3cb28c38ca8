/*
 * View model that builds one AccountRepository from the application, so the repository lasts as
 * long as the view model across configuration changes.
 */
package app.account;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

/** Holds the account repository for the screens of one activity. */
public class AccountViewModel extends AndroidViewModel {

    public final AccountRepository repository;

    public AccountViewModel(Application application) {
        super(application);
        repository = new AccountRepository(application);
    }
}
