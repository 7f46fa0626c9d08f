/*
 * Empty marker interface with no members; implementing it only tags a type.
 */
package cn.com.belvetor.client.model;

public interface UnProguardAble {
}
