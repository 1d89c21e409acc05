package com.renlenix.quotepedia.database;

/**
 * Enum for the quote type.  
 * 
 * STARRED - this is the type to put a quote you like in a list (starred list)
 * HISTORY - this is the type for quotes that have been viewed.
 *  
 **/
public enum QuoteType {
        /**
         * These names are stored as text in the type column. Renaming one breaks existing rows.
         */
        STARRED, HISTORY
}
