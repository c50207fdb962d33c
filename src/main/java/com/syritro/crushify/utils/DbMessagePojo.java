package com.syritro.crushify.utils;

/**
 * One chat message as stored in a friend's database: attachstr is "none" for text, "yes" for a
 * picture URL and "yes3gp" for a voice message URL; createdat is UTC "yyyy-MM-dd HH:mm:ss".
 */
public class DbMessagePojo {
    /**
     * Every field, ids and the timestamp included, is kept as a plain string. Nothing here parses
     * or checks it, and id and touser can only be set.
     */
    private String id;
    private String message;
    private String attachstr;
    private String fromuser;
    private String touser;
    private String createdat;

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAttachstr() {
        return attachstr;
    }

    public void setAttachstr(String attachstr) {
        this.attachstr = attachstr;
    }

    public String getFromuser() {
        return fromuser;
    }

    public void setFromuser(String fromuser) {
        this.fromuser = fromuser;
    }

    public void setTouser(String touser) {
        this.touser = touser;
    }

    public String getCreatedat() {
        return createdat;
    }

    public void setCreatedat(String createdat) {
        this.createdat = createdat;
    }
}
