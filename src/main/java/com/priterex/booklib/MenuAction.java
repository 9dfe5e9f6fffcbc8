/*
 * Lists every action a menu entry can trigger, from reading and searching to downloads, bookmarks
 * and navigation.
 */
package com.priterex.booklib;

enum MenuAction {
    INDEX, READ, TOOLS, SEARCH, HELP, EXIT, HTML, SETTINGS, ABOUT,
    BOOK, APP, LECS, LECSUB, LECALPHA,
    DINDEX, MEDIADOWNLOADEDLIST, UPDATE, BOOKALPHA, BOOKSEIR, GOTO
    , LASTREAD, BOOKMARK, APPLIB, DUMMY, DTOCSEIR, APPPAGE
    , DMENU, READBOOK
}
