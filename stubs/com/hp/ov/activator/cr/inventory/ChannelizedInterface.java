// Stand-in for the activation platform's channelized interface helper (the platform is not part of
// this project): only the timeslot list reading that the parsers call.
package com.hp.ov.activator.cr.inventory;

import java.util.ArrayList;
import java.util.List;

public class ChannelizedInterface {

    /**
     * One element per timeslot of a comma separated list of numbers and ranges, e.g. "1-4,6" gives
     * 1, 2, 3, 4 and 6.
     */
    public static Integer[] getTimeslots(String timeslots) {
        List<Integer> slots = new ArrayList<>();
        for (String part : timeslots.split(",")) {
            String[] range = part.split("-");
            int from = Integer.parseInt(range[0].trim());
            int to = range.length > 1 ? Integer.parseInt(range[1].trim()) : from;
            for (int i = from; i <= to; i++) {
                slots.add(i);
            }
        }
        return slots.toArray(new Integer[0]);
    }
}
