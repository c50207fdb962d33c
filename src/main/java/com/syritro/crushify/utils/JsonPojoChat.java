package com.syritro.crushify.utils;

import org.json.JSONObject;

/**
 * One friend row of the chat and followers lists: the user object from the server and its unread
 * status ("1" unread, "0" read).
 */
public class JsonPojoChat {
    private JSONObject jsonObject;
    /**
     * Starts as read, so a row whose status is never set shows as read.
     */
    private String status = "0";

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
