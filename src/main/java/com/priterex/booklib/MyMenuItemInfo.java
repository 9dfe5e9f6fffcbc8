/*
 * Holds one menu entry: the action it triggers, its caption, description and icon, plus an
 * optional index, page name and key/value pair; media type defaults to TEXT.
 */
package com.priterex.booklib;

class MyMenuItemInfo {
    MediaTypes MediaType = MediaTypes.TEXT;
    int ItemIdx;
    String HtmlName;
    String Text;
    /**
     * Stays 0 when a constructor without an icon is used.
     */
    int IconResID = 0;
    MenuAction Action;
    String Desc;

    public MyMenuItemInfo() {
    }

    public MyMenuItemInfo(MenuAction Action, String Text, String Desc, int IconResID) {
        this.Action = Action;
        this.Text = Text;
        this.Desc = Desc;
        this.IconResID = IconResID;
    }

    public MyMenuItemInfo(MenuAction Action, String Text, String Desc, int IconResID, MediaTypes m) {
        this.Action = Action;
        this.Text = Text;
        this.Desc = Desc;
        this.IconResID = IconResID;
        this.MediaType = m;
    }

    private String Key;
    private String Val;

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        this.Key = key;
    }

    public String getVal() {
        return Val;
    }

    public void setVal(String val) {
        this.Val = val;
    }

    @Override
    public String toString() {
        return Text;
    }
}
