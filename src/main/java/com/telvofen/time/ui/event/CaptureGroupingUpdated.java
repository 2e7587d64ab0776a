/*
 * Holds a capture grouping picked by index, and its nested enum maps stored indexes onto the
 * groupings the settings allow. Indexes follow declaration order, CLIENT 0, MATTER 1, TYPE 2, TIME
 * 3, which allGroupings repeats. CLIENT and MATTER are allowed only when SettingsService says
 * captured entries contain clients and matters. safeIndex replaces a disallowed or out-of-range
 * index, and of resolves through it.
 */
package com.telvofen.time.ui.event;

import com.telvofen.time.core.settings.SettingsService;

import java.util.ArrayList;

public class CaptureGroupingUpdated {

    CaptureGroups group;

    /**
     * Uses values() directly, so aIndex must be 0 to 3; it is not passed through safeIndex.
     */
    public CaptureGroupingUpdated(int aIndex) {
        group = CaptureGroups.values()[aIndex];
    }

    public enum CaptureGroups {
        CLIENT("Clients"),
        MATTER("Matters"),
        TYPE("Type"),
        TIME("Time");

        public String label;

        CaptureGroups(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Returns values()[safeIndex(aIndex)], since allGroupings matches declaration order.
         */
        public static CaptureGroups of(int aIndex) {
            int safeIndex = safeIndex(aIndex);
            ArrayList<CaptureGroups> availableGroups = allGroupings();
            return availableGroups.get(safeIndex);
        }

        private static ArrayList<CaptureGroups> availableGroupings() {
            ArrayList<CaptureGroups> list = new ArrayList<>();
            if (SettingsService.capturedEntriesContainClientsAndMatters()) {
                list.add(CLIENT);
                list.add(MATTER);
            }

            list.add(TIME);
            list.add(TYPE);
            return list;
        }

        /**
         * Lists TYPE before TIME, the reverse of availableGroupings, so positions in this list
         * differ from the indexes above.
         */
        public static ArrayList<CaptureGroups> visibleGroupings() {
            ArrayList<CaptureGroups> list = new ArrayList<>();
            if (SettingsService.capturedEntriesContainClientsAndMatters()) {
                list.add(CLIENT);
                list.add(MATTER);
            }

            list.add(TYPE);
            list.add(TIME);
            return list;
        }

        private static ArrayList<CaptureGroups> allGroupings() {
            ArrayList<CaptureGroups> list = new ArrayList<>();
            list.add(CaptureGroups.CLIENT);
            list.add(CaptureGroups.MATTER);
            list.add(CaptureGroups.TYPE);
            list.add(CaptureGroups.TIME);
            return list;
        }

        /**
         * With clients and matters off, safeIndex(0) rejects CLIENT and returns indexOf(TIME),
         * which is 3. safeIndex(9) first becomes 0 and then also ends at 3. With clients and
         * matters on, safeIndex(9) is 0.
         */
        public static int safeIndex(int aIndex) {
            ArrayList<CaptureGroups> availableGroups = availableGroupings();
            int index = aIndex;
            boolean isAllow;
            if (index < 0 || index >= values().length) {
                index = 0;
            }

            isAllow = availableGroups.contains(values()[index]);

            if (!isAllow) {
                CaptureGroups firstSafe = availableGroups.get(0);
                index = indexOf(firstSafe);
            }

            return index;
        }

        public static int indexOf(CaptureGroups inElement) {
            ArrayList<CaptureGroups> availableGroups = allGroupings();
            return availableGroups.indexOf(inElement);
        }
    }
}
