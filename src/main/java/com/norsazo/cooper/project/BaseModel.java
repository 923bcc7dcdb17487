package com.norsazo.cooper.project;

import java.util.Comparator;
import java.util.Date;

/**
 * What projects and surfaces share: the local row id, the id the project service gave them, the
 * modification dates that synchronization compares, the soft-deletion mark and the selection in
 * the lists.
 */
public abstract class BaseModel {

    /**
     * Most recently modified first; items without a date go last.
     */
    public static final Comparator<BaseModel> LAST_MODIFIED_DATE_ORDERING = new Comparator<BaseModel>() {
        // Both dates present: later first. For example, 12:00, 10:00, then an item with no date.
        @Override
        public int compare(BaseModel first, BaseModel second) {
            Date firstDate = first.getLastModifiedDate();
            Date secondDate = second.getLastModifiedDate();
            if (firstDate == null || secondDate == null) {
                // Two null dates compare as equal. A single null sorts after the dated item.
                return firstDate == secondDate ? 0 : (firstDate == null ? 1 : -1);
            }
            return secondDate.compareTo(firstDate);
        }
    };

    private long id;
    /**
     * A Long so that it can be null, meaning no id from the project service.
     */
    private Long serverId;
    private Date lastModifiedDate;
    private Date serverLastModifiedDate;
    private boolean markedForDeletion;
    private boolean selected;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public Date getServerLastModifiedDate() {
        return serverLastModifiedDate;
    }

    public void setServerLastModifiedDate(Date serverLastModifiedDate) {
        this.serverLastModifiedDate = serverLastModifiedDate;
    }

    public boolean isMarkedForDeletion() {
        return markedForDeletion;
    }

    public void setMarkedForDeletion(boolean markedForDeletion) {
        this.markedForDeletion = markedForDeletion;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
