/*
 * An empty base type whose only role is to implement UnProguardAble for its subclasses.
 */
package cn.com.belvetor.client.model;

public class BaseModel implements UnProguardAble {
}
