/*
 * Static store that maps a conversation id to its set of phone numbers, persisted in a private
 * SharedPreferences file named after the class and opened during class initialization. Saving
 * replaces the whole set for that id and drops duplicate numbers. Reads return a new list in no
 * guaranteed order, or null when nothing was saved.
 */
package com.ixnenex.droidutils.phone;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationIdPhoneNumberProvider {

    private static SharedPreferences sharedPreferences =
            AppDelegateBase.getInstance().getSharedPreferences(ConversationIdPhoneNumberProvider.class.getSimpleName(),
                    Context.MODE_PRIVATE);

    private ConversationIdPhoneNumberProvider() {
    }

    public static List<String> getConversationPhoneNumbers(String conversationId) {
        final Set<String> numbersSet = sharedPreferences.getStringSet(conversationId, null);
        if (numbersSet == null) {
            return null;
        }
        // Sets returned by SharedPreferences must not be modified, so callers get a separate copy.
        return new ArrayList<String>(numbersSet);
    }

    public static void saveConversationPhoneNumbers(String conversationId, List<String> phoneNumbers) {
        final Set<String> phoneNumbersSet = new HashSet(phoneNumbers);
        sharedPreferences.edit().putStringSet(conversationId, phoneNumbersSet).commit();
    }

    public static void clear() {
        // Removes the mappings for every conversation, not just one.
        sharedPreferences.edit().clear().commit();
    }
}
