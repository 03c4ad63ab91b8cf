/*
 * Holds one event's settings in private fields that are exposed only through getters. The class
 * has no setters. With either constructor, use_old_timeslip_collection, scorer_email, hide_map,
 * hide_from_manager, scorer_password, max_ta, min_ta, help_line, ta_increments and great_race keep
 * their defaults of false, zero or null.
 */
package com.bridelor.rallymaster;

public class Event {

    private String name;
    private long ncp;                               //Number of Checkpoints
    private long max_score;                         //Max score
    private long precheck_offset;
    private String pw;
    private boolean open;
    private long ncars;                             //Number of entrants
    private boolean share_timeslips;
    private String reg_password;                    //Password to use registration
    private boolean ten_hertz;
    private boolean use_old_timeslip_collection;    //Use the old/original timeslip collection
    private String scorer_email;                    //Email for scorer
    private boolean hide_map;                       //Hide the map
    private boolean hide_from_manager;
    private String scorer_password;                 //Scorer Password
    private long max_ta;                            //Max TA time
    private long min_ta;                            //Min TA time
    private String help_line;
    private int ta_increments;
    private boolean great_race;

    public Event() {
    }

    /**
     * Fills only ten of the twenty fields, and the parameter order (reg_password before
     * share_timeslips) differs from the field order, so arguments must follow this signature.
     */
    public Event(String name, long ncp, long max_score, long precheck_offset, String pw, Boolean open, long ncars, String reg_password, boolean share_timeslips, boolean ten_hertz) {
        this.name = name;
        this.ncp = ncp;
        this.max_score = max_score;
        this.precheck_offset = precheck_offset;
        this.pw = pw;
        // open is a boxed Boolean unboxed into a primitive field, so passing null throws
        // NullPointerException here.
        this.open = open;
        this.ncars = ncars;
        this.reg_password = reg_password;
        this.share_timeslips = share_timeslips;
        this.ten_hertz = ten_hertz;
    }

    //Accessors
    public String getname() {
        return name;
    }

    public long getncp() {
        return ncp;
    }

    public long getMax_score() {
        return max_score;
    }

    public long getprecheck_offset() {
        return precheck_offset;
    }

    public String getpw() {
        return pw;
    }

    public boolean getopen() {
        return open;
    }

    public long getncars() {
        return ncars;
    }

    public String getreg_password() {
        return reg_password;
    }

    public boolean getshare_timeslips() {
        return share_timeslips;
    }

    public boolean getten_hertz() {
        return ten_hertz;
    }

    /**
     * Neither constructor sets this field, so an Event built in this class always returns false.
     */
    public boolean getuse_old_timeslip_collection() {
        return use_old_timeslip_collection;
    }

    public String getscorer_email() {
        return scorer_email;
    }

    /**
     * Like min_ta, this is never set by a constructor and is 0 unless the field is populated some
     * other way.
     */
    public long getmax_ta() {
        return max_ta;
    }

    public String getHelp_line() {
        return help_line;
    }

    public String getscorer_password() {
        return scorer_password;
    }

    public boolean gethide_map() {
        return hide_map;
    }

    public boolean gethide_from_manager() {
        return hide_from_manager;
    }

    public long getmin_ta() {
        return min_ta;
    }

    /**
     * Returns 0 for any Event created through the constructors shown, since ta_increments is not
     * among their parameters.
     */
    public int getta_increments() {
        return ta_increments;
    }

    public boolean getgreat_race() {
        return great_race;
    }
}
