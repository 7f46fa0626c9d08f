package cn.com.belvetor.client.model.event;

import cn.com.belvetor.client.model.UserProfile;

/**
 * Immutable event carrying the UserProfile that AccountApi posts after register or login.
 */
public class LoginEvent {
    public final UserProfile profile;

    public LoginEvent(UserProfile profile) {
        this.profile = profile;
    }
}
