/*
 * Holds a search text, empty by default; clear resets it to empty.
 */
package com.quadatia.filemanager.common;

/**
 * The text of a search over the listed entries.
 */
public class SearchQuery {
    private String text = "";

    public void clear() {
        text = "";
    }
}
