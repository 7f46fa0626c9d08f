/*
 * Carries one order comment (order id, client and engineer ids, creation time, star rating, text)
 * between layers and Android components. A CommentPOJO, or a list of them through fromPOJO, is
 * converted field by field. The Parcelable half writes and reads the six fields in one fixed order
 * so that instances can travel in Intents or Bundles. Equality and hashing rely on the order id
 * alone, so two comments on the same order count as equal in sets and maps.
 */
package cn.com.belvetor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.client.model.pojo.CommentPOJO;

import java.util.ArrayList;
import java.util.List;

public class CommentEntity implements Parcelable {

    public String orderId;
    public long clientId;
    public long engineerId;
    public String createTime;
    public int star;
    public String content;

    /**
     * Delegates to the field constructor and copies references; the POJO's fields are not checked.
     */
    public CommentEntity(CommentPOJO commentPOJO) {
        this(
            commentPOJO.orderId,
            commentPOJO.clientId,
            commentPOJO.engineerId,
            commentPOJO.createTime,
            commentPOJO.star,
            commentPOJO.content
        );
    }

    public CommentEntity(String orderId,
                                 long clientId,
                                 long engineerId,
                                 String createTime,
                                 int star,
                                 String content) {
        this.orderId = orderId;
        this.clientId = clientId;
        this.engineerId = engineerId;
        this.createTime = createTime;
        this.star = star;
        this.content = content;
    }

    /**
     * Reads in exactly the order writeToParcel writes: string, long, long, string, int, string.
     * Reordering either side shifts every later field.
     */
    public CommentEntity(Parcel in) {
        setOrderId(in.readString());
        setClientId(in.readLong());
        setEngineerId(in.readLong());
        setCreateTime(in.readString());
        setStar(in.readInt());
        setContent(in.readString());
    }

    /**
     * Returns null, not an empty list, when the input is null or empty, so callers must check. A
     * list of three POJOs yields a three-element list in the same order.
     */
    public static List<CommentEntity> fromPOJO(List<CommentPOJO> commentPOJOs) {
        List<CommentEntity> orderCommentEntities = null;
        if(commentPOJOs != null && commentPOJOs.size() != 0) {
            int size = commentPOJOs.size();
            orderCommentEntities = new ArrayList<>(size);
            for(CommentPOJO commentPOJO : commentPOJOs) {
                orderCommentEntities.add(new CommentEntity(commentPOJO));
            }
        }
        return orderCommentEntities;
    }

    /**
     * Only orderId is compared, so objects whose other fields differ still count as equal.
     */
    @Override
    public boolean equals(Object another) {
        boolean equal = false;
        if(another != null && another instanceof CommentEntity) {
            CommentEntity anotherCommentEntity = (CommentEntity)another;
            equal = getOrderId().equals(anotherCommentEntity.getOrderId());
        }
        return equal;
    }

    /**
     * Matches equals by hashing orderId alone, with 0 for a null id.
     */
    @Override
    public int hashCode() {
        return getOrderId() == null ? 0 : getOrderId().hashCode();
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public long getEngineerId() {
        return engineerId;
    }

    public void setEngineerId(long engineerId) {
        this.engineerId = engineerId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<CommentEntity> CREATOR = new Creator<CommentEntity>() {
        @Override
        public CommentEntity createFromParcel(Parcel in) {
            return new CommentEntity(in);
        }

        @Override
        public CommentEntity[] newArray(int size) {
            return new CommentEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flag argument is not used. The field order here is the contract that the Parcel
     * constructor relies on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(getOrderId());
        dest.writeLong(getClientId());
        dest.writeLong(getEngineerId());
        dest.writeString(getCreateTime());
        dest.writeInt(getStar());
        dest.writeString(getContent());
    }
}
