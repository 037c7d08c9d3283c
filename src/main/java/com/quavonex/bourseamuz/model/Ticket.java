package com.quavonex.bourseamuz.model;

/**
 * A support ticket, or one message of a ticket. Support's messages carry the user name "Admin".
 * childId and stateOpen come with every row but are not kept.
 */
public class Ticket {

    private String id, userName, title, des, sal, state;

    public Ticket(String id, String userName, String title, String des, String sal, String state, String childId, String stateOpen) {
        this.id = id;
        this.userName = userName;
        this.title = title;
        this.des = des;
        this.sal = sal;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    // "T" while the ticket is open
    public String getState() {
        return state;
    }

    public String getSenderRole() {
        return userName;
    }

    public String getTime() {
        return sal;
    }

    public String getDescription() {
        return des;
    }
}
