/*
 * Meeting summary: host id, member count and live and locked flags.
 */
package com.privelor.model;

public class Meeting {
    public long id;
    public String name;
    public long hostId;
    public int members;
    public boolean live;
    public boolean locked;
}
