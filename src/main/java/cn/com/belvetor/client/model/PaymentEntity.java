/*
 * Carries one payment record for an order: amounts, channel, transaction number, subject and body,
 * all held as strings. It is filled from a PaymentPOJO, singly or through fromPOJO for lists. It
 * moves between Android components as a Parcelable whose writer and reader handle the nine fields
 * in one fixed order. Equality and hashing use orderId alone.
 */
package cn.com.belvetor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.client.model.pojo.PaymentPOJO;

import java.util.ArrayList;
import java.util.List;

public class PaymentEntity implements Parcelable {

    public String orderId;
    public String createTime;
    /**
     * Amounts stay as the strings received; this class does no numeric parsing or currency
     * handling.
     */
    public String orderAmount;
    public String actualAmount;
    public String couponAmount;
    public String channel;
    public String transactionNo;
    public String subject;
    public String body;

    /**
     * Protected, so code outside the package and subclasses rebuilds instances through CREATOR.
     * Reads must follow writeToParcel's order exactly. All nine fields are strings, so a swap
     * would not fail but would silently mix up the values.
     */
    protected PaymentEntity(Parcel in) {
        orderId = in.readString();
        createTime = in.readString();
        orderAmount = in.readString();
        actualAmount = in.readString();
        couponAmount = in.readString();
        channel = in.readString();
        transactionNo = in.readString();
        subject = in.readString();
        body = in.readString();
    }

    /**
     * Copies the POJO's nine fields by reference through the field constructor.
     */
    public PaymentEntity(PaymentPOJO paymentPOJO) {
        this(
            paymentPOJO.orderId,
            paymentPOJO.createTime,
            paymentPOJO.orderAmount,
            paymentPOJO.actualAmount,
            paymentPOJO.couponAmount,
            paymentPOJO.channel,
            paymentPOJO.transactionNo,
            paymentPOJO.subject,
            paymentPOJO.body
        );
    }

    public PaymentEntity(String orderId,
                        String createTime,
                        String orderAmount,
                        String actualAmount,
                        String couponAmount,
                        String channel,
                        String transactionNo,
                        String subject,
                        String body) {
        this.orderId = orderId;
        this.createTime = createTime;
        this.orderAmount = orderAmount;
        this.actualAmount = actualAmount;
        this.couponAmount = couponAmount;
        this.channel = channel;
        this.transactionNo = transactionNo;
        this.subject = subject;
        this.body = body;
    }

    /**
     * Null or empty input gives null, not an empty list. Otherwise it returns one entity per POJO,
     * in input order.
     */
    public static List<PaymentEntity> fromPOJO(List<PaymentPOJO> paymentPOJOs) {
        List<PaymentEntity> paymentEntities = null;
        if(paymentPOJOs != null && paymentPOJOs.size() != 0) {
            int size = paymentPOJOs.size();
            paymentEntities = new ArrayList<>(size);
            for(PaymentPOJO paymentPOJO : paymentPOJOs) {
                paymentEntities.add(new PaymentEntity(paymentPOJO));
            }
        }
        return paymentEntities;
    }

    /**
     * Two payments with the same orderId are equal even if their amounts or transaction numbers
     * differ.
     */
    @Override
    public boolean equals(Object another) {
        boolean equal = false;
        if(another != null && another instanceof PaymentEntity) {
            PaymentEntity paymentEntity = (PaymentEntity)another;
            equal = orderId.equals(paymentEntity.orderId);
        }
        return equal;
    }

    /**
     * Hashes orderId alone, or returns 0 when it is null, consistent with equals.
     */
    @Override
    public int hashCode() {
        return orderId == null ? 0 : orderId.hashCode();
    }

    public static final Creator<PaymentEntity> CREATOR = new Creator<PaymentEntity>() {
        @Override
        public PaymentEntity createFromParcel(Parcel in) {
            return new PaymentEntity(in);
        }

        @Override
        public PaymentEntity[] newArray(int size) {
            return new PaymentEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same field order that the Parcel constructor reads; flags are not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(createTime);
        dest.writeString(orderAmount);
        dest.writeString(actualAmount);
        dest.writeString(couponAmount);
        dest.writeString(channel);
        dest.writeString(transactionNo);
        dest.writeString(subject);
        dest.writeString(body);
    }
}
