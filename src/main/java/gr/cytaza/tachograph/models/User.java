/*
 * Keeps one user row as six strings. The constructor sets them, and getters named after the raw
 * field names read them back, with no setters.
 */
package gr.cytaza.tachograph.models;

/**
 * One user row of the users list. user_group is "0" for a driver, "1" for a company, "2"/"3" for
 * an administrator.
 */
public class User {
    private String id;
    private String first_name;
    private String last_name;
    private String email;
    private String mobile;
    private String user_group;

    /**
     * Every parameter is a String taken in declaration order, so passing email and mobile the
     * wrong way round compiles without error.
     */
    public User(String id, String first_name, String last_name, String email, String mobile, String user_group) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.mobile = mobile;
        this.user_group = user_group;
    }

    public String getId() {
        return this.id;
    }

    public String getFirst_name() {
        return this.first_name;
    }

    public String getLast_name() {
        return this.last_name;
    }

    public String getEmail() {
        return this.email;
    }

    public String getMobile() {
        return this.mobile;
    }

    public String getUser_group() {
        return this.user_group;
    }
}
