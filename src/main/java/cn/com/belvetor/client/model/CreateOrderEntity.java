/*
 * Bundles an engineer's location with an order so that both can be passed as one Parcelable.
 * writeToParcel nests each part as its own Parcelable. The Parcel constructor reads them back in
 * the same order, each with its own class's loader.
 */
package cn.com.belvetor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CreateOrderEntity implements Parcelable {

    private EngineerLocationEntity engineerPosition;
    private OrderEntity order;

    public CreateOrderEntity(EngineerLocationEntity engineerPosition, OrderEntity order) {
        this.engineerPosition = engineerPosition;
        this.order = order;
    }

    /**
     * The order must mirror writeToParcel: location first, then order. Each class loader lets the
     * nested type be resolved while unparceling.
     */
    public CreateOrderEntity(Parcel in) {
        setEngineerPosition(in.readParcelable(EngineerLocationEntity.class.getClassLoader()));
        setOrder(in.readParcelable(OrderEntity.class.getClassLoader()));
    }

    public static final Creator<CreateOrderEntity> CREATOR = new Creator<CreateOrderEntity>() {
        @Override
        public CreateOrderEntity createFromParcel(Parcel in) {
            return new CreateOrderEntity(in);
        }

        @Override
        public CreateOrderEntity[] newArray(int size) {
            return new CreateOrderEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are passed on unchanged to both nested objects.
        dest.writeParcelable(getEngineerPosition(), flags);
        dest.writeParcelable(getOrder(), flags);
    }

    public EngineerLocationEntity getEngineerPosition() {
        return engineerPosition;
    }
    public void setEngineerPosition(EngineerLocationEntity engineerPosition) {
        this.engineerPosition = engineerPosition;
    }

    public OrderEntity getOrder() {
        return order;
    }
    public void setOrder(OrderEntity order) {
        this.order = order;
    }
}
