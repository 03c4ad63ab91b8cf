/*
 * Holds the data for one checkpoint as public fields that can be read directly or through the
 * matching getters. It can be filled field by field after the empty constructor, or all at once
 * with the fifteen-argument constructor.
 */
package com.bridelor.rallymaster;

public class Checkpoint {
    public int leg;
    public double lat;
    public double longitude;
    public long ideal;
    public long tod;
    public int control_type;
    public int scoring_type;
    public String critique;
    public long open_time;
    public long close_time;
    public boolean dscp;
    public int bearing;
    public boolean discarded;
    public int cp_max_score;
    public int points;

    /**
     * Leaves numbers at zero, booleans false and critique null until the fields are assigned.
     */
    public Checkpoint() {
    }

    /**
     * Arguments are taken purely by position, and several neighbours share a type (ideal, tod,
     * open_time and close_time are all long), so swapping two of them still compiles but stores
     * the wrong values.
     */
    public Checkpoint(int Leg, double Lat, double Longitude, long Ideal, long Tod, int Control_type,
                      int Scoring_type, String Critique, long Open_time, long Close_time, boolean DSCP, int Bearing, boolean Discarded, int CP_max_score, int Points) {
        this.leg = Leg;
        this.lat = Lat;
        this.longitude = Longitude;
        this.ideal = Ideal;
        this.tod = Tod;
        this.control_type = Control_type;
        this.scoring_type = Scoring_type;
        this.critique = Critique;
        this.open_time = Open_time;
        this.close_time = Close_time;
        this.dscp = DSCP;
        this.bearing = Bearing;
        this.discarded = Discarded;
        this.cp_max_score = CP_max_score;
        this.points = Points;
    }

    //Accessors
    public double getleg() {
        return leg;
    }

    public double getlat() {
        return lat;
    }

    public double getlongitude() {
        return longitude;
    }

    public long getideal() {
        return ideal;
    }

    public long gettod() {
        return tod;
    }

    public int getcontrol_type() {
        return control_type;
    }

    public int getScoring_type() {
        return scoring_type;
    }

    public String getCritique() {
        return critique;
    }

    public long getopen_time() {
        return open_time;
    }

    public long getclose_time() {
        return close_time;
    }

    public boolean getdscp() {
        return dscp;
    }

    public int getbearing() {
        return bearing;
    }

    public boolean getdiscarded() {
        return discarded;
    }

    public int getcp_max_score() {
        return cp_max_score;
    }

    public int getpoints() {
        return points;
    }
}
