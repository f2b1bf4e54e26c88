/*
 * Keeps a map from an SSID-like key to a camera password in the app's default SharedPreferences,
 * stored as a string set whose entries read "key,password". Each read parses the whole set into a
 * fresh HashMap, and each write rebuilds the set from a map and saves it. So putPassword is a
 * read, modify and write of the full store, and a repeated key replaces the earlier password.
 */
package com.torterex.wsdk.domain.camera.connection.wifipair;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class Hero4PasswordProvider {
    private static final String PREF_KEY_HERO_4_PASSWORDS = "pref_key_hero_4_passwords";

    private SharedPreferences mPreferences;

    public Hero4PasswordProvider(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        HashMap<String, String> parsed= parsePasswordStore();

        Set<Entry<String, String>> entries = parsed.entrySet();
        Iterator it = entries.iterator();

        while (it.hasNext()) {
            HashMap.Entry pairs = (Entry)it.next();
        }
    }

    //Wrappers
    public void putPassword(String ssid, String password) {
        HashMap<String, String> store = parsePasswordStore();
        store.put(ssid, password);

        writePasswordStore(store);
    }

    public String getPassword(String ssid) {
        HashMap<String, String> store = parsePasswordStore();

        return store.get(ssid);
    }

    public HashMap<String, String> parsePasswordStore() {
        HashMap<String, String> store = new HashMap<>();

        Set<String> tempStore;
        // An absent preference yields an empty set, so a fresh install parses to an empty map and
        // getPassword returns null.
        tempStore = mPreferences.getStringSet(PREF_KEY_HERO_4_PASSWORDS, new HashSet<String>());

        Iterator<String> it = tempStore.iterator();
        while (it.hasNext()) {
            String temp = it.next();

            // Limit 2 splits at the first comma only, so "cam,pa,ss" gives key "cam" and password
            // "pa,ss". An entry with no comma is dropped.
            String[] elements = temp.split(",", 2);
            if (elements.length == 2) store.put(elements[0], elements[1]);
        }

        return store;
    }

    private void writePasswordStore(HashMap<String, String> store) {
        Set<String> tempStore = new HashSet<String>();

        Set<Entry<String, String>> entries = store.entrySet();
        Iterator<Map.Entry<String, String>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            tempStore.add(pairs.getKey()+","+pairs.getValue());
        }

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        mPreferences.edit().putStringSet(PREF_KEY_HERO_4_PASSWORDS, tempStore).apply();
    }
}
