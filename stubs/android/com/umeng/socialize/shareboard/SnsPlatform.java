// Stands in for Umeng's SnsPlatform (not served): one button of the share board.
package com.umeng.socialize.shareboard;

public class SnsPlatform {
    public final String mShowWord;
    public final String mKeyword;

    public SnsPlatform(String showWord, String keyword) {
        mShowWord = showWord;
        mKeyword = keyword;
    }
}
