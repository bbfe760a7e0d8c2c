/*
 * Plain data holder for one call: caller and callee ids, status and time strings.
 */
package com.privelor.model;

public class Call {
    public long id;
    public long callerId;
    public long calleeId;
    public String status;
    public String startedAt;
    public String endedAt;
    public User caller;
}
