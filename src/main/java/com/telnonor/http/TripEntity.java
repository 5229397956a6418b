/*
 * Plain public-field holder for a trip, with no logic or validation. Dates are longs; counts,
 * duration and distance are ints. TripInfoEntity extends it with a signup list.
 */
package com.telnonor.http;

public class TripEntity {

    public long trip_id;
    public String trip_creator;
    public String trip_creator_icon;
    public String trip_creator_nicename;
    public int trip_duration;
    public int trip_km;
    public long start_date;
    public long end_date;
    public int thumbs_up;
    public int page_view;
    public int plan_user_num;
    public int plan_car_num;
    public String trip_status;
    public String start_place;
    public String end_place;
    public String trip_desc;
    public String trip_scene;
    public int trip_msg_num;
    public String trip_path;
	public String trip_title;
	public String trip_creator_name;
	public String trip_purpose;
}
