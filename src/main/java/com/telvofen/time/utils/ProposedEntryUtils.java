/*
 * Turns a flat list of proposed time entries into a two- or three-level TreeNode tree for display.
 * Entries are first bucketed into threads by event group; each thread gets a client assignment,
 * then threads are bucketed into groups according to the grouping preference (client, matter, type
 * or time). Single-entry threads hang directly under their group, while larger threads get their
 * own section node; thread and group totals are summed along the way. The finished tree is sorted
 * recursively by date or by text. Smaller helpers check for gap-only lists, mark selected entries
 * and count captured intervals.
 */
package com.telvofen.time.utils;

import android.content.Context;
import android.text.TextUtils;

import com.telvofen.time.core.model.ClientAssignment;
import com.telvofen.time.core.model.ComparableByDate;
import com.telvofen.time.core.model.ComparableByString;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.event.CaptureGroupingUpdated;
import com.telvofen.time.ui.model.NameDisplay;
import com.telvofen.time.ui.view.capture.tree.viewholder.CaptureGroup;
import com.telvofen.time.ui.view.capture.tree.viewholder.CaptureThread;
import com.telvofen.time.ui.view.capture.tree.viewholder.HeaderRenderer;
import com.telvofen.time.ui.view.capture.tree.viewholder.SectionRenderer;
import com.telvofen.time.ui.view.capture.tree.viewholder.ValueRenderer;
import com.unnamed.b.atv.model.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ProposedEntryUtils {

    /**
     * Orders by string value, case-insensitively, with null treated as empty. Any value containing
     * the noClient text sorts after values without it; e.g. with "beta" and a value containing
     * noClient, the latter comes second whatever its letters.
     */
    private static Comparator<ComparableByString> comparableByStringComparator = new Comparator<ComparableByString>() {

        @Override
        public int compare(ComparableByString lhs, ComparableByString rhs) {
            String lhsS = lhs.getStringValue();
            String rhsS = rhs.getStringValue();

            if (lhsS == null) {
                lhsS = "";
            }

            if (rhsS == null) {
                rhsS = "";
            }

            // If both sides contain noClient, they are ordered by the case-insensitive text below.
            if (lhsS.contains(noClient) && !rhsS.contains(noClient)) {
                return 1;
            }

            if (rhsS.contains(noClient) && !lhsS.contains(noClient)) {
                return -1;
            }

            return lhsS.toLowerCase().compareTo(rhsS.toLowerCase());
        }
    };

    /**
     * Orders by date, ascending, and pushes an entry with a null left date after the other one.
     */
    private static Comparator<ComparableByDate> comparableByDateComparator = new Comparator<ComparableByDate>() {

        @Override
        public int compare(ComparableByDate lhs, ComparableByDate rhs) {
            DateTime lhsDate = lhs.getDateTime();
            DateTime rhsDate = rhs.getDateTime();

            if (lhsDate == null) {
                return 1;
            }

            if (rhsDate == null) {
                return -1;
            }

            return lhsDate.compareTo(rhsDate);
        }
    };

    /**
     * Both texts are read once, during class initialization. The comparator above refers to
     * noClient only when compare runs, by which point the field is already set.
     */
    private static String noClient = TranslationService.getTranslation(Translations.NO_CLIENT);
    private static String noMatter = TranslationService.getTranslation(Translations.NO_MATTER);

    /**
     * Returns true only if every entry has event type 996; an empty list also returns true.
     */
    public static boolean gapsOnly(List<ProposedEntry> entries) {
        for (ProposedEntry entry : entries) {
            if (entry.getEventTypeId() != 996)
                return false;
        }
        return true;
    }

    public static TreeNode getProposedTree(Context context, PreferencesManager preferencesManager, List<ProposedEntry> allEntries) {
        CaptureGroupingUpdated.CaptureGroups groupingPreference = CaptureGroupingUpdated.CaptureGroups.of(preferencesManager.getCaptureGrouping());

        TreeNode tree = TreeNode.root();

        // A null or empty list returns an empty root node.
        if (allEntries != null && allEntries.size() > 0) {

            Map<String, CaptureThread> threads = new HashMap<String, CaptureThread>();
            Map<CaptureThread, List<ProposedEntry>> threadsMap = new HashMap<CaptureThread, List<ProposedEntry>>();
            for (ProposedEntry entry : allEntries) {

                // skip gaps entries
                if(entry.getEventTypeId() == 996 && groupingPreference != CaptureGroupingUpdated.CaptureGroups.TIME)
                    continue;

                String threadGroup = entry.getEventGroup();
                // The current time and the running thread count are added to the key so each gap
                // gets its own thread.
                if(entry.getEventTypeId() == 996)
                    threadGroup += new Date().getTime() + "_" + threads.size();
                // Non-gap entries that share an event group reuse one CaptureThread, so their
                // amounts and times accumulate on it.
                CaptureThread capturedThread = threads.get(threadGroup);

                if (capturedThread == null) {
                    capturedThread = new CaptureThread(threadGroup);
                    threads.put(threadGroup, capturedThread);
                }

                // Gap entries add nothing to the thread total, so a gap thread's total stays at
                // its starting value.
                if (entry.getEventTypeId() != 996) {
                    capturedThread.total += entry.getAmount();
                }

                // Every kept entry, gaps included, offers its most recent time; CaptureThread
                // decides which time it keeps. Under TIME grouping, getGroupValue later reads
                // recentTime from the thread.
                capturedThread.trySetRecentTime(entry.getMostRecentTime());

                // The key is the same CaptureThread instance held in threads, so entries of one
                // thread collect in one list.
                List<ProposedEntry> entriesList = threadsMap.get(capturedThread);
                if (entriesList == null) {
                    entriesList = new ArrayList<ProposedEntry>();
                    threadsMap.put(capturedThread, entriesList);
                }
                entriesList.add(entry);
            }

            // Must run before createTree, because getGroupValue reads thread.client to build
            // client and matter groups and to set the soft flag.
            assignNamesToThreads(context, threadsMap, preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.getId()));

            tree = createTree(context, preferencesManager, threadsMap);
        }

        return tree;
    }

    private static TreeNode createTree(Context context, PreferencesManager preferencesManager, Map<CaptureThread, List<ProposedEntry>> threads) {
        CaptureGroupingUpdated.CaptureGroups groupingPreference = CaptureGroupingUpdated.CaptureGroups.of(preferencesManager.getCaptureGrouping());

        TreeNode treeRoot = TreeNode.root();

        Map<CaptureGroup, List<CaptureThread>> groups = new HashMap<CaptureGroup, List<CaptureThread>>();

        for (Map.Entry<CaptureThread, List<ProposedEntry>> entry : threads.entrySet()) {
            // A new CaptureGroup is built for every thread. Threads end up sharing one list only
            // when CaptureGroup's equals and hashCode treat their groups as equal.
            CaptureGroup capturedGroup = getGroupValue(context, entry.getKey(), entry.getValue(), groupingPreference);

            List<CaptureThread> capturedThreads = groups.get(capturedGroup);

            if (capturedThreads == null) {
                capturedThreads = new ArrayList<CaptureThread>();
            }

            capturedThreads.add(entry.getKey());

            // The put is needed for a newly created list; for an existing list, it simply stores
            // the same list again.
            groups.put(capturedGroup, capturedThreads);
        }

        for (Map.Entry<CaptureGroup, List<CaptureThread>> entry : groups.entrySet()) {
            CaptureGroup group = entry.getKey();

            // The map key is the group instance that was inserted first for that value. Totals
            // from all of its threads are added to that instance, which is also the node's value.
            TreeNode groupNode = new TreeNode(group);
            groupNode.setViewHolder(new HeaderRenderer(context, preferencesManager));

            for (CaptureThread thread : entry.getValue()) {
                List<ProposedEntry> entries = threads.get(thread);

                // A thread holding exactly one entry skips the section level, so its entry sits
                // directly under the group header.
                if(entries.size() == 1){

                    TreeNode entryNode = new TreeNode(entries.get(0));
                    entryNode.setViewHolder(new ValueRenderer(context));
                    groupNode.addChild(entryNode);

                    group.total += thread.total;

                    continue;
                }

                TreeNode threadNode = new TreeNode(thread);
                threadNode.setViewHolder(new SectionRenderer(context));

                for (ProposedEntry singleLeaf : entries) {
                    TreeNode entryNode = new TreeNode(singleLeaf);
                    entryNode.setViewHolder(new ValueRenderer(context));
                    threadNode.addChild(entryNode);
                }

                groupNode.addChild(threadNode);
                group.total += thread.total;
            }

            treeRoot.addChild(groupNode);
        }

        // The same comparator is applied at every level. TIME grouping sorts by date; all other
        // groupings sort by text.
        sortNodes(treeRoot, groupingPreference == CaptureGroupingUpdated.CaptureGroups.TIME ? comparableByDateComparator : comparableByStringComparator);

        return treeRoot;
    }

    private static void sortNodes(TreeNode node, Comparator comparator) {
        Collections.sort(node.getChildren(), comparator);

        for (TreeNode n : node.getChildren()) {
            sortNodes(n, comparator);
        }
    }

    /**
     * Builds the grouping key and label for one thread. The try blocks catch any exception,
     * including a null thread.client, and fall back to the noClient or noMatter labels.
     */
    private static CaptureGroup getGroupValue(Context context, CaptureThread thread, List<ProposedEntry> leaves, CaptureGroupingUpdated.CaptureGroups grouping) {
        CaptureGroup group = new CaptureGroup();

        switch (grouping) {
            case CLIENT:
                try {
                    group.text = thread.client.getClientName();
                    if (TextUtils.isEmpty(group.text)) {
                        group.setSameValue(noClient);
                    }

                    // The hash value is the client identifier when a client object is present.
                    // Otherwise it is the label, so unnamed clients without an object fall
                    // together under the noClient label.
                    if(thread.client.getClient() != null) {
                        group.valueForHashCode = thread.client.getClient().getIdentifier();
                    }
                    else{
                        group.valueForHashCode = group.text;
                    }

                } catch (Exception e) {
                    group.setSameValue(noClient);
                }

                break;

            case MATTER:
                try {
                    String clientName = thread.client.getClientName();

                    if (TextUtils.isEmpty(clientName)) {
                        clientName = noClient;
                    }

                    String matterName = thread.client.getMatterName();
                    if (TextUtils.isEmpty(matterName)) {
                        matterName = noMatter;
                    }

                    // For example, matter "M1" with an empty client name gives "M1 / " followed by
                    // the noClient text.
                    group.text = matterName + " / " + clientName;

                    // The identifier is taken from the matter if present, otherwise from the
                    // client, otherwise from the label. So two threads with the same matter share
                    // a group even if their labels differ.
                    if(thread.client.getMatter() != null) {
                        group.valueForHashCode = thread.client.getMatter().getIdentifier();
                    }
                    else{
                        if(thread.client.getClient() != null) {
                            group.valueForHashCode = thread.client.getClient().getIdentifier();
                        }
                        else{
                            group.valueForHashCode = group.text;
                        }
                    }

                } catch (Exception e) {
                    group.setSameValue(noMatter + " / " + noClient);
                }
                break;

            case TYPE:
                group.setSameValue(thread.getEventName());
                break;

            case TIME:
                // Groups threads by the hour of the start time of their most recent time; the
                // DateTime is also stored so that the date comparator can sort these groups.
                DateTime dateTime = thread.recentTime.getStartTime();
                String hourString = DateUtils.getHoursOnly(context, dateTime);
                group.date = dateTime;
                group.setSameValue(hourString);
                break;
        }

        // Applies under every grouping: a group is marked soft when its deciding thread has an
        // assignment that is not a hard client. Thread and group both have to come from the same
        // map entry for this.
        ClientAssignment clientAssignment = thread.client;
        if (clientAssignment != null && !clientAssignment.isHardClient()) {
            group.soft = true;
        }

        return group;
    }

    private static void assignNamesToThreads(Context context, Map<CaptureThread, List<ProposedEntry>> threads, int nameDisplay) {
        for (Map.Entry<CaptureThread, List<ProposedEntry>> thread : threads.entrySet()) {
            List<ProposedEntry> leaves = thread.getValue();

            // Makes one service call per thread, passing all of that thread's entries and the name
            // display setting.
            ClientAssignment clientAssignment = ServiceManager.getProposedEntryService().getClientAssignmentForThread(context, leaves, nameDisplay);

            CaptureThread cThread = thread.getKey();
            cThread.client = clientAssignment;
        }
    }

    /**
     * Walks every descendant depth-first and marks each ProposedEntry node whose id is in ids.
     * Nodes that are already selected are never cleared.
     */
    public static void selectProposedEntries(List<String> ids, TreeNode node) {

        for (TreeNode child : node.getChildren()) {
            if (child.getValue() != null && child.getValue() instanceof ProposedEntry) {
                if (ids.contains(((ProposedEntry) child.getValue()).getId())) {
                    child.setSelected(true);
                }
            }
            selectProposedEntries(ids, child);
        }
    }

    /**
     * Sums the sizes of each entry's captured-time list; an empty list gives 0.
     */
    public static int getTotalIntervals(List<ProposedEntry> entries) {
        int totalIntervals = 0;

        for(ProposedEntry entry : entries){
            totalIntervals += entry.getCapturedTimes().size();
        }

        return totalIntervals;
    }
}
