package com.ixnenex.droidutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

/**
 * E-mail addresses of the accounts on the device (needs GET_ACCOUNTS; without it the list is
 * empty or holds only the app's own accounts).
 */
public final class AccountUtils {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private AccountUtils() {
    }

    /**
     * Distinct e-mail-shaped account names, Google accounts first. The list is a new mutable list.
     */
    public static List<String> getEmailAddresses() {
        List<String> emails = new ArrayList<>();
        Account[] accounts = AccountManager.get(AppDelegateBase.getInstance()).getAccounts();
        int googleCount = 0;
        for (Account account : accounts) {
            if (!Patterns.EMAIL_ADDRESS.matcher(account.name).matches() || emails.contains(account.name))
                continue;
            if (GOOGLE_ACCOUNT_TYPE.equals(account.type))
                emails.add(googleCount++, account.name);
            else
                emails.add(account.name);
        }
        return emails;
    }

    /**
     * The first Google account's address, else the first other address; null when there is none.
     */
    public static String getDefaultEmailAddress() {
        List<String> emails = getEmailAddresses();
        return emails.isEmpty() ? null : emails.get(0);
    }
}
