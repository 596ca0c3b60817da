package com.telsarix.storageanalyser.utils;

import android.util.Log;

import java.util.ArrayList;

public class FilterList extends ArrayList<Filter> {

    static String TAG = "FilterList";
    private Boolean mAreActive = false;
    
    public Boolean areActive() {
        return mAreActive;
    }

    public void setAreActive(Boolean areActive) {
        this.mAreActive = areActive;
    }


    /**
     * Returns the index of the first stored filter whose path matches pFilePath as a regular
     * expression, or -1. An invalid pattern is logged and also gives -1.
     */
    public int getFilter(String pFilePath) {
        try {
            for(int i=0; i < size(); i++) {
                if (get(i).getFilePath().matches(pFilePath)) {
                    return i;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return -1;
    }

    /**
     * A path counts as filtered when it starts with any stored filter path, so a filter covers
     * everything below it.
     */
    public boolean isFiltered(String pFilePath) {
        try {
            for(int i=0; i < size(); i++) {
                if (pFilePath.startsWith(get(i).getFilePath())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return false;
    }

    @Override
    public boolean add(Filter filterToAdd) {

        // A filter whose path is already present is not added, and the call returns false.
        if (getFilter(filterToAdd.getFilePath()) < 0) {
            return super.add(filterToAdd);
        } else {
            return false;
        }

    }

}
