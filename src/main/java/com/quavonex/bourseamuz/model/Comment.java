package com.quavonex.bourseamuz.model;

/**
 * A user's comment on a lesson category, with support's answer when there is one. The two
 * fields between name and desAdmin are always sent empty, and they and the id are not kept.
 */
public class Comment {

    private String des, sal, name, desAdmin;

    public Comment(String id, String des, String sal, String name, String unused1, String unused2, String desAdmin) {
        this.des = des;
        this.sal = sal;
        this.name = name;
        this.desAdmin = desAdmin;
    }

    public String getDes() {
        return des;
    }

    public String getSal() {
        return sal;
    }

    public String getName() {
        return name;
    }

    public String getDesAdmin() {
        return desAdmin;
    }
}
