/*
 * Carries a narrative with a code, ADD (0) or MODIFY (1); setNarrative can replace the narrative
 * later, but the code cannot change.
 */
package com.telvofen.time.ui.event;

import com.telvofen.time.core.model.entity.Narrative;

public class AddNarrativeEvent extends CodeEvent{
    static public int ADD = 0;
    static public int MODIFY = 1;

    private Narrative narrative;
    
    public AddNarrativeEvent(int code, Narrative narrative) {
        super(code);
        this.narrative = narrative;
    }

    public Narrative getNarrative() {
        return narrative;
    }

    public void setNarrative(Narrative narrative) {
        this.narrative = narrative;
    }
}
