/*
 * Realm record holding only a mount id, which ties it to the Station with the same mountId. No
 * other station data is copied into it.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A favorite, by the station's mountId.
 */
public class FavoriteStation extends RealmObject {
    private String mountId;

    public FavoriteStation(String mountId) {
        this.mountId = mountId;
    }

    public String getMountId() {
        return mountId;
    }
}
