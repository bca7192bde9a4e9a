/*
 * Holds a user's name, avatar url, id and three int counters through getters and setters, and
 * nests plain classes with public fields for the replies of several requests. Each of the five
 * reply classes carries a success flag and an errors string. Unlike the other models shown, User
 * does not extend BaseModel.
 */
package com.prilanor.pujia.mobel;

public class User {

    private String user_name;
    private String user_avatar_url;
    private int user_id;
    private int user_check_in;
    private int user_pp;
    private int user_check_in_total;

    public int getUser_check_in() {
        return user_check_in;
    }

    public void setUser_check_in(int user_check_in) {
        this.user_check_in = user_check_in;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getUser_pp() {
        return user_pp;
    }

    public void setUser_pp(int user_pp) {
        this.user_pp = user_pp;
    }

    public int getUser_check_in_total() {
        return user_check_in_total;
    }

    public void setUser_check_in_total(int user_check_in_total) {
        this.user_check_in_total = user_check_in_total;
    }

    public String getUser_avatar_url() {
        return user_avatar_url;
    }

    public void setUser_avatar_url(String value) {
        this.user_avatar_url = value;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String value) {
        this.user_name = value;
    }

    public static class UserUploadRequestData {
        public boolean success;
        public int state;
        public String msg;
        public String errors;
        public String url;
    }

    /**
     * The three int fields share their names with User's user_check_in, user_pp and
     * user_check_in_total, so their values map one to one onto the matching User setters.
     */
    public static class UserSignedRequestData {
        public boolean success;
        public int state;
        public String msg;
        public String errors;
        public int user_check_in;
        public int user_pp;
        public int user_check_in_total;
    }

    public static class UserSendingRequestData {
        public boolean success;
        public int state;
        public String errors;
    }

    public static class UserExtraRequestData {
        public boolean success;
        public String errors;
        public int state;
        public int version;
        /**
         * Holds a whole User object, so a reply of this type carries the full profile in one
         * field.
         */
        public User user_info;
    }

    public static class UserRequestData {
        public boolean success;
        public String errors;
        public String token;
        /**
         * The user is only an int here, unlike the User object held by UserExtraRequestData.
         */
        public int user;
    }
}
