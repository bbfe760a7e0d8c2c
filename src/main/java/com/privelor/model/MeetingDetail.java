/*
 * Meeting with its host id and the full list of member users.
 */
package com.privelor.model;

import java.util.List;

public class MeetingDetail {
    public long id;
    public String name;
    public long hostId;
    public List<User> members;
}
