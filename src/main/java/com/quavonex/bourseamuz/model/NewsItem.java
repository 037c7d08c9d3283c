package com.quavonex.bourseamuz.model;

/**
 * One category row. level is the number of the section the row belongs to, childs the JSON array
 * text of its sub-categories ("" or "[]" when it has none) and headerTitle, when not empty, the
 * title of the section that starts at this row. flag is not kept.
 */
public class NewsItem {

    private String id, title, needAcc, childs, des, headerTitle;
    private int level;

    public NewsItem(String id, String title, int level, String needAcc, String childs, String flag, String des, String headerTitle) {
        this.id = id;
        this.title = title;
        this.level = level;
        this.needAcc = needAcc;
        this.childs = childs;
        this.des = des;
        this.headerTitle = headerTitle;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getLevel() {
        return level;
    }

    public String getNeedAcc() {
        return needAcc;
    }

    public String getChilds() {
        return childs;
    }

    public String getDes() {
        return des;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }
}
