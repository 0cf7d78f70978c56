/*
 * Four sort orders over media Uris, each pairing a comparator with an ascending flag. isByDate
 * tells date orders from title orders by the comparator's class. Title order collates the last
 * path segment in the default locale, and date order compares file modification times. Each
 * comparator stores +1 or -1 and multiplies its result by it, so a descending order is the
 * ascending one negated.
 */
package com.selvaria.browser;

import android.net.Uri;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public enum FileSortType {

    DATE_DESCENDING(new DateComparator(false), false),
    DATE_ASCENDING(new DateComparator(true), true),
    TITLE_DESCENDING(new TitleComparator(false), false),
    TITLE_ASCENDING(new TitleComparator(true), true);

    private final Comparator<Uri> mComparator;
    private final boolean mAscending;

    FileSortType(Comparator<Uri> comparator, boolean ascending){
        mAscending = ascending;
        mComparator = comparator;
    }

    public Comparator<Uri> getComparator(){
        return mComparator;
    }

    public boolean isByDate(){
        return mComparator instanceof DateComparator;
    }

    public boolean isAscending(){
        return mAscending;
    }

    private static class TitleComparator implements Comparator<Uri>{

        private int mAscending;

        TitleComparator(boolean ascending){
            if(ascending){
                mAscending = 1;
            }
            else{
                mAscending = -1;
            }
        }

        @Override
        public int compare(Uri uri, Uri compared) {
            // The Collator is fetched on every call with the current default locale, so the order
            // follows locale changes.
            Collator collator = Collator.getInstance(Locale.getDefault());
            String uriLastSegment = uri.getLastPathSegment();
            String comparedLastSegment = compared.getLastPathSegment();
            return collator.compare(uriLastSegment, comparedLastSegment)*mAscending;
        }
    }

    private static class DateComparator implements Comparator<Uri>{

        private int mAscending;

        DateComparator(boolean ascending){
            if(ascending){
                mAscending = 1;
            }
            else{
                mAscending = -1;
            }
        }

        @Override
        public int compare(Uri uri, Uri compared) {
            // Stays 0 when either Uri is null or either file is missing, so such items compare
            // equal to everything. Example: with the first file newer, ascending gives 1 and
            // descending gives -1.
            int comparison = 0;
            if(uri != null && compared != null){
                // The Uri's path is used directly as a file path; requireNonNull throws if the Uri
                // has no path.
                File uriFile = new File(Objects.requireNonNull(uri.getPath()));
                File comparedFile = new File(Objects.requireNonNull(compared.getPath()));
                if(uriFile.exists() && comparedFile .exists()){
                    if ( uriFile.lastModified() > comparedFile.lastModified() ) {
                        comparison = 1;
                    } else if ( uriFile.lastModified() < comparedFile.lastModified() ) {
                        comparison = -1;
                    }
                    comparison *= mAscending;
                }
            }
            return comparison;
        }
    }
}
