/*
 * Holds one car's registration as stored in an event's Registrations collection. RegisterCarV2
 * turns a fetched document into this type with toObject, which needs the empty constructor, and
 * reads it back through the getters; its writes go through a plain map instead. The eight-argument
 * constructor leaves appVersion, lastKnownLocation, lastKnownTime and phone at null or 0.
 */
package com.bridelor.rallymaster;

import com.google.firebase.firestore.GeoPoint;

public class Registration {

    private long carnumber;
    private String password;
    private String team;
    private String email;
    private String carclass;
    private boolean ready;
    private String device;
    private int start_order;
    private String appVersion;
    /**
     * RegisterCarV2 shows a stored location whose latitude is exactly 0 as None.
     */
    private GeoPoint lastKnownLocation;
    /**
     * Milliseconds as passed to Calendar.setTimeInMillis by RegisterCarV2, which shows a value of
     * 0 as None.
     */
    private long lastKnownTime;
    private String phone;

    public Registration() {
        // Needs an empty constructor for Firestore!

    }

    public Registration(long carnumber, String password, String team, String email,  String carclass, boolean ready, String device,  int start_order) {
        this.carnumber = carnumber;
        this.password = password;
        this.team = team;
        this.email = email;
        this.carclass = carclass;
        this.ready = ready;
        this.device = device;
        this.start_order =start_order;

    }

    // All getter methods
   public long getcarnumber() {
       return carnumber;
   }

   public String getpassword() {
       return password;
    }

   public String getteam() {
       return team;
   }

   public String getemail() {
       return email;
   }

   public  String getcarclass() {
       return carclass;
   }

   public boolean getready() {
       return ready;
   }

   public String getdevice() {
       return device;
   }
   public String getappVersion() { return appVersion; }
    public GeoPoint getLastKnownLocation() {  return lastKnownLocation; }

    public long getLastKnownTime() {
        return lastKnownTime;
   }
    public String getPhone() {
        return phone;
    }

    public int getstart_order() {
        return start_order;
    }
}
