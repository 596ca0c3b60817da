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
     * Returns the index of the first stored filter whose path equals pFilePath, or -1.
     */
    public int getFilter(String pFilePath) {
        try {
            for(int i=0; i < size(); i++) {
                if (get(i).getFilePath().equals(pFilePath)) {
                    return i;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return -1;
    }

    /**
     * A path counts as filtered when it is a stored filter path or lies below one, so a filter
     * covers everything below it.
     */
    public boolean isFiltered(String pFilePath) {
        try {
            for(int i=0; i < size(); i++) {
                if (pFilePath.equals(get(i).getFilePath()) || pFilePath.startsWith(get(i).getFilePath() + "/")) {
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
