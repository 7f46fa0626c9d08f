/*
 * Models an order built from an OrderPOJO, restored from a Parcel or converted in bulk with
 * fromPOJO. It nests an EngineerProfile and a list of RepairEntity, and each of these handles its
 * own Parcel form. Separately, three static methods store, read and clear one order id in a
 * private SharedPreferences file, independent of any instance. getOrderStatusString maps the state
 * code to text through OrderState.
 */
package cn.com.belvetor.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.client.model.pojo.OrderPOJO;
import cn.com.belvetor.client.model.pojo.RepairPOJO;

import java.util.ArrayList;
import java.util.List;

/**
 * One repair order, or a repair request (clientRequest) that has not become an order yet. state
 * holds the server's code (see OrderState).
 */
public class OrderEntity implements Parcelable {

    /**
     * This file holds only the kept request id, so clear() empties it without touching other
     * preferences.
     */
    private static final String SP_FILE = "cn_com_belvetor_client_request_order";
    private static final String SP_KEY_ORDER_ID = "order_id";

    public String orderId;
    public String state;
    public String scheduleTime;
    public String createTime;
    public String updateTime;
    public String address;
    public String requirement;
    public String summary;
    public EngineerProfile engineerProfile;
    public ArrayList<RepairEntity> repairItems;

    /**
     * Only orderId, state, createTime, address, the engineer and the items are copied;
     * scheduleTime, updateTime, requirement and summary stay null.
     */
    public OrderEntity(OrderPOJO orderPOJO) {
        this.orderId = orderPOJO.orderId;
        this.state = orderPOJO.state;
        this.createTime = orderPOJO.createTime;
        this.address = orderPOJO.address;
        // engineerProfile stays null when the server sent none.
        if (orderPOJO.engineerProfile != null) {
            this.engineerProfile = new EngineerProfile(orderPOJO.engineerProfile);
        }
        // A missing item list stays null, not empty; RepairEntity's list helpers treat null as no
        // items.
        if (orderPOJO.repairItems != null) {
            this.repairItems = new ArrayList<>(orderPOJO.repairItems.size());
            for (RepairPOJO repairPOJO : orderPOJO.repairItems) {
                // Each item's price string is parsed in RepairEntity; a malformed price throws and
                // aborts building the whole order.
                this.repairItems.add(new RepairEntity(repairPOJO));
            }
        }
    }

    protected OrderEntity(Parcel in) {
        orderId = in.readString();
        state = in.readString();
        scheduleTime = in.readString();
        createTime = in.readString();
        updateTime = in.readString();
        address = in.readString();
        requirement = in.readString();
        summary = in.readString();
        // The class loader lets the Parcel find EngineerProfile's CREATOR; null comes back when
        // null was written.
        engineerProfile = in.readParcelable(EngineerProfile.class.getClassLoader());
        // Must match writeTypedList in writeToParcel; a list written as null comes back as null.
        repairItems = in.createTypedArrayList(RepairEntity.CREATOR);
    }

    /**
     * Null or empty input returns null rather than an empty list.
     */
    public static List<OrderEntity> fromPOJO(List<OrderPOJO> orderPOJOs) {
        List<OrderEntity> orderEntities = null;
        if (orderPOJOs != null && orderPOJOs.size() != 0) {
            orderEntities = new ArrayList<>(orderPOJOs.size());
            for (OrderPOJO orderPOJO : orderPOJOs) {
                orderEntities.add(new OrderEntity(orderPOJO));
            }
        }
        return orderEntities;
    }

    /**
     * Keeps the id of the repair request waiting to be served.
     */
    public static void keepRequestOrder(Context context, String orderId) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        // apply() saves to disk asynchronously, but readRequestOrder sees the value at once. A
        // null orderId removes the key, so later reads return "".
        sp.edit().putString(SP_KEY_ORDER_ID, orderId).apply();
    }

    /**
     * Returns "" when no request is kept.
     */
    public static String readRequestOrder(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        return sp.getString(SP_KEY_ORDER_ID, "");
    }

    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        // Removes every key in the file, which here is only the kept order id; readRequestOrder
        // then returns "".
        sp.edit().clear().apply();
    }

    /**
     * Orders are equal by order id alone.
     */
    @Override
    public boolean equals(Object another) {
        boolean equal = false;
        if (another != null && another instanceof OrderEntity) {
            // This order's orderId must be non-null, or this throws NullPointerException.
            equal = orderId.equals(((OrderEntity) another).orderId);
        }
        return equal;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderStatusString() {
        // Returns "" for any state code OrderState does not know, including null.
        return OrderState.getMessageByCode(state);
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getAddress() {
        return address;
    }

    public EngineerProfile getEngineerProfile() {
        return engineerProfile;
    }

    public ArrayList<RepairEntity> getRepairItems() {
        return repairItems;
    }

    public static final Creator<OrderEntity> CREATOR = new Creator<OrderEntity>() {
        @Override
        public OrderEntity createFromParcel(Parcel in) {
            return new OrderEntity(in);
        }

        @Override
        public OrderEntity[] newArray(int size) {
            return new OrderEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor field for field: eight strings, then the profile,
        // then the item list.
        dest.writeString(orderId);
        dest.writeString(state);
        dest.writeString(scheduleTime);
        dest.writeString(createTime);
        dest.writeString(updateTime);
        dest.writeString(address);
        dest.writeString(requirement);
        dest.writeString(summary);
        dest.writeParcelable(engineerProfile, flags);
        dest.writeTypedList(repairItems);
    }
}
