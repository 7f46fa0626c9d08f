package cn.com.belvetor.client.ui.base;

import android.support.v4.app.Fragment;

import cn.com.belvetor.client.model.UserProfile;

public class BaseFragment extends Fragment {

    /**
     * Logged in means a stored profile exists, as in BaseActivity.
     */
    protected boolean isLogin() {
        return UserProfile.read(getContext()) != null;
    }
}
