/*
 * Carries a list of proposed entries, stored as passed without copying, so the sender's later
 * changes show through the getter.
 */
package com.telvofen.time.ui.event;

import com.telvofen.time.core.model.entity.ProposedEntry;

import java.util.List;

public class AddProposedEntriesEvent {

    private List<ProposedEntry> proposedEntries;

    public AddProposedEntriesEvent(List<ProposedEntry> proposedEntries){
        this.proposedEntries = proposedEntries;
    }

    public List<ProposedEntry> getProposedEntries() {
        return proposedEntries;
    }

}
