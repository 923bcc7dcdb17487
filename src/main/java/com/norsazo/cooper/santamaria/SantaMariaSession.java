package com.norsazo.cooper.santamaria;

/**
 * A session on the account service and, once logged in, the user's scrapbook.
 */
public class SantaMariaSession {
    public final String sessionId;
    /**
     * Both fields are final: a session never changes after it is made.
     */
    public final String scrapbookId;

    public SantaMariaSession(String sessionId, String scrapbookId) {
        this.sessionId = sessionId;
        this.scrapbookId = scrapbookId;
    }
}
