/*
 * Holds app-wide constants; PUSH_TAG is an immutable one-element set.
 */
package cn.com.belvetor.client.app;

import java.util.Collections;
import java.util.Set;

public class Constant {

    /**
     * 推送标签：所有客户端
     */
    public static final Set<String> PUSH_TAG = Collections.singleton("client");
}
