/*
 * Holds one administrator entry of an admin group image, matched across the before and after
 * images by user id; logCompare only returns the differences and writes nothing itself.
 */
package kd.bos.permission.log.model;

import java.util.Arrays;
import java.util.List;

/**
 * Administrator of an admin group, keyed by user.
 */
public class LogAdmOrgUser extends AbstractLogDiff {
    private Long userId;
    private String trueName;
    private String userNumber;
    private String userName;
    private String phone;
    private String email;

    public static List<LogAdmOrgUser> logCompare(List<LogAdmOrgUser> preList, List<LogAdmOrgUser> afterList) {
        return compare(preList, afterList);
    }

    @Override
    protected List<?> diffKey() {
        // Only the id identifies the entry, so a user whose id changes counts as one deletion plus
        // one addition.
        return Arrays.asList(userId);
    }

    @Override
    protected List<?> diffContent() {
        // A change in any of these five fields makes the entry a modification; in the handler test
        // user 4101's phone going from 111 to 222 gives one modify row.
        return Arrays.asList(trueName, userNumber, userName, phone, email);
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
