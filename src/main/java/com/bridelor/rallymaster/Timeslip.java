/*
 * Holds one car's timeslip for one leg as a Firestore-mapped record, with public fields, a
 * no-argument constructor for toObject and a getter for each field. The full constructor sets
 * every public field. RegisterCarV2 deletes records of this kind under ids of the form leg-car in
 * an event's Timeslips collection.
 */
package com.bridelor.rallymaster;

public class Timeslip {

    public long  intime;
    public long  outtime;
    public long  due;
    public long ideal;
    public long delta;
    public long ta;
    public long sc;
    public String earlylate;
    public long leg;
    public long car;


    /**
     * This private earlyLate is a separate field from the public earlylate. The constructor never
     * sets it, and only getearlyLate2 returns it.
     */
    private String earlyLate;
    public float fsc;


    public Timeslip() {
        // Needs an empty constructor for Firestore!
    }

    public Timeslip(long intime, long outtime, long due, long ideal, long delta, long ta,
                    long sc, String earlylate, long leg, long car, float fsc) {

        this.intime = intime;
        this.outtime = outtime;
        this.due = due;
        this.ideal = ideal;
        this.delta = delta;
        this.ta = ta;
        this.sc = sc;
        this.earlylate = earlylate;
        this.leg = leg;
        this.car = car;
        this.fsc=fsc;


    }


    // All getter methods
    public long getintime() {
        return intime;
    }

    public long getouttime() {
        return outtime;
    }

    public long getdue() {
        return due;
    }

    public long getideal() {
        return ideal;
    }

    public long getdelta() {
        return delta;
    }

    public long getta() {
        return ta;
    }

    public long getsc() {
        return sc;
    }

    public String getearlylate() {
        return earlylate;
    }

    public long getleg() {
        return leg;
    }

    public long getcar() {
        return car;
    }

    public float getfsc() { return fsc; }

    public String getearlyLate2() { return earlyLate; }



}
