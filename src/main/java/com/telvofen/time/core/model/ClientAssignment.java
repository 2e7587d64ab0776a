/*
 * Records which client, and optionally which matter and event, an item was matched to. The client,
 * its display name and the hard-client flag are fixed by the constructor, while the rest stays
 * mutable and starts as null, 0 or false.
 */
package com.telvofen.time.core.model;

import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.Matter;

public class ClientAssignment {

    private final Client client;
    /**
     * Kept apart from the client object, so the name shown need not come from the entity.
     */
    private final String clientName;
    private Matter matter;
    private final boolean isHardClient;
    /**
     * Independent of matter: setting one does not fill the other, so callers keep both in step.
     */
    private String matterName;
    private String eventName;
    private int eventType;
    /**
     * Starts false and changes only when setNotSingleWithinThread is called.
     */
    private boolean notSingleWithinThread;

    public ClientAssignment(Client client, String clientName, boolean isHardClient) {
        this.client = client;
        this.clientName = clientName;
        this.isHardClient = isHardClient;
    }

    public void setMatterName(String matter) { this.matterName = matter; }

    public String getMatterName() { return matterName; }

    public void setMatter(Matter matter) {
        this.matter = matter;
    }

    public Matter getMatter() { return matter; }

    public String getClientName() {
        return clientName;
    }

    public Client getClient() {
        return client;
    }

    public boolean isHardClient() {
        return isHardClient;
    }

    public boolean isNotSingleWithinThread() {
        return notSingleWithinThread;
    }

    public void setNotSingleWithinThread(boolean isNotSingleWithinThread) {
        notSingleWithinThread = isNotSingleWithinThread;
    }

    public int getEventType() { return eventType; }

    public void setEventType(int eventType) { this.eventType = eventType; }

    public String getEventName() { return eventName; }

    public void setEventName(String eventName) { this.eventName = eventName; }
}
