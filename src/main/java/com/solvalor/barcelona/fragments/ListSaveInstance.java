package com.solvalor.barcelona.fragments;

import android.os.Parcelable;

/*
 * A saved list state. The shared instance (getInstance) is kept when switching between fragments;
 * an index with a list of its own makes its own instance.
 */
public class ListSaveInstance {
    /**
     * Created eagerly and shared across the whole process, so the state outlives any fragment that
     * set it.
     */
    private static ListSaveInstance listSaveInstance = new ListSaveInstance();
    private Parcelable listState;

    public static ListSaveInstance getInstance() {
        return listSaveInstance;
    }

    public Parcelable getListState() {
        return listState;
    }

    public void setListState(Parcelable state) {
        listState = state;
    }
}
