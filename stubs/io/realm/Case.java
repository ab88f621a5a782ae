// Stand-in for Realm's string comparison setting (see Realm.java).
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
