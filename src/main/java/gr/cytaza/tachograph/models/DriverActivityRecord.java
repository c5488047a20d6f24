/*
 * Carries one activity row of a day as strings filled in through setters, and turns its end time
 * and its duration into minute counts through one shared parser, so both follow the same rules.
 */
package gr.cytaza.tachograph.models;

/**
 * One driver activity of a day, as the dashboard returns it: title and activity contain driving,
 * work, break or available; time is the end of the activity as "HH:mm" (up to "24:00") and
 * duration its length as "HH:MM". index is the day's position in the list of dates.
 */
public class DriverActivityRecord {
    private int index;
    private String title;
    private String activity;
    private String time;
    private String duration;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getActivity() {
        return this.activity;
    }

    public String getTime() {
        return this.time;
    }

    public String getDuration() {
        return this.duration;
    }

    /**
     * End of the activity in minutes since midnight: "09:30" gives 570, "24:00" gives 1440.
     */
    public int getTimeInMinutes() {
        return toMinutes(this.time);
    }

    /**
     * Length of the activity in minutes: "02:15" gives 135.
     */
    public int getDurationInMinutes() {
        return toMinutes(this.duration);
    }

    // Minus signs are dropped, as the dashboard's own duration sums do.
    private static int toMinutes(String hoursMinutes) {
        // Drops every minus sign and the spaces around the value, then splits on colons, so "
        // -01:30" becomes "01:30" and gives 90; a null value, a value without a colon or a part
        // that is not a number throws instead of returning.
        String[] parts = hoursMinutes.replace("-", "").trim().split(":");
        // Only the first two parts are read, so "01:30:59" also gives 90.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    @Override
    public String toString() {
        return "[" + index + "] " + title + " / " + activity + " until " + time + " (" + duration + ")";
    }
}
