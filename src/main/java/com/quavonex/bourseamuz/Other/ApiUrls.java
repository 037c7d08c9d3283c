package com.quavonex.bourseamuz.Other;

/**
 * Builds the backend's addresses from the one base address in R.string.wsb. AppConfig.apiPath and
 * the action are appended to them.
 */
public class ApiUrls {

    private final String wsb;

    public ApiUrls(String wsb) {
        this.wsb = wsb;
    }

    // The splash screen logs in on the users address
    public String getBaseUrl() {
        return usersUrl();
    }

    public String usersUrl() {
        return wsb + "users/";
    }

    public String catsUrl() {
        return wsb + "cats/";
    }

    public String ticketUrl() {
        return wsb + "tickets/";
    }
}
